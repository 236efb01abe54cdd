/*
 * Lets the user fill in an input dialog described by a message and send the result, with an
 * optional 3x3 emoji picker drawn on this canvas. showMessage parses the message: the part up to
 * the first '>' holds bracketed options such as field count, prefix, title, sizes and constraints,
 * and the body gives labels and initial values. From these it builds either a Form of TextFields
 * or a single TextBox and shows it. commandAction reads the entries back, sanitizes them, checks
 * numeric input and passes prefix + text to Engine.sendCommand. The emoji command switches to this
 * canvas, whose keys and taps append a {name} token from Engine.emojiNames and return to the
 * dialog.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class NumpadInputCanvas extends Canvas implements CommandListener {

    /**
     * Prepended to the submitted text; set by an (x:...) option.
     */
    private String prefix;
    private int page;
    /**
     * True after a (box) option, when a single TextBox replaces the Form of fields.
     */
    private boolean textBox;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Set by a (num...) option; the numeric entries must then be all digits before anything is
     * sent.
     */
    private boolean numOnly;
    private Displayable show;
    private String lastMessage;// full message, used to show the input again
    /**
     * Popup width: the header label's width plus 4, but at least 100 so the 3 x 33-pixel grid
     * fits.
     */
    private int needW = Engine.font.stringWidth("按数字键选择") + 4 > 100 ? Engine.font.stringWidth("按数字键选择") + 4 : 100;
    /**
     * Set by (@); adds the command that opens the emoji picker.
     */
    private boolean hasEmoji;
    private TextField txts[];

    public NumpadInputCanvas() {
        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();
        prefix = "";
        Engine.pendingInput = null;
    }

    public final void showMessage(String msg) {
        // The part up to and including the first '>' is kept as is; only the body after it is
        // cleaned.
        String text = msg.substring(0, msg.indexOf(">") + 1);
        StringBuffer text2 = new StringBuffer(msg.substring(msg.indexOf(">") + 1));
        boolean color = false;
        // drop escape sequences and everything between '{' and '}'
        for (int a = 0; a < text2.length(); a++) {
            char ch = text2.charAt(a);
            // An ESC (27) removes itself and the next character. A '{' turns on deletion, which
            // also removes the '{' itself, until the matching '}' is removed too, so "a{b}c"
            // becomes "ac".
            if (ch == 27) {
                text2.deleteCharAt(a);
                text2.deleteCharAt(a);
                a--;
            } else if (ch == '{') {
                color = true;
            } else if (ch == '}') {
                color = false;
                text2.deleteCharAt(a--);
            }
            if (color) {
                text2.deleteCharAt(a--);
            }
        }
        text = text + text2.toString();
        // The cleaned message is kept so an invalid numeric entry can rebuild the dialog from it.
        lastMessage = text;
        int strend = text.indexOf('>');
        int lp = 7;
        // Character 6 is the field count when it is a digit 1..9, and options then start at 7;
        // otherwise there is one field and options start at 6.
        char ch = text.charAt(6);
        char fn;
        if ((ch > '0') && (ch <= '9')) {
            fn = (char) (ch - '0');
        } else {
            fn = 1;
            lp = 6;
        }
        txts = new TextField[fn];
        for (int a = 0; a < txts.length; a++) {
            txts[a] = new TextField("", "", 500, TextField.ANY);
        }
        String title = "";
        String extraText = null;
        int maxSize = 32;
        numOnly = false;
        boolean phoneOnly = false;
        // Each pass reads one option at lp, then moves past its next ')'. For example "(20-2)"
        // sets field 2's maximum size to 20, and "(num-1)" makes field 1 numeric; fieldIndexAt
        // picks the field and defaults to 0.
        while ((lp >= 0) && (lp < strend)) {
            if (text.startsWith("(x:", lp)) {
                prefix = text.substring(lp + 3, text.indexOf(')', lp));
            } else if (text.startsWith("(t:", lp)) {
                title = text.substring(lp + 3, text.indexOf(')', lp));
            } else if (text.startsWith("(@)", lp)) {
                hasEmoji = true;
            } else if (text.startsWith("(num", lp)) {
                txts[fieldIndexAt(text, lp)].setConstraints(TextField.NUMERIC);
                numOnly = true;
            } else if (text.startsWith("(phone", lp)) {
                txts[fieldIndexAt(text, lp)].setConstraints(TextField.PHONENUMBER);
                phoneOnly = true;
            } else if (text.startsWith("(box)", lp)) {
                textBox = true;
            } else if (text.startsWith("(", lp)) {
                int endPos = text.indexOf('-', lp);
                if ((endPos < 0) || (endPos > strend)) {
                    endPos = text.indexOf(')', lp);
                }
                int i = Integer.parseInt(text.substring(lp + 1, endPos));
                txts[fieldIndexAt(text, lp)].setMaxSize(i);
                // The last size option also sizes the TextBox in box mode; the default is 32.
                maxSize = i;
            }
            int endPos = text.indexOf(')', lp);
            lp = endPos + 1;
        }
        if (!textBox) {
            // In form mode, text after a char 31 is split off and later appended to the Form as a
            // plain string item.
            int f = text.indexOf(31, strend);
            if (f > 0) {
                extraText = text.substring(f + 1);
                text = text.substring(0, f);
            }
            // The body after '>' is split on char 30, one token per field; tokens past the field
            // count are ignored.
            Engine.screen.beginTokens(text, strend + 1, "\u001e");
            String token;
            int a = 0;
            while ((token = Engine.screen.nextToken()) != null) {
                int split;
                // Char 29 separates a field's label from its initial value.
                if ((split = token.indexOf(29)) > 0) {
                    txts[a].setLabel(token.substring(0, split));
                    System.out.println(txts[a].getLabel());
                    int constraints = txts[a].getConstraints();
                    // Constraints are lifted while the value is set because TextField.setString
                    // rejects text that does not fit NUMERIC or PHONENUMBER; they are restored
                    // right after.
                    txts[a].setConstraints(0);
                    txts[a].setString(token.substring(split + 1));
                    txts[a].setConstraints(constraints);
                } else {
                    txts[a].setLabel(token);
                }
                a++;
                if (a == txts.length) {
                    break;
                }
            }
            Form form = new Form(title);
            for (int a2 = 0; a2 < txts.length; a2++) {
                form.append(txts[a2]);
            }
            if (extraText != null) {
                form.append(extraText);
            }
            show = form;
        } else {
            // The phone constraint takes precedence over numeric. The body becomes the title, and
            // any part after a char 29 becomes the initial text.
            TextBox box = new TextBox(title, "", maxSize, TextField.ANY);
            if (phoneOnly) {
                box.setConstraints(TextField.PHONENUMBER);
            } else if (numOnly) {
                box.setConstraints(TextField.NUMERIC);
            }
            String token;
            int split;
            if ((split = (token = text.substring(strend + 1)).indexOf(29)) > 0) {
                box.setTitle(token.substring(0, split));
                box.setString(token.substring(split + 1));
            } else {
                box.setTitle(token);
            }
            show = box;
        }
        // The OK-type command submits; the BACK-type command exists only with (@) and opens the
        // emoji picker.
        show.addCommand(new Command("确定", Command.OK, 1));
        if (hasEmoji) {
            show.addCommand(new Command("表情", Command.BACK, 2));
        }
        show.setCommandListener(this);
        AppMain.show(show);
    }

    /**
     * Returns the single digit that directly follows a '-' just before the option's ')', e.g. 5
     * for "(phone-5)"; any other form, such as "(phone5)", gives field 0.
     */
    private static int fieldIndexAt(String text, int lp) {
        int close = text.indexOf(')', lp);
        int last = close - 1;
        char digit = text.charAt(last);
        if ((digit >= '0') && (digit <= '9')) {
            if (text.charAt(last - 1) == '-') {
                return text.charAt(last) - '0';
            }
        }
        return 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == show) {
            if ("确定".equals(command.getLabel())) {
                // The main screen is shown before validation, so each early return below leaves
                // the dialog closed unless showMessage reopens it.
                AppMain.show(Engine.screen);
                String str = null;
                if (textBox) {
                    TextBox txt = (TextBox) show;
                    str = sanitizeText(txt.getString());
                } else {
                    str = sanitizeText(txts[0].getString());
                    // Form fields are joined with char 30, the same separator showMessage splits
                    // labels on.
                    for (int a = 1; a < txts.length; a++) {
                        str += "\u001e" + sanitizeText(txts[a].getString());
                    }
                }
                // digits holds the whole sanitized box string in box mode, or the unsanitized text
                // of every NUMERIC field in form mode.
                String digits = textBox ? str : "";
                for (int a = 0; !textBox && a < txts.length; a++) {
                    if ((txts[a].getConstraints() & TextField.CONSTRAINT_MASK) == TextField.NUMERIC) {
                        digits += txts[a].getString();
                    }
                }
                if ("".equals(str) && prefix.startsWith("chatfb")) {//不发送空str
                    return;
                }
                if (numOnly && (digits.length() > 0)) {
                    boolean num = true;
                    for (int a = 0; a < digits.length(); a++) {
                        if ((digits.charAt(a) < '0') || (digits.charAt(a) > '9')) {
                            num = false;
                            break;
                        }
                    }
                    if (!num) {
                        // A non-digit rebuilds the dialog from lastMessage, so its fields start
                        // again from the message's initial values.
                        showMessage(lastMessage);
                        return;
                    }
                }
                str = prefix + str;
                // With no prefix and no text, "?" is sent instead of an empty command.
                if ("".equals(str)) {
                    Engine.sendCommand("?");
                } else {
                    Engine.sendCommand(str);
                }
            } else if ("表情".equals(command.getLabel())) {
                // Shows the picker canvas; its key and pointer handlers later return to show.
                AppMain.show(this);
                this.repaint();
            }
        }
    }

    /**
     * Removes control characters below a space, including CR and LF, and checks every {name}
     * against Engine.emojiNames. '{' positions are kept on a stack so each '}' pairs with the
     * nearest open '{'. An unknown name is replaced by {:-D}, and a = s + 4 lands on that token's
     * '}', so scanning resumes after it. Example: "hi{zz}" becomes "hi{:-D}" if zz is not a listed
     * name.
     */
    private static String sanitizeText(String str) {
        StringBuffer sb = new StringBuffer(str);
        Vector colors = new Vector();
        int color = 0;
        for (int a = 0; a < sb.length(); a++) {
            if ((sb.charAt(a) == '\n') || (sb.charAt(a) == '\r') || (sb.charAt(a) < ' ')) {
                sb.deleteCharAt(a--);
            } else if (sb.charAt(a) == '{') {
                colors.addElement(new Integer(a));
                // A '{' followed by '.' has the '.' replaced by the full-width '。', which keeps
                // the length unchanged.
                if ((a != sb.length() - 1) && (sb.charAt(a + 1) == '.')) {
                    sb.deleteCharAt(a + 1);
                    sb.insert(a + 1, '。');
                }
            } else if (sb.charAt(a) == '}') {
                if (colors.size() != 0) {
                    int s = ((Integer) colors.lastElement()).intValue();
                    colors.removeElementAt(colors.size() - 1);
                    String name = sb.toString().substring(s + 1, a);
                    boolean known = false;
                    for (int q = 0; q < Engine.emojiNames.length; q++) {
                        if (name.equals(Engine.emojiNames[q])) {
                            known = true;
                            break;
                        }
                    }
                    if (!known) {
                        sb.delete(s, a + 1);
                        sb.insert(s, "{:-D}");
                        a = s + 4;
                    }
                } else {
                    // A '}' with no open '{' is deleted.
                    sb.deleteCharAt(a--);
                }
            }
        }
        // Leftover unmatched '{' are deleted from the last position back, so the earlier stored
        // positions stay valid.
        while ((colors.size() > 0)) {
            sb.deleteCharAt(((Integer) colors.lastElement()).intValue());
            colors.removeElementAt(colors.size() - 1);
        }
        return sb.toString();
    }

    protected final void paint(Graphics g) {
        // The popup is at most 100 pixels tall and is split into a title bar of Engine.lineGap and
        // three rows of itemH.
        int boxH = 100 > canvasHeight ? canvasHeight : 100;
        int itemH = (boxH - Engine.lineGap - 8) / 3;
        int x1 = (canvasWidth - needW) / 2;
        int y1 = (canvasHeight - boxH) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x1, y1, needW, boxH);
        g.setColor(0x000000);
        g.drawRect(x1, y1, needW - 1, boxH - 1);
        g.fillRect(x1 + 2, y1 + 2, needW - 4, Engine.lineGap);
        g.setColor(0xffffff);
        g.setFont(Engine.font);
        g.drawString("按数字键选择", canvasWidth / 2, y1 + 2, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0);
        int y = y1 + 4 + Engine.lineGap;
        for (int a = 0; a < 3; a++) {
            // Each cell is 33 pixels: the key digit, then the emoji 10 pixels to its right; the
            // 99-pixel grid is centred inside needW.
            int x = x1 + (needW - 100) / 2 + 2;
            for (int b = 0; b < 3; b++) {
                g.setClip(x, y, 33, itemH);
                g.drawString(String.valueOf(a * 3 + b + 1), x, y, Graphics.LEFT | Graphics.TOP);
                x += 10;
                // Page 0 shows emoji 0..8 and page 1 shows 9..17.
                Engine.screen.drawEmoji(g, x, y, page * 9 + a * 3 + b);
                x += 23;
            }
            y += itemH;
        }
        // Arrows in the bottom corners mark the page toggle.
        Engine.screen.drawArrow(g, x1 + 2, y1 + boxH - 11, 0);
        Engine.screen.drawArrow(g, x1 + needW - 13, y1 + boxH - 11, 1);
    }

    public final void keyPressed(int keycode) {
        if ((keycode >= Canvas.KEY_NUM1) && (keycode <= Canvas.KEY_NUM9)) {
            // Key 1..9 picks emoji (key - 1) + page * 9. The token is appended only if the result
            // fits the field's maximum size, and the dialog is shown again either way.
            String text = (textBox ? ((TextBox) show).getString() : txts[0].getString()) + "{" + Engine.emojiNames[keycode - Canvas.KEY_NUM1 + page * 9] + "}";
            if (textBox && text.length() <= ((TextBox) show).getMaxSize()) {
                ((TextBox) show).setString(text);
            } else if (!textBox && text.length() <= txts[0].getMaxSize()) {
                txts[0].setString(text);
            }
            AppMain.show(show);
        } else if ((keycode == -6) || (keycode == -7)) {
            AppMain.show(show);
        } else if ((keycode == -3) || (keycode == Canvas.KEY_NUM4) || (keycode == -4) || (keycode == Canvas.KEY_NUM6)) {
            // Only two pages exist, so codes -3 and -4 and keys 4 and 6 all flip page between 0
            // and 1.
            page = 1 - page;
            repaint();
        }
    }

    public final void pointerPressed(int x, int y) {
        int boxH = 100 > canvasHeight ? canvasHeight : 100;
        int qx = ((canvasWidth - needW) / 2);
        int qy = ((canvasHeight - boxH) / 2);
        // Matches the grid origin used by paint, x1 + (needW - 100) / 2, up to rounding.
        int itemL = (canvasWidth - 100) / 2;
        int itemTop = qy + 4 + Engine.lineGap;
        int itemH = (boxH - Engine.lineGap - 8) / 3;
        int[] xy = {x, y};
        // Hit areas of 30 by 20 pixels, 90 pixels below the popup's top at its left and right
        // edges, toggle the page.
        if (Engine.hitTest(xy, qx, qy + 90, 30, 20) || Engine.hitTest(xy, qx + needW - 30, qy + 90, 30, 20)) {
            page = 1 - page;
            repaint();
        } else if ((x >= itemL + 2) && (x < itemL + 2 + 99) && (y >= itemTop) && (y < itemTop + itemH * 3)) {
            // The cell column is (x - itemL - 2) / 33 and the row is (y - itemTop) / itemH; an
            // offset of 40 pixels in the third row on page 1 gives 1 + 6 + 9 = emoji 16.
            String text = (textBox ? ((TextBox) show).getString() : txts[0].getString()) + "{" + Engine.emojiNames[(x - itemL - 2) / 33 + ((y - itemTop) / itemH) * 3 + page * 9] + "}";
            if (textBox && text.length() <= ((TextBox) show).getMaxSize()) {
                ((TextBox) show).setString(text);
            } else if (!textBox && text.length() <= txts[0].getMaxSize()) {
                txts[0].setString(text);
            }
            AppMain.show(show);
        } else if (Engine.hitTest(xy, 0, canvasHeight - 20, 50, canvasHeight) || Engine.hitTest(xy, canvasWidth - 50, canvasHeight - 20, 50, canvasHeight)) {
            AppMain.show(show);
        }
    }
}
