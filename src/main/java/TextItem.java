import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** An input field on a ReaderScreen page. */
final class TextItem {
    /** The field's number on its page, from 1. */
    int id;
    /** The TextField constraint: 0 ANY, 2 NUMERIC, 3 PHONENUMBER. */
    int type;
    boolean hasEmoji;
    int maxLength = 10;
    /** 'c' centres a field that stands alone on its line. */
    char align;
    int width = Engine.glyphWidth * 5 + 2;
    int height = Engine.lineGap + 4;
    String text;
    private Vector segments = new Vector();

    /** Sets the text, wrapped in the field's width; the field grows to hold every line. */
    void setText(String text) {
        this.text = text;
        segments.removeAllElements();
        for (int i = 0; i < text.length();) {
            TextSegment segment = new TextSegment();
            i = segment.wrap(text, i, width - 4, '9', '9');
            segments.addElement(segment);
        }
        height = Math.max(1, segments.size()) * Engine.lineGap + 4;
    }

    /** A box (an underline in line mode), yellow when this is the selected field, with the text inside. */
    void draw(Graphics g, int x, int y, int selected, boolean lineMode) {
        g.setClip(0, 0, Engine.width, Engine.height);
        g.setColor(id == selected ? 0xFFFF00 : 0x808080);
        if (lineMode) {
            g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        }
        else {
            g.drawRect(x, y, width - 1, height - 1);
        }
        for (int i = 0; i < segments.size(); ++i) {
            ((TextSegment)segments.elementAt(i)).draw(g, 57, x + 2, y + 2 + i * Engine.lineGap, false);
        }
    }
}
