import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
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
    /** What the stand-in relay printed. */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static RelayServer relay;

    static void start() {
        Headless.main(new String[] { "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240",
                "320", "--propertiesjad", "src/main/jad/AppMain.jad", "--appclassloader", "system", "AppMain" });
        waitFor(() -> Engine.screen != null && Engine.tick > 2);
    }

    /** Starts the stand-in relay on a free port, and the MIDlet. */
    static void startWithRelay() throws IOException {
        relay = new RelayServer(0, new PrintStream(printed, true, "UTF-8"));
        relay.start();
        start();
    }

    static void relayPrints(String line) {
        waitFor(() -> printed.toString().contains(line + System.lineSeparator()));
    }

    /** Start, then the first connection: the relay takes the client. */
    static void connect() {
        key(-5);
        key(-5);
        relayPrints("client connected");
    }

    /** Back to the title menu's first item with nothing over it, and borough at the relay. */
    static void titleMenu() {
        if (relay != null) {
            Engine.writeSetting("borough", "socket://127.0.0.1:" + relay.port());
        }
        Engine.hub.queue.removeAllElements();
        AppMain.show(Engine.screen);
        Engine.outbox.addElement("back");
        ticks(3);
        printed.reset();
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
