/*
 * Runs a title screen whose state is the static mode field: a five-row cover menu (mode 0), a
 * two-choice picker built by resetMenu (mode 60), and a list of up to three slots parsed from a
 * reply by loadMenu (mode 80). Taps are turned into key codes for handleKey, which queues strings
 * on Engine.outbox or Engine.hub, sends commands, or changes mode. handleMessages consumes replies
 * such as logon, charset and create results and moves between these states. paint reads the same
 * mode, menuIndex, selected, options and entries to draw the matching screen, with falling petals
 * only on the cover menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements GameView {
    private int focusIndex;
    private EmojiSprite[] entries;
    private static int menuIndex = 0;
    private String[] options;
    private int optionCount;
    private int selected;
    private String accountName;
    private String nickName;
    private String pendingData;
    private boolean created;
    private Image[] coverImages;
    private Image[] petalImages;
    private Image[] footerImages;
    private int[][] petals;
    private boolean firstFrame = true;
    private boolean hasUser = false;
    static int mode;
    private int animFrame;
    private String appName;

    public MainMenu() {
        this.focusIndex = 0;
        if (this.appName == null) {
            final String appProperty;
            // appName keeps the text before the first dot, so the property must contain a dot or
            // substring gets -1 and throws.
            final int index = (appProperty = Engine.getAppProperty(null)).indexOf(".");
            this.appName = appProperty.substring(0, index);
        }
        ImageUtil.init();
        if (this.coverImages == null) {
            // Images cover1 to cover7 land in slots 0 to 6, so coverImages[k] holds the image
            // numbered k+1.
            this.coverImages = new Image[7];
            for (int i = 1; i < 8; ++i) {
                this.coverImages[i - 1] = Engine.loadImage(new StringBuffer().append("cover").append(i).toString());
            }
        }
        if (this.petalImages == null) {
            this.petalImages = new Image[6];
            for (int j = 0; j < 6; ++j) {
                this.petalImages[j] = Engine.loadImage(new StringBuffer().append("petal").append(j).toString());
            }
        }
        if (this.footerImages == null) {
            this.footerImages = new Image[2];
            this.footerImages[0] = Engine.loadImage("");
            this.footerImages[1] = Engine.loadImage("2009");
        }
        // Twelve petal records of five ints, as paint uses them: [0] horizontal jitter bound, [1]
        // petal image index, [2] x, [3] y, [4] upper bound of the fall step; a 0 in [0] makes
        // paint respawn that petal.
        this.petals = new int[12][5];
        final String readSetting;
        // A stored value whose first char is not the 0x1F marker counts as a saved user; hasUser
        // decides whether user details and the extra cover images are drawn.
        if ((readSetting = Engine.readSetting("")) != null && readSetting.charAt(0) != '\u001f') {
            this.hasUser = true;
        }
        this.entries = new EmojiSprite[3];
        // mode and menuIndex are static and outlive instances, so each new menu starts at the
        // first cover row.
        MainMenu.mode = 0;
        MainMenu.menuIndex = 0;
    }

    @Override
    public final int handleKey(final int key) {
        // -1000 is passed through untouched; every other path also ends by returning -1000.
        if (key == -1000) {
            return -1000;
        }
        final int action = Engine.screen.getGameAction(key);
        if (MainMenu.mode == 0) {
            // menuIndex wraps within 0..4: moving up from 0 gives 4, moving down from 4 gives 0.
            if (action == Canvas.LEFT || action == Canvas.UP) {
                if (--MainMenu.menuIndex < 0) {
                    MainMenu.menuIndex = 4;
                }
            }
            else if (action == Canvas.RIGHT || action == Canvas.DOWN) {
                if (++MainMenu.menuIndex > 4) {
                    MainMenu.menuIndex = 0;
                }
            }
            else if (action == Canvas.FIRE || key == -6) {
                // Rows 0 and 1 share one path, and that path ends in showConnectionInfo unless it
                // opens Menu first.
                if (MainMenu.menuIndex < 2) {
                    if (Engine.readSetting("ua_finish") == null) {
                        // n3 stays -1 until a check below picks something; only a value of 0 or
                        // more opens Menu.
                        int n3 = -1;
                        final String appProperty = Engine.getAppProperty(null);
                        Engine.screen.beginTokens(appProperty, 0, ".");
                        int i = 0;
                        String token;
                        // The first dot-separated part of the app property is the shown name
                        while ((token = Engine.screen.nextToken()) != null) {
                            if (i == 0) {
                                this.appName = token;
                            }
                            if (++i == 5) {
                                break;
                            }
                        }
                        // i can equal 5 only through the break, so token is the fifth part and not
                        // null; a long fifth part starting with '1' sets n3 to -2, which skips
                        // Menu.open.
                        if (i == 5 && token.length() > 10 && token.startsWith("1")) {
                            n3 = -2;
                        }
                        if (n3 == -1) {
                            if (Engine.readSetting("") == null) {
                                n3 = 1;
                            }
                            // When both settings are missing the second check overrides the first,
                            // so n3 ends as 0.
                            if (Engine.readSetting("") == null) {
                                n3 = 0;
                            }
                        }
                        if (n3 >= 0) {
                            // Clears the hub's busy flag and queued views before Menu opens, then
                            // asks the engine for screen 60 and stops here.
                            Engine.hub.busy = false;
                            Engine.hub.queue.removeAllElements();
                            Engine.hub.reset("");
                            Menu.open(n3, null);
                            Engine.nextScreen = 60;
                            return -1000;
                        }
                    }
                    // Reached when ua_finish is stored or n3 stayed below 0.
                    this.showConnectionInfo();
                }
                else if (MainMenu.menuIndex == 2) {
                    final byte[] bytes = Engine.readBytes("");
                    // The bytes go through Engine.decodePacket before being read as UTF-8 text,
                    // trimmed and pushed onto the hub; a decoding failure is only printed.
                    Engine.decodePacket(bytes, (byte)bytes.length);
                    try {
                        Engine.hub.push(new StringBuffer().append("").append(new String(bytes, "UTF-8").trim()).toString());
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else if (MainMenu.menuIndex == 3) {
                    String s2 = new StringBuffer().append("").append(Engine.connType).append(")(x:\u001b<setting)>\u001b9\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528").toString();
                    final String[] array = { "", "", "", "", "" };
                    for (int j = 0; j < array.length; ++j) {
                        // Appends one "|[" item per array slot, numbered from 0, after the prefix
                        // built from connType.
                        s2 = new StringBuffer().append(s2).append("|[").append(j).append("").append(array[j]).toString();
                    }
                    Engine.hub.push(s2);
                }
                else if (MainMenu.menuIndex == 4) {
                    // The constructor queues the new screen on hub.queue itself, so the reference
                    // is not kept.
                    new QuitScreen();
                }
            }
        }
        else if (MainMenu.mode == 60) {
            if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                // With two choices, toggling between 0 and 1 covers both directions.
                this.selected = 1 - this.selected;
            }
            else if (key == -6 || action == Canvas.FIRE) {
                // Picks the chosen entry's name; once created is set it sends that name and
                // returns to the cover menu, otherwise it sends a different command.
                this.accountName = this.entries[this.selected].name;
                if (this.created) {
                    Engine.sendCommand(this.accountName);
                    MainMenu.mode = 0;
                    Engine.nextScreen = 60;
                }
                else {
                    Engine.sendCommand("");
                }
            }
            else if (key == -7 && this.pendingData != null) {
                this.loadMenu(this.pendingData);
            }
        }
        else if (MainMenu.mode == 80) {
            if (action == Canvas.LEFT) {
                // Selection wraps within 0..optionCount-1.
                if (--this.selected < 0) {
                    this.selected = this.optionCount - 1;
                }
            }
            else if (action == Canvas.RIGHT) {
                if (++this.selected >= this.optionCount) {
                    this.selected = 0;
                }
            }
            else if (key == -6 || action == Canvas.FIRE) {
                // A non-empty option is a listed slot and is sent with its 1-based number; the
                // empty filler slot added by loadMenu leads to the two-choice picker instead.
                if (this.options[this.selected] != null && !this.options[this.selected].equals("")) {
                    MainMenu.mode = 80;
                    Engine.outbox.addElement(new StringBuffer().append("<menu(s)(nonum)(g:a)(c)>|[sel  ").append(this.selected + 1).append("").append(this.selected + 1).append("").toString());
                }
                else {
                    this.resetMenu();
                }
            }
            else if (key == -7) {
                // Cancel clears the pending command and cursor and returns to the cover menu.
                Engine.pendingCmd = "";
                Engine.cursor = 0;
                MainMenu.mode = 0;
            }
        }
        return -1000;
    }

    @Override
    public final int[] handlePointer(final int[] point) {
        // A tap is always consumed (null returned); with no tap, a held press may fire, and
        // otherwise the null input is returned.
        if (point != null) {
            if (MainMenu.mode == 0) {
                if (Engine.hitTest(point, 3, 180, 82, 315)) {
                    // Rows are 27 px tall from y=180, e.g. a tap at y=240 gives (240-180)/27 = 2;
                    // taps near the bottom are clamped to row 4.
                    MainMenu.menuIndex = (point[1] - 180) / 27;
                    if (MainMenu.menuIndex > 4) {
                        MainMenu.menuIndex = 4;
                    }
                    // First tap on a row only focuses it; a second tap on the same row activates
                    // it through handleKey.
                    if (this.focusIndex != MainMenu.menuIndex) {
                        this.focusIndex = MainMenu.menuIndex;
                    }
                    else {
                        this.handleKey(-6);
                    }
                }
                return null;
            }
            else if (MainMenu.mode == 60 || MainMenu.mode == 110) {
                for (int i = 0; i < 2; ++i) {
                    // Two 40 px wide targets centered at width/3 and 2*width/3, e.g. width 240
                    // gives x 60..100 and 140..180; top is height/2 - 3*height/10, 64 for height
                    // 320.
                    if (Engine.hitTest(point, Engine.width / 3 * (i + 1) - 20, Engine.height / 2 - Engine.height * 3 / 10, 40, 100)) {
                        MainMenu.menuIndex = i;
                        this.selected = i;
                        if (this.focusIndex == i) {
                            this.handleKey(-6);
                        }
                        else {
                            this.focusIndex = MainMenu.menuIndex;
                        }
                    }
                }
            }
            else if (MainMenu.mode == 80) {
                for (int j = 0; j < this.optionCount; ++j) {
                    // Slot centers are spaced width/(optionCount+1), e.g. three options on width
                    // 240 give centers 60, 120 and 180, matching paint.
                    if (Engine.hitTest(point, Engine.width / (this.optionCount + 1) * (j + 1) - 20, Engine.height / 2 - Engine.height * 3 / 10, 40, 100)) {
                        MainMenu.menuIndex = j;
                        this.selected = j;
                        if (this.focusIndex == j) {
                            this.handleKey(-6);
                        }
                        else {
                            this.focusIndex = MainMenu.menuIndex;
                        }
                    }
                }
            }
            // Soft key areas are tested after the slot targets in modes other than 0, since mode 0
            // returned earlier.
            if (Engine.isLeftSoftKey(point)) {
                this.handleKey(-6);
            }
            else if (Engine.isRightSoftKey(point)) {
                this.handleKey(-7);
            }
            return null;
        }
        if (Engine.pointerItem != null) {
            // A press held more than 7 counts inside the menu area activates the row only while
            // hub.queue is empty; pointerItem and pointerHold are cleared so it fires once.
            if (MainMenu.mode == 0 && Engine.hitTest(Engine.pointerItem, 3, 180, 82, 315) && Engine.pointerHold > 7 && Engine.hub.queue.size() == 0) {
                this.handleKey(-6);
                Engine.pointerItem = null;
                Engine.pointerHold = 0;
            }
            return null;
        }
        return point;
    }

    @Override
    public final byte handleMessages(final Vector vector) {
        // Removes each string it handles and leaves arrays and other strings; after a removal i is
        // not advanced, so the element shifted into slot i is checked next.
        int i = 0;
        while (i < vector.size()) {
            final Object element = vector.elementAt(i);
            int handled = 0;
            if (!element.getClass().isArray()) {
                final String message = (String)element;
                if (message.startsWith("back")) {
                    MainMenu.menuIndex = 0;
                    MainMenu.mode = 0;
                    System.out.println("");
                    handled = 1;
                }
                else if (message.startsWith("setted")) {
                    // The reply to setted depends on which cover row was active when it was sent.
                    if (MainMenu.menuIndex == 0) {
                        Engine.outbox.addElement(Engine.readSetting("borough"));
                    }
                    else if (MainMenu.menuIndex == 1) {
                        String s2 = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(32-1)>\u60a8\u7684\u5e10\u53f7";
                        final String readSetting = Engine.readSetting("");
                        final String readSetting2 = Engine.readSetting("");
                        // Stored values are added to the input prompt only when a saved user
                        // exists.
                        if (readSetting != null && readSetting.charAt(0) != '\u001f') {
                            s2 = new StringBuffer().append(s2).append("").append(readSetting).append("").append(readSetting2).toString();
                        }
                        Engine.outbox.addElement(new StringBuffer().append(s2).append("").toString());
                    }
                    else if (MainMenu.menuIndex == 2) {
                        final Vector<String> vector2 = new Vector<String>();
                        vector2.addElement("");
                        new Dialog(vector2, null, 0, 0L);
                    }
                    handled = 1;
                }
                else if (message.startsWith("<logon")) {
                    // The payload after "<logon" is split at the 0x1E separator, e.g. "<logonabc"
                    // + 0x1E + "xyz" gives "abc" and "xyz"; the separator must be present, or
                    // substring gets -1 and throws.
                    final int index = message.indexOf('\u001e');
                    final String substring = message.substring(6, index);
                    final String substring2 = message.substring(index + 1);
                    // Both parts must be non-empty to be stored and followed by a borough request;
                    // otherwise the screen drops back to the cover menu.
                    if (substring.length() != 0 && substring2.length() != 0) {
                        Engine.writeSetting("", substring);
                        Engine.writeSetting("", substring2);
                        Engine.outbox.addElement(Engine.readSetting("borough"));
                    }
                    else {
                        MainMenu.mode = 0;
                    }
                    handled = 1;
                }
                else if (message.startsWith("<r>charset")) {
                    // A charset reply becomes the mode 80 slot list and resets nextScreen to -1.
                    this.loadMenu(message);
                    Engine.nextScreen = -1;
                    handled = 1;
                }
                else if (message.startsWith("<r>finish_getua")) {
                    this.showConnectionInfo();
                    handled = 1;
                }
                else if (message.startsWith("<r>create")) {
                    this.resetMenu();
                    Engine.nextScreen = -1;
                    if (message.indexOf("") > 0) {
                        this.created = true;
                    }
                    handled = 1;
                }
                else if (message.startsWith("<name")) {
                    // "<name" followed by text supplies the nickname, which is sent with
                    // accountName as "<create>account:nick"; a bare "<name" falls back to the
                    // two-choice picker.
                    if (message.length() > 5) {
                        this.nickName = message.substring(5);
                        Engine.sendCommand(new StringBuffer().append("<create>").append(this.accountName).append(":").append(this.nickName).toString());
                        MainMenu.mode = 60;
                        Engine.nextScreen = 60;
                    }
                    else {
                        this.resetMenu();
                    }
                    handled = 1;
                }
            }
            if (handled != 0) {
                if (vector.size() > i) {
                    vector.removeElementAt(i);
                }
                if (handled < 0) {
                    return (byte)handled;
                }
                continue;
            }
            ++i;
        }
        return 0;
    }
    
    /**
     * Builds one outbox string: stored user details when hasUser is set, then the label for the
     * current connType.
     */
    private void showConnectionInfo() {
        final StringBuffer sb = new StringBuffer("");
        if (this.hasUser) {
            sb.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3");
            sb.append(Engine.readSetting(""));
            sb.append("");
            sb.append(Engine.readSetting(""));
            sb.append("");
        }
        sb.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
        final String[] array = { "", "", "", "" };
        // An out-of-range connType is replaced with 2 in Engine itself, so the change outlives
        // this call.
        if (Engine.connType < 0 || Engine.connType > 3) {
            Engine.connType = 2;
        }
        sb.append(array[Engine.connType]);
        sb.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
        Engine.outbox.addElement(sb.toString());
    }
    
    /**
     * Puts the sprite in the first empty slot of entries; when all three slots are full the sprite
     * is dropped.
     */
    private void addEntry(final String id) {
        final EmojiSprite entry = Engine.makeEntry(id);
        for (int i = 0; i < this.entries.length; ++i) {
            if (this.entries[i] == null) {
                this.entries[i] = entry;
                break;
            }
        }
    }
    
    /**
     * Rebuilds the two-choice picker from sprites 54 and 53 with the first choice selected; the
     * third slot is left empty.
     */
    private void resetMenu() {
        this.entries = new EmojiSprite[3];
        this.options = new String[3];
        this.addEntry("54");
        this.addEntry("53");
        this.options[0] = "";
        this.options[1] = "";
        this.selected = 0;
        MainMenu.mode = 60;
    }
    
    private void loadMenu(final String pendingData) {
        // The reply is kept so the right soft key in mode 60 can rebuild this list.
        this.pendingData = pendingData;
        this.options = new String[3];
        this.entries = new EmojiSprite[3];
        int i = 0;
        // Tokens start after the first 11 chars and are split at "|["; each token's sprite id lies
        // between char 3 and its first ':', and paint shows the text after that ':'.
        Engine.screen.beginTokens(pendingData, 11, "|[");
        String token;
        while ((token = Engine.screen.nextToken()) != null) {
            this.options[i] = token;
            this.addEntry(token.substring(3, token.indexOf(":")));
            ++i;
        }
        // With fewer than three tokens an empty filler slot with sprite 22 is added, e.g. two
        // tokens give optionCount 3 with slot 2 empty; three tokens give 3 with no filler.
        if (i >= 3) {
            this.optionCount = 3;
        }
        else {
            this.optionCount = i + 1;
            this.options[i] = "";
            this.addEntry("22");
        }
        this.selected = 0;
        MainMenu.mode = 80;
    }
    
    @Override
    public final void paint(final Graphics graphics) {
        // While views wait on the hub, outside mode 80, only the still background is drawn and
        // animFrame does not advance.
        if (Engine.hub.queue.size() > 0 && MainMenu.mode != 80) {
            this.paintBackground(graphics);
            return;
        }
        // animFrame cycles 0..15, so coverImages[1] steps right by width/7 per frame, e.g. 34 px
        // on width 240, reaching 510 at frame 15.
        if (this.animFrame < 15) {
            ++this.animFrame;
        }
        else {
            this.animFrame = 0;
        }
        graphics.setClip(0, 0, Engine.width, Engine.height);
        if (MainMenu.mode == 0) {
            graphics.drawImage(this.coverImages[0], 14, 2, 20);
            graphics.drawImage(this.coverImages[1], Engine.width / 7 * this.animFrame, 0, 20);
            graphics.drawImage(this.coverImages[2], 0, 0, 20);
            // This image shows for 3 ticks out of every 12.
            if (Engine.tick % 12 < 3) {
                graphics.drawImage(this.coverImages[6], 0, 66, 20);
            }
            // Clipping to the current 27 px row band means only the highlighted row of
            // coverImages[3] appears.
            graphics.setClip(0, 180 + MainMenu.menuIndex * 27, Engine.width, 27);
            graphics.drawImage(this.coverImages[3], 3, 180, 20);
            graphics.setClip(0, 0, Engine.width, Engine.height);
            if (!this.hasUser) {
                if (MainMenu.menuIndex == 0) {
                    graphics.drawImage(this.coverImages[5], 3, 180, 20);
                }
                else {
                    graphics.drawImage(this.coverImages[4], 13, 184, 20);
                }
            }
            graphics.drawImage(this.footerImages[0], 144, 79, 20);
            graphics.drawImage(this.footerImages[1], 152, 306, 20);
            for (int i = 0; i < this.petals.length; ++i) {
                if (this.petals[i][0] == 0) {
                    // On the very first frame spawns get extra random offsets so petals start
                    // spread over the screen; later respawns start at y=110.
                    if (this.firstFrame) {
                        this.petals[i][0] = Engine.random(3, 8);
                        this.petals[i][2] = 180 + Engine.random(-30, 60) + Engine.random(-50, 100);
                        this.petals[i][3] = 110 + Engine.random(0, 200);
                        this.petals[i][4] = Engine.random(3, 8);
                    }
                    else {
                        this.petals[i][0] = Engine.random(3, 8);
                        this.petals[i][2] = 180 + Engine.random(-30, 60);
                        this.petals[i][3] = 110;
                        this.petals[i][4] = Engine.random(3, 8);
                    }
                }
                // Picks an image index each frame, or 0 when random(0,2) returns 0.
                if (Engine.random(0, 2) != 0) {
                    this.petals[i][1] = Engine.random(1, 5);
                }
                else {
                    this.petals[i][1] = 0;
                }
                // x drifts by up to the petal's jitter bound either way, and y falls by a step
                // from 3 up to the petal's [4] value.
                this.petals[i][2] += Engine.random(-this.petals[i][0], this.petals[i][0]);
                this.petals[i][3] += Engine.random(3, this.petals[i][4]);
                graphics.drawImage(this.petalImages[this.petals[i][1]], this.petals[i][2], this.petals[i][3], 20);
                // A petal past the left edge or below the screen is marked for respawn on the next
                // frame.
                if (this.petals[i][2] < 0 || this.petals[i][3] > Engine.height) {
                    this.petals[i][0] = 0;
                }
            }
            if (this.firstFrame) {
                this.firstFrame = false;
            }
            Engine.drawText(graphics, Engine.width - 3, Engine.height - 15, new StringBuffer().append("").append(this.appName).toString(), 40);
            return;
        }
        this.paintBackground(graphics);
        // Modes 60 and 110 draw the two-choice picker in the else branch; mode 80 draws the slot
        // list, and any other mode shows only the background.
        if (MainMenu.mode != 60 && MainMenu.mode != 110) {
            if (MainMenu.mode == 80) {
                // b is the top of the list panel, e.g. height 320 gives 160-96 = 64; the title
                // panel sits 30 px above it.
                final int b = Engine.height / 2 - Engine.height * 3 / 10;
                Engine.screen.drawPanel(graphics, 3, b - 30, Engine.width - 6, 28);
                Engine.drawLabel(graphics, Engine.width / 2, b - 22, "", 16777215, 17);
                Engine.screen.drawArrow(graphics, Engine.width / 2 - Engine.glyphWidth / 2 * 3 - 16, b - 22, 0);
                Engine.screen.drawArrow(graphics, Engine.width / 2 + Engine.glyphWidth / 2 * 3, b - 22, 0);
                graphics.setClip(0, 0, Engine.width, Engine.height);
                graphics.setColor(0);
                graphics.fillRect(3, b, Engine.width - 6, Engine.height * 3 / 5);
                Engine.screen.drawPanel(graphics, 3, b, Engine.width - 6, Engine.height * 3 / 5);
                for (int j = 0; j < this.optionCount; ++j) {
                    String substring;
                    if ((substring = this.options[j]) != null) {
                        // The label is the text after the first ':'; the empty filler slot is
                        // drawn with frame 0 instead of 1.
                        substring = substring.substring(substring.indexOf(":") + 1);
                        if (j == this.selected) {
                            graphics.setClip(0, 0, Engine.width, Engine.height);
                            graphics.drawImage(Engine.getImage("charback"), Engine.width / (this.optionCount + 1) * (j + 1), b + 1, 17);
                            if (substring.equals("")) {
                                this.entries[j].drawFrame(graphics, Engine.width / (this.optionCount + 1) * (j + 1) - 8, b + 85, 0, Engine.tick / 2);
                            }
                            else {
                                this.entries[j].drawFrame(graphics, Engine.width / (this.optionCount + 1) * (j + 1) - 8, b + 85, 1, Engine.tick / 2);
                            }
                            Engine.drawLabel(graphics, Engine.width / (this.optionCount + 1) * (j + 1), b + 95, substring, 16777215, 17);
                        }
                        else if (substring.equals("")) {
                            this.entries[j].drawFrame(graphics, Engine.width / (this.optionCount + 1) * (j + 1) - 8, b + 80, 0, Engine.tick / 2);
                        }
                        else {
                            // Unselected listed slots show a badge keyed by the sprite id plus 7,
                            // e.g. id "53" gives badge "60"; the id must be numeric or parseInt
                            // throws.
                            Badge.of(new StringBuffer().append(Integer.parseInt(this.entries[j].name) + 7).append("").toString()).draw(graphics, Engine.width / (this.optionCount + 1) * (j + 1) - 8, b + 80, 0, Engine.tick / 2);
                        }
                    }
                }
                Engine.softLeft = 34;
                Engine.softRight = 35;
                Engine.screen.drawSoftKeys(graphics, "", "", false);
            }
        }
        else {
            final int b = Engine.height / 2 - Engine.height * 3 / 10;
            Engine.screen.drawPanel(graphics, 3, b - 30, Engine.width - 6, 28);
            Engine.drawLabel(graphics, Engine.width / 2, b - 22, "", 16777215, 17);
            Engine.screen.drawArrow(graphics, Engine.width / 2 - Engine.glyphWidth / 2 * 3 - 16, b - 22, 0);
            Engine.screen.drawArrow(graphics, Engine.width / 2 + Engine.glyphWidth / 2 * 3, b - 22, 0);
            graphics.setClip(0, 0, Engine.width, Engine.height);
            graphics.setColor(0);
            graphics.fillRect(3, b, Engine.width - 6, Engine.height * 3 / 5);
            Engine.screen.drawPanel(graphics, 3, b, Engine.width - 6, Engine.height * 3 / 5);
            for (int k = 0; k < 2; ++k) {
                if (k == this.selected) {
                    graphics.setClip(0, 0, Engine.width, Engine.height);
                    graphics.drawImage(Engine.getImage("charback"), Engine.width / 3 * (k + 1), b + 1, 17);
                    this.entries[k].drawFrame(graphics, Engine.width / 3 * (k + 1) - 8, b + 85, 1, Engine.tick / 2);
                    Engine.drawLabel(graphics, Engine.width / 3 * (k + 1), b + 95, this.options[k], 16777215, 17);
                }
                else {
                    // Unselected picker choices use the same id+7 badge, e.g. sprite 54 shows
                    // badge 61.
                    Badge.of(new StringBuffer().append(Integer.parseInt(this.entries[k].name) + 7).append("").toString()).draw(graphics, Engine.width / 3 * (k + 1) - 8, b + 85, 0, Engine.tick / 2);
                }
            }
            Engine.softLeft = 34;
            Engine.softRight = 35;
            // The right soft label is drawn only when a saved list exists, matching the right-key
            // handling in mode 60.
            if (this.pendingData == null) {
                Engine.screen.drawSoftKeys(graphics, "", null, false);
                return;
            }
            Engine.screen.drawSoftKeys(graphics, "", "", false);
        }
    }
    
    /**
     * Draws the still cover art without petals, slider or row highlight, then a backdrop over the
     * full screen.
     */
    private void paintBackground(final Graphics graphics) {
        graphics.drawImage(this.coverImages[0], 14, 2, 20);
        graphics.drawImage(this.coverImages[2], 0, 0, 20);
        if (!this.hasUser) {
            if (MainMenu.menuIndex == 0) {
                graphics.drawImage(this.coverImages[5], 3, 180, 20);
            }
            else {
                graphics.drawImage(this.coverImages[4], 13, 184, 20);
            }
        }
        graphics.drawImage(this.footerImages[0], 144, 79, 20);
        graphics.drawImage(this.footerImages[1], 152, 306, 20);
        Engine.drawText(graphics, Engine.width - 3, Engine.height - 15, new StringBuffer().append("").append(this.appName).toString(), 40);
        Engine.screen.drawBackdrop(graphics, "", 0, 0, Engine.width, Engine.height);
    }
}
