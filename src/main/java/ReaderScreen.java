/*
 * Builds and runs a form screen from one markup string. parse reads the header options and splits
 * the body into wrapped text segments and numbered input fields, grouped into TextLine rows. paint
 * draws those rows with vertical scrolling that follows the selected field, or draws an emoji
 * keypad overlay while keypadOpen is set. handleKey moves the selection and opens a TextBox to
 * edit the chosen field. On submit or cancel it sends a command string through Engine and removes
 * this screen from Engine.hub.queue. commandAction handles the TextBox commands and switches the
 * display between the TextBox, the keypad and Engine.screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class ReaderScreen implements CommandListener, GameView {

    private Display display;
    private TextBox textBox;
    private String title;
    /**
     * Parsed soft-key entries; paint passes entries 1 and 3 to drawSoftKeys.
     */
    private String[] softKeys;
    /**
     * Set by a (line option in the header and passed to every TextItem.draw call.
     */
    private boolean lineMode;
    private char lastColor;
    /**
     * Finished rows collect here during parsing; parse copies them into lines and then sets this
     * to null, so the row-building helpers work only inside that single parse call.
     */
    private Vector pendingLines;
    /**
     * Row still being filled; addItem appends to it until the next piece no longer fits in
     * Engine.width.
     */
    private TextLine currentLine;
    private TextLine[] lines;
    /**
     * Vertical offset of the content, moved in 16 px steps; it is negative when rows are hidden
     * above the top.
     */
    private int scrollY;
    /**
     * Screen y just below the last row, recomputed by paint as scrollY plus every row height; a
     * value above Engine.height - 22 means content remains below the visible band.
     */
    private int totalHeight;
    /**
     * 1-based id of the selected field, matching the ids parse assigns; handleKey keeps it within
     * 1..itemCount.
     */
    private int selectedIndex;
    /**
     * Row index of the item last returned by findItem; commandAction uses it to grow that row.
     */
    private int selectedLine;
    /**
     * Set when the selection moves; paint then shifts scrollY 16 px per frame until the selected
     * row is inside the visible band.
     */
    private boolean needsScroll;
    /**
     * Number of fields parsed, which is also the highest field id.
     */
    private int itemCount;
    private boolean keypadOpen;
    /**
     * Keypad page, either 0 or 1.
     */
    private int keypadPage;
    private static String keypadHint = "按数字键选择";
    private static String pageHint = "左右键翻页";
    /**
     * Field currently being edited in textBox.
     */
    private TextItem editItem;

    public ReaderScreen(Display display) {
        this.display = display;
        // The starting colour code passed to the first TextSegment.wrap call. Each wrap
        // updates it so styling carries across segments.
        lastColor = 57;
        pendingLines = new Vector();
        selectedIndex = 1;
    }

    public final void paint(Graphics g) {
        Engine.screen.fillArea(g, 0, 0, Engine.width, Engine.height);
        if (keypadOpen) {
            int itemIndex = 0;
            // The keypad is a fixed 100x100 box: a title bar, three button rows and a footer bar.
            // With lineGap 16 each row is (100 - 32) / 3 = 22 px.
            int btnHeight = (100 - Engine.lineGap * 2) / 3;
            int menuX = (Engine.width - 100) / 2;
            int menuY = (Engine.height - 100) / 2;
            g.setClip(0, 0, Engine.width, Engine.height);
            g.setColor(0xffffff);
            g.fillRect(menuX, menuY, 100, 100);
            g.setColor(0);
            g.drawRect(menuX, menuY, 99, 99);
            g.fillRect(menuX + 2, menuY + 2, 96, Engine.lineGap);
            g.setColor(0xffffff);
            g.drawString(keypadHint, Engine.width / 2, menuY + 2, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0);
            g.fillRect(menuX + 2, menuY + (100 - Engine.lineGap), 96, Engine.lineGap);
            g.setColor(0xffffff);
            g.drawString(pageHint, Engine.width / 2 - 6, menuY + (100 - Engine.lineGap), Graphics.HCENTER | Graphics.TOP);
            int currentY = menuY + 4 + Engine.lineGap;
            g.setColor(0);
            for (int row = 0; row < 3; row++) {
                int currentX = menuX + 2;
                for (int col = 0; col < 3; col++) {
                    // Clipping each cell keeps its label and glyph from spilling into the
                    // neighbouring cells.
                    g.setClip(currentX, currentY, 33, btnHeight);
                    g.drawString(String.valueOf(row * 3 + col + 1), currentX, currentY, Graphics.LEFT | Graphics.TOP);
                    currentX += 10;
                    // Page 0 shows glyphs 18..26 and page 1 shows 27..35; for example, row 1, col
                    // 2 on page 1 gives 27 + 5 = 32.
                    Engine.screen.drawGlyph(g, currentX, currentY, (2 + keypadPage) * 9 + row * 3 + col);
                    currentX += 23;
                }
                currentY += btnHeight;
            }
            Engine.screen.drawArrow(g, menuX + 2, menuY + 100 - 11, 0);
            Engine.screen.drawArrow(g, menuX + 87, menuY + 100 - 11, 1);
            // Returning here means the form itself is not drawn while the keypad is shown.
            return;
        }
        if (lines != null) {
            int y = scrollY;
            for (int i = 0; i < lines.length; i++) {
                // Only rows overlapping the band from 0 to Engine.height - 22 are drawn, but every
                // row height is still added to y so totalHeight stays correct.
                if (y + lines[i].height > 0 && y < Engine.height - 22) {
                    TextLine line = lines[i];
                    int x = 0;
                    // A row holding just one selectable field draws that field alone, centred
                    // horizontally when its align is 99; otherwise pieces go left to right, each
                    // field padded by 1 px on both sides, and everything is centred vertically in
                    // the row.
                    if (line.items.length == 1 && line.selectableCount == 1) {
                        TextItem item = (TextItem)line.items[0];
                        if (item.align == 99) {
                            x = Engine.width / 2 - item.width / 2;
                        }
                        item.draw(g, x, y + line.height / 2 - item.height / 2, selectedIndex, lineMode);
                    } else {
                        for (int j = 0; j < line.items.length; j++) {
                            if (line.items[j] instanceof TextSegment) {
                                TextSegment seg = (TextSegment)line.items[j];
                                seg.draw(g, 57, x, y + line.height / 2 - seg.height / 2, false);
                                x += seg.width;
                            } else {
                                TextItem item = (TextItem)line.items[j];
                                x += 1;
                                item.draw(g, x, y + line.height / 2 - item.height / 2, selectedIndex, lineMode);
                                x += item.width + 1;
                            }
                        }
                    }
                }
                y += lines[i].height;
            }
            totalHeight = y;
        }
        if (needsScroll) {
            int startY = 0;
            int endY = 0;
            int yAccum = 0;
            int idxAccum = 0;
            // Finds the row that holds the selected field by summing selectableCount. With counts
            // 0, 2, 1 and selectedIndex 3, the sums reach 0 and then 2, and the third row is
            // chosen because 2 + 1 >= 3.
            for (int i = 0; i < lines.length; i++) {
                if (idxAccum + lines[i].selectableCount >= selectedIndex) {
                    startY = scrollY + yAccum;
                    endY = scrollY + yAccum + lines[i].height;
                    break;
                }
                yAccum += lines[i].height;
                idxAccum += lines[i].selectableCount;
            }
            // The row's screen span is compared with the visible band; if it is above or below,
            // the content moves one 16 px step toward it on each paint.
            if (startY >= 0 && endY < Engine.height - 22) {
                needsScroll = false;
            } else if (startY < 0) {
                scrollY += 16;
            } else if (endY > Engine.height - 22) {
                scrollY -= 16;
            }
            // This second test also clears the flag when the row's bottom sits exactly on
            // Engine.height - 22, which the strict test above does not.
            if (startY >= 0 && endY <= Engine.height - 22) {
                needsScroll = false;
            }
        }
        if (scrollY < 0) {
            // tick % 6 moves the indicator 0..5 px between frames.
            Engine.screen.drawArrow(g, Engine.width - 20, Engine.tick % 6, 2);
        }
        if (totalHeight > Engine.height - 22) {
            Engine.screen.drawArrow(g, Engine.width - 20, Engine.height - 22 - 20 + Engine.tick % 6, 3);
        }
        if (softKeys != null) {
            Engine.screen.drawSoftKeys(g, softKeys[1], softKeys[3], false);
        }
    }

    public final int handleKey(int key) {
        // -1000 is returned unchanged; every key handled below also returns -1000.
        if (key == -1000) {
            return key;
        }
        int action = Engine.screen.getGameAction(key);
        if (keypadOpen) {
            // Keys '1'..'9' pick from emojiNames. Page 1 adds 9 to the index.
            if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
                String text = textBox.getString() + "{" + Engine.emojiNames[key - Canvas.KEY_NUM1 + keypadPage * 9] + "}";
                if (text.length() <= textBox.getMaxSize()) {
                    textBox.setString(text);
                }
                display.setCurrent(textBox);
            } else if (key == -6 || key == -7) {
                display.setCurrent(textBox);
            } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                keypadPage = 1 - keypadPage;
            }
        } else if (action == Canvas.UP) {
            // Up and down both scroll by 16 px and move the selection. Scrolling up happens only
            // while scrollY is negative, and scrolling down only while content extends below the
            // band.
            if (scrollY < 0) {
                scrollY += 16;
            }
            if (selectedIndex > 1) {
                selectedIndex--;
                needsScroll = true;
            }
        } else if (action == Canvas.DOWN) {
            if (totalHeight > Engine.height - 22) {
                scrollY -= 16;
            }
            if (selectedIndex < itemCount) {
                selectedIndex++;
                needsScroll = true;
            }
        } else if (key == -6) {
            // The submission is the title followed by each row's toString output, joined with no
            // separator.
            StringBuffer sb = new StringBuffer();
            if (title != null) {
                sb.append(title);
            }
            for (int i = 0; i < lines.length; i++) {
                sb.append(lines[i].toString());
            }
            Engine.sendCommand(sb.toString());
            Engine.hub.queue.removeElement(this);
        } else if (key == -7) {
            // back button
            Engine.sendCommand((title == null ? "" : title) + "cancel");
            Engine.hub.queue.removeElement(this);
        } else {
            // Any other key edits the selected field. The TextBox takes the field's text,
            // maxLength and type; the types 0, 2 and 3 set by parse are the TextField.ANY, NUMERIC
            // and PHONENUMBER constraints, and command types 1 and 2 are Command.SCREEN and BACK.
            editItem = findItem(selectedIndex);
            if (editItem != null) {
                String hint = "输入最多" + editItem.maxLength + "字";
                textBox = new TextBox(hint, editItem.text, editItem.maxLength, editItem.type);
                Command okCmd = new Command("确定", 1, 1);
                Command backCmd = new Command("返回", 2, 1);
                textBox.addCommand(okCmd);
                textBox.addCommand(backCmd);
                if (editItem.hasEmoji) {
                    Command emojiCmd = new Command("表情", 1, 1);
                    textBox.addCommand(emojiCmd);
                }
                textBox.setCommandListener(this);
                display.setCurrent(textBox);
            }
        }
        return -1000;
    }

    /**
     * Searches every row for the field with this id and records its row in selectedLine. It
     * returns null when no field matches, for example when the form has no fields.
     */
    private TextItem findItem(int id) {
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines[i].items.length; j++) {
                if (lines[i].items[j] instanceof TextItem) {
                    TextItem item = (TextItem)lines[i].items[j];
                    if (item.id == id) {
                        selectedLine = i;
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * No pointer handling; the method always returns null.
     */
    public final int[] handlePointer(int[] arr) {
        return null;
    }

    /**
     * No message handling; the method always returns 0.
     */
    public final byte handleMessages(Vector vec) {
        return 0;
    }

    /**
     * Commands are told apart by their labels, which must match the strings used when handleKey
     * builds them.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (d == textBox) {
            if (cmd.getLabel().equals("确定")) {
                editItem.setText(textBox.getString());
                // The row only grows to fit the edited field; it never shrinks.
                if (lines[selectedLine].height < editItem.height) {
                    lines[selectedLine].height = editItem.height;
                }
                textBox = null;
                keypadOpen = false;
                display.setCurrent(Engine.screen);
            } else if (cmd.getLabel().equals("返回")) {
                textBox = null;
                keypadOpen = false;
                display.setCurrent(Engine.screen);
            } else if (cmd.getLabel().equals("表情")) {
                // paint draws the keypad on Engine.screen, and the keypad's key handling returns
                // to this TextBox afterwards.
                keypadOpen = true;
                display.setCurrent(Engine.screen);
            }
        }
    }

    /**
     * The header runs from offset 5 to the first '>' (code 62) and holds options that each end at
     * ')' (code 41). (x: sets the title, (c: sets the soft keys, and (line turns on lineMode.
     */
    public final void parse(String text) {
        int end = text.indexOf(62);
        int i = 5;
        while (i >= 0 && i < end) {
            if (text.startsWith("(x:", i)) {
                title = text.substring(i + 3, text.indexOf(41, i));
            } else if (text.startsWith("(c:", i)) {
                softKeys = Menu.split(text.substring(i + 3, text.indexOf(41, i)));
            } else if (text.startsWith("(line", i)) {
                lineMode = true;
            }
            i = text.indexOf(41, i) + 1;
        }
        // Without a (c: option, default confirm and back soft keys are used.
        if (softKeys == null) {
            softKeys = Menu.split("[]{ok}确定|[]{del}返回");
        }
        // The body alternates plain text with fields enclosed in '[' and ']' (codes 91 and 93).
        i = end + 1;
        do {
            int startIdx = text.indexOf(91, i);
            int endIdx = text.indexOf(93, startIdx + 1);
            // When no complete field is left, the rest becomes text, the open row is flushed, and
            // lines is built from all rows.
            if (startIdx < 0 || endIdx <= startIdx) {
                addTextSegments(text.substring(i));
                if (currentLine != null) {
                    pendingLines.addElement(currentLine);
                    currentLine = null;
                }
                lines = new TextLine[pendingLines.size()];
                pendingLines.copyInto(lines);
                pendingLines = null;
                currentLine = null;
                return;
            }
            if (startIdx > 0) {
                addTextSegments(text.substring(i, startIdx));
                // Character 26 directly before '[' ends the current row, so the field starts a new
                // one.
                if (text.charAt(startIdx - 1) == 26 && currentLine != null) {
                    pendingLines.addElement(currentLine);
                    currentLine = null;
                }
            }
            // Ids count up from 1 in order of appearance, matching the starting value of
            // selectedIndex.
            TextItem item = new TextItem();
            itemCount++;
            item.id = itemCount;
            int j = startIdx + 1;
            // Field options are read in order. The first piece that is not an option becomes the
            // initial text, running up to ']', and ends the scan.
            while (j > 0 && j < endIdx) {
                if (text.startsWith("(t:", j)) {
                    // Case 115 gives type 0 and enables the emoji keypad; 110 gives 2, 112 gives
                    // 3, and any other value gives 0.
                    switch (text.charAt(j + 3)) {
                        case 115:
                            item.type = 0;
                            item.hasEmoji = true;
                            break;
                        case 110:
                            item.type = 2;
                            break;
                        case 112:
                            item.type = 3;
                            break;
                        default:
                            item.type = 0;
                            break;
                    }
                } else if (!text.startsWith("(n:", j)) {
                    if (text.startsWith("(a:", j)) {
                        item.align = text.charAt(j + 3);
                    } else if (text.startsWith("(w:", j)) {
                        int widthVal = 0;
                        int endW = text.indexOf(41, j);
                        if (endW > 0 && endW < endIdx) {
                            widthVal = Integer.parseInt(text.substring(j + 3, endW));
                        }
                        // The width is clamped to the screen, so (w:200) with Engine.width 176
                        // gives 176.
                        item.width = widthVal > Engine.width ? Engine.width : widthVal;
                    } else {
                        item.text = text.substring(j, endIdx);
                        break;
                    }
                } else {
                    int endN = text.indexOf(41, j);
                    if (endN > 0 && endN < endIdx) {
                        item.maxLength = Integer.parseInt(text.substring(j + 3, endN));
                    }
                    // The width is capped at half a char per allowed character. With glyphWidth 12
                    // and maxLength 10 it becomes 62. This only applies when (w:) comes before
                    // (n:).
                    if (item.width > Engine.glyphWidth * item.maxLength / 2) {
                        item.width = Engine.glyphWidth * item.maxLength / 2 + 2;
                    }
                }
                j = text.indexOf(41, j) + 1;
            }
            // Text longer than maxLength is cut first, because the TextBox constructor in
            // handleKey requires text no longer than its maximum size.
            if (item.text != null) {
                if (item.text.length() > item.maxLength) {
                    item.text = item.text.substring(0, item.maxLength);
                }
                item.setText(item.text);
            }
            addItem(item);
            // Character 26 directly after ']' ends the row and is skipped by moving endIdx past
            // it.
            if (endIdx < text.length() - 3 && text.charAt(endIdx + 1) == 26 && currentLine != null) {
                pendingLines.addElement(currentLine);
                currentLine = null;
                endIdx++;
            }
            i = endIdx + 1;
        } while (true);
    }

    /**
     * Wraps text into segments sized to the width left on the current row, calling wrap repeatedly
     * until the whole string is used.
     */
    private void addTextSegments(String text) {
        int i = 0;
        do {
            if (i < text.length()) {
                TextSegment seg = new TextSegment();
                int usedWidth = currentLine == null ? 0 : currentLine.width;
                // If less than half a glyph of width is left, the row is flushed and the loop
                // retries with the full width.
                if (Engine.width - usedWidth < Engine.glyphWidth / 2 && currentLine != null) {
                    pendingLines.addElement(currentLine);
                    currentLine = null;
                } else {
                    i = seg.wrap(text, i, Engine.width - usedWidth, lastColor, lastColor);
                    // The colour state left by this wrap becomes the starting colour for the next
                    // one, so styling continues across segments.
                    lastColor = TextSegment.lastColor;
                    addItem(seg);
                    // A segment ending just after character 26 closes the row, unless the text is
                    // nearly finished.
                    if (i < text.length() - 1 && i > 0 && text.charAt(i - 1) == 26) {
                        pendingLines.addElement(currentLine);
                        currentLine = null;
                        continue;
                    }
                }
            } else {
                return;
            }
        } while (true);
    }

    /**
     * Adds a segment or field to the current row, starting a row if there is none. A piece that
     * does not fit pushes the row to pendingLines and is re-added to a fresh row. That retry
     * always lands in the empty-row branch, so a piece wider than the screen still gets a row of
     * its own.
     */
    private void addItem(Object obj) {
        if (currentLine == null) {
            currentLine = new TextLine();
            if (obj instanceof TextItem) {
                currentLine.add((TextItem)obj);
            } else {
                currentLine.add((TextSegment)obj);
            }
        } else if (obj instanceof TextItem) {
            TextItem item = (TextItem)obj;
            if (currentLine.width + item.width > Engine.width) {
                pendingLines.addElement(currentLine);
                currentLine = null;
                addItem(obj);
            } else {
                currentLine.add(item);
            }
        } else {
            TextSegment seg = (TextSegment)obj;
            if (currentLine.width + seg.width <= Engine.width) {
                currentLine.add(seg);
            } else {
                pendingLines.addElement(currentLine);
                currentLine = null;
                addItem(obj);
            }
        }
    }

}
