import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts AppMain headless in MicroEmulator as the README's start command does, and presses its keys. */
final class Phone {
    static void start() {
        Headless.main(new String[] { "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240",
                "320", "--propertiesjad", "src/main/jad/AppMain.jad", "--appclassloader", "system", "AppMain" });
        waitFor(() -> Engine.screen != null && Engine.tick > 2);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Engine.midlet).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        ticks(3);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        ticks(3);
    }

    /** Chooses the current screen's command of that label, as its soft key would. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector)commands.invoke(screen)) {
            if (((Command)command).getLabel().equals(label)) {
                display().commandAction((Command)command, screen);
                ticks(3);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** The view on top of the hub, or null. */
    static Object top() {
        return Engine.hub.queue.isEmpty() ? null : Engine.hub.queue.lastElement();
    }

    static void ticks(int count) {
        int until = Engine.tick + count;
        waitFor(() -> Engine.tick >= until);
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
