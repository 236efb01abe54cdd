import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Lines of text over the base view: fire or the left soft key closes it and sends its command, the right one closes it. */
final class Dialog implements GameView {
    final Vector lines;
    private final String command;

    /** The int and long are 0 at every caller and mean nothing here. */
    Dialog(Vector lines, String command, int unusedKind, long unusedTime) {
        this.lines = lines;
        this.command = command;
        Engine.hub.queue.addElement(this);
    }

    public int handleKey(int key) {
        if (key == -6 || Engine.screen.getGameAction(key) == Canvas.FIRE) {
            Engine.hub.queue.removeElement(this);
            if (command != null) {
                Engine.sendCommand(command);
            }
        }
        else if (key == -7) {
            Engine.hub.queue.removeElement(this);
        }
        return -1000;
    }

    public int[] handlePointer(int[] point) {
        if (point != null && Engine.isLeftSoftKey(point)) {
            handleKey(-6);
        }
        else if (point != null && Engine.isRightSoftKey(point)) {
            handleKey(-7);
        }
        return null;
    }

    public byte handleMessages(Vector messages) {
        return 0;
    }

    public void paint(Graphics g) {
        drawBox(g, lines, 0);
        Engine.screen.drawSoftKeys(g, "确定", "返回", false);
    }

    /** A panel in the middle of the screen with the lines and room for rows below them; returns the first row's y. */
    static int drawBox(Graphics g, Vector lines, int rows) {
        int h = (lines.size() + rows) * Engine.lineGap + 8;
        int y = (Engine.height - h) / 2;
        g.setClip(0, 0, Engine.width, Engine.height);
        g.setColor(0x102040);
        g.fillRect(4, y, Engine.width - 8, h);
        Engine.screen.drawPanel(g, 4, y, Engine.width - 8, h);
        y += 4;
        for (int i = 0; i < lines.size(); ++i, y += Engine.lineGap) {
            Engine.drawText(g, 10, y, (String)lines.elementAt(i), Graphics.LEFT | Graphics.TOP);
        }
        return y;
    }

    /** Text cut into lines that fit the panel; each line starts with the colour code in force there. */
    static Vector wrap(String text) {
        Vector lines = new Vector();
        char color = '9';
        for (int i = 0; i < text.length();) {
            int next = new TextSegment().wrap(text, i, Engine.width - 20, color, color);
            lines.addElement("\u001b" + color + text.substring(i, next));
            color = TextSegment.lastColor;
            i = next;
        }
        return lines;
    }
}
