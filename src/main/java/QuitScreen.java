/*
 * Shows a farewell text on black and waits for a soft key: left asks the platform to open a
 * request built from the app property and then flags exit, right flags exit at once. The
 * constructor splits the quitNote setting into 8-char lines, or uses fixed lines, and pushes
 * itself onto hub.queue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class QuitScreen implements GameView {
    private String[] lines;

    public QuitScreen() {
        String setting;
        if ((setting = Engine.readSetting("quitNote")) != null) {
            // Rounds up, e.g. 20 chars give 3 lines of 8, 8 and 4.
            this.lines = new String[(setting.length() + 7) / 8];
            for (int i = 0; i < this.lines.length; ++i) {
                // The last chunk takes the remaining chars and ends the loop.
                if ((i << 3) + 8 >= setting.length()) {
                    this.lines[i] = setting.substring(i << 3);
                    break;
                }
                this.lines[i] = setting.substring(i << 3, (i << 3) + 8);
            }
        }
        else {
            this.lines = new String[3];
            this.lines[0] = "";
            this.lines[1] = "\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39";
            this.lines[2] = "\u7cbe\u5f69\u6e38\u620f\u548c\u5b9e\u7528\u7a0b\u5e8f";
        }
        Engine.hub.queue.addElement(this);
    }

    @Override
    public final int handleKey(final int key) {
        if (key == -6) {
            // If platformRequest throws, exit is not flagged and this screen stays up.
            try {
                Engine.midlet.platformRequest(new StringBuffer().append("").append(Engine.getAppProperty(null)).toString());
                Engine.exitRequested = true;
            }
            catch (Exception ex) {}
        }
        else if (key == -7) {
            Engine.exitRequested = true;
        }
        return -1000;
    }

    @Override
    public final int[] handlePointer(final int[] array) {
        // Taps are swallowed here; only soft keys act.
        return null;
    }

    @Override
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, Engine.width, Engine.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.width, Engine.height);
        graphics.setColor(16777215);
        // Centers the block, e.g. 3 lines start one lineGap above the middle, since 3/2 is 1.
        int y = Engine.height / 2 - this.lines.length / 2 * Engine.lineGap;
        for (int i = 0; i < this.lines.length; ++i) {
            graphics.drawString(this.lines[i], Engine.width / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += Engine.lineGap;
        }
        Engine.softLeft = 34;
        Engine.softRight = 35;
        Engine.screen.drawSoftKeys(graphics, "", "", false);
    }

    @Override
    public final byte handleMessages(final Vector vector) {
        return 0;
    }
}
