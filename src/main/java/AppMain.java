/*
 * Starts the game once: the first startApp builds the Engine around a MainMenu, runs its loop on a
 * new thread and shows it, while destroyApp only sets the flag that ends that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the Engine with the title menu as its base view. */
public final class AppMain extends MIDlet {

    protected void startApp() {
        // Engine.screen stays set after the first start, so a later startApp only shows the
        // existing screen again instead of starting a second loop thread.
        if (Engine.screen == null) {
            Engine.midlet = this;
            Engine.screen = new Engine(new MainMenu());
            new Thread(Engine.screen).start();
        }
        show(Engine.screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Engine.exitRequested = true;
    }

    static void show(Displayable displayable) {
        Display.getDisplay(Engine.midlet).setCurrent(displayable);
    }
}
