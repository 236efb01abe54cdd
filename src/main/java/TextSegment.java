import javax.microedition.lcdui.Graphics;

/** A run of text on one line, with the colour code (ESC and a digit) it starts in. */
final class TextSegment {
    /** The colour code in force where the last wrap ended, for the next segment to start in. */
    static char lastColor;
    private String text;
    private char color;
    int width;
    int height;

    /**
     * Takes from start the characters that fit in maxWidth, at least one, starting in colour
     * startColor; char 26 ends the segment after it. Returns where the next segment starts.
     */
    int wrap(String source, int start, int maxWidth, char startColor, char color) {
        this.color = startColor;
        width = 0;
        int i = start;
        while (i < source.length()) {
            char c = source.charAt(i);
            if (c == 27 && i + 1 < source.length()) {
                color = source.charAt(i + 1);
                i += 2;
                continue;
            }
            if (c == 26) {
                ++i;
                break;
            }
            int w = Engine.font.charWidth(c);
            if (width + w > maxWidth && i > start) {
                break;
            }
            width += w;
            ++i;
        }
        text = source.substring(start, i);
        height = Engine.lineGap;
        lastColor = color;
        return i;
    }

    /** Draws the segment in its own colours; the caller's colour and flag are not needed for that. */
    void draw(Graphics g, int unusedColor, int x, int y, boolean unusedFlag) {
        g.setClip(0, 0, Engine.width, Engine.height);
        Engine.drawText(g, x, y, "\u001b" + color + text, Graphics.LEFT | Graphics.TOP);
    }
}
