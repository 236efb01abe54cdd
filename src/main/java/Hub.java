import java.util.Vector;

import javax.microedition.lcdui.Display;

/** The views drawn over the base view (the top one takes keys and the pointer), and the screens messages open. */
final class Hub {
    /** The GameViews over the base view, the last one on top. */
    final Vector queue = new Vector();
    /** True while a command waits for the server's answer; the note is shown meanwhile. */
    boolean busy;
    String note;

    void reset(String text) {
        note = text;
    }

    /** Opens the screen a message asks for: an input form, a page with fields, a menu, else a dialog. */
    void push(String message) {
        if (message.startsWith("<input")) {
            new NumpadInputCanvas().showMessage(message);
        }
        else if (message.startsWith("<form")) {
            ReaderScreen page = new ReaderScreen(Display.getDisplay(Engine.midlet));
            page.parse(message);
            queue.addElement(page);
        }
        else if (message.indexOf("|[") >= 0) {
            Menu.open(0, message);
        }
        else {
            new Dialog(Dialog.wrap(message), null, 0, 0L);
        }
    }
}
