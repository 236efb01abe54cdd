import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A list of commands over the base view, from markup "header>title|[cmd]label|[cmd]label…": the
 * header's (x:prefix) goes before every command. Fire or the left soft key sends the chosen one
 * and closes the menu, the right soft key closes it.
 */
final class Menu implements GameView {
    String prefix = "";
    Vector title;
    /** cmd, label, cmd, label… */
    String[] items;
    int selected;
    private int firstRow;

    /** Puts a menu of markup on the hub with item selected chosen; null markup is the connection menu. */
    static void open(int selected, String markup) {
        if (markup == null) {
            markup = "(x:\u001b<setting)>|[0|[1|[2|[3|[4";
        }
        Menu menu = new Menu();
        int end = markup.indexOf('>');
        int option = markup.indexOf("(x:");
        if (option >= 0 && option < end) {
            menu.prefix = markup.substring(option + 3, markup.indexOf(')', option));
        }
        int first = markup.indexOf("|[", end);
        menu.title = Dialog.wrap(markup.substring(end + 1, first));
        menu.items = split(markup.substring(first));
        menu.selected = selected;
        Engine.hub.queue.addElement(menu);
    }

    /** Items "[cmd]label" joined by "|[" into {cmd, label, cmd, label…}; an item without ']' is all command and its own label. */
    static String[] split(String markup) {
        Vector parts = new Vector();
        Engine.screen.beginTokens(markup, markup.startsWith("|[") ? 2 : markup.startsWith("[") ? 1 : 0, "|[");
        String item;
        while ((item = Engine.screen.nextToken()) != null) {
            int close = item.indexOf(']');
            parts.addElement(close < 0 ? item : item.substring(0, close));
            parts.addElement(item.substring(close + 1));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public int handleKey(int key) {
        int action = Engine.screen.getGameAction(key);
        int count = items.length / 2;
        if (action == Canvas.UP) {
            selected = (selected + count - 1) % count;
        }
        else if (action == Canvas.DOWN) {
            selected = (selected + 1) % count;
        }
        else if (key == -6 || action == Canvas.FIRE) {
            Engine.hub.queue.removeElement(this);
            Engine.sendCommand(prefix + items[selected * 2]);
        }
        else if (key == -7) {
            Engine.hub.queue.removeElement(this);
        }
        return -1000;
    }

    /** A tap on an item chooses it, a tap on the chosen one sends it; the soft key corners act as the soft keys. */
    public int[] handlePointer(int[] point) {
        if (point == null) {
            return null;
        }
        int row = (point[1] - firstRow) / Engine.lineGap;
        if (Engine.hitTest(point, 4, firstRow, Engine.width - 8, items.length / 2 * Engine.lineGap)) {
            if (row == selected) {
                handleKey(-6);
            }
            else {
                selected = row;
            }
        }
        else if (Engine.isLeftSoftKey(point)) {
            handleKey(-6);
        }
        else if (Engine.isRightSoftKey(point)) {
            handleKey(-7);
        }
        return null;
    }

    public byte handleMessages(Vector messages) {
        return 0;
    }

    public void paint(Graphics g) {
        firstRow = Dialog.drawBox(g, title, items.length / 2);
        for (int i = 0; i < items.length / 2; ++i) {
            int y = firstRow + i * Engine.lineGap;
            if (i == selected) {
                g.setColor(0x3060C0);
                g.fillRect(6, y, Engine.width - 12, Engine.lineGap);
            }
            Engine.drawText(g, 12, y + 1, items[i * 2 + 1], Graphics.LEFT | Graphics.TOP);
        }
        Engine.screen.drawSoftKeys(g, "确定", "返回", false);
    }
}
