import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The one screen and game loop. Each tick the base view takes the messages it understands, the
 * rest are routed (packets, settings, the server session, the hub), queued keys and pointer presses
 * go to the top view, and the base view and the hub's views are painted.
 */
public final class Engine extends Canvas implements Runnable {

    static Engine screen;
    static AppMain midlet;
    static final Hub hub = new Hub();
    /** Messages to the UI, from the server (byte[] packet markers first) and from the client itself. */
    static final Vector outbox = new Vector();
    static final Object sessionLock = new Object();
    static NetworkSession activeSession;
    static final Font font = Font.getDefaultFont();
    static int width;
    static int height;
    static final int lineGap = font.getHeight() + 2;
    static final int glyphWidth = font.charWidth('\u4e2d');
    static int tick;
    static int connType;
    static int nextScreen;
    static int cursor;
    static String pendingCmd;
    static String pendingInput;
    static int softLeft;
    static int softRight;
    /** The held pointer's press {x, y}, null when released; pointerHold counts the ticks held. */
    static int[] pointerItem;
    static int pointerHold;
    static boolean exitRequested;
    /** The emoji a keypad inserts as {name}; emoji i is glyph 18 + i. */
    static final String[] emojiNames = { ":-D", ":-)", ":-(", ";-)", ":-P", ":-O", ":-*", ":'(", ":-|",
            "8-)", ":-S", ":-$", ":-@", "O:-)", ":-X", "B-)", "^_^", "T_T" };
    /** The colour of each ESC code '0'..'9' in drawn text. */
    private static final int[] COLORS = { 0xFFFFFF, 0xFF4040, 0x40FF40, 0xFFFF00, 0x40C0FF, 0xFF80FF, 0x80FFFF,
            0xFF8000, 0xA0A0A0, 0xFFFFFF };
    private static final Random random = new Random();
    private static final Hashtable images = new Hashtable();

    final GameView base;
    private final Vector events = new Vector();
    private String tokenText;
    private String tokenDelimiter;
    private int tokenPosition;

    Engine(GameView base) {
        this.base = base;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    public void run() {
        while (!exitRequested) {
            ++tick;
            if (pointerItem != null) {
                ++pointerHold;
            }
            if (outbox.size() > 0) {
                base.handleMessages(outbox);
            }
            routeMessages();
            while (events.size() > 0) {
                Object event = events.elementAt(0);
                events.removeElementAt(0);
                GameView top = hub.queue.size() > 0 ? (GameView)hub.queue.lastElement() : base;
                if (event instanceof int[]) {
                    top.handlePointer((int[])event);
                }
                else {
                    top.handleKey(((Integer)event).intValue());
                }
            }
            base.handlePointer(null);
            repaint();
            serviceRepaints();
            synchronized (sessionLock) {
                try {
                    sessionLock.wait(80);
                }
                catch (InterruptedException ex) {}
            }
        }
        midlet.notifyDestroyed();
    }

    /** What the base view left: packets become their text, settings and sessions are taken here, the rest go to the hub. */
    private void routeMessages() {
        Object[] left;
        synchronized (outbox) {
            left = new Object[outbox.size()];
            outbox.copyInto(left);
            outbox.removeAllElements();
        }
        for (int i = 0; i < left.length; ++i) {
            if (left[i] instanceof byte[]) {
                hub.busy = false;
                outbox.addElement(activeSession.payloadText());
                continue;
            }
            final String message = (String)left[i];
            if (message.startsWith("<setting") && message.length() > 8) {
                connType = message.charAt(8) - '0';
                outbox.addElement("setted");
            }
            else if (message.startsWith("socket://")) {
                try {
                    new NetworkSession(message);
                }
                catch (Exception ex) {
                    outbox.addElement("连接失败：" + ex.getMessage());
                }
            }
            else {
                hub.push(message);
            }
        }
        // a lost session is told once the packets it left have been taken
        if (activeSession != null && activeSession.isClosed() && outbox.isEmpty()) {
            activeSession = null;
            outbox.addElement("连接中断");
        }
    }

    protected void paint(Graphics g) {
        fillArea(g, 0, 0, width, height);
        base.paint(g);
        for (int i = 0; i < hub.queue.size(); ++i) {
            g.setClip(0, 0, width, height);
            ((GameView)hub.queue.elementAt(i)).paint(g);
        }
        if (hub.busy && hub.note != null) {
            g.setClip(0, 0, width, height);
            drawText(g, width / 2, height / 2, hub.note, Graphics.HCENTER | Graphics.TOP);
        }
    }

    protected void keyPressed(int key) {
        events.addElement(new Integer(key));
    }

    protected void pointerPressed(int x, int y) {
        pointerItem = new int[] { x, y };
        pointerHold = 0;
        events.addElement(pointerItem);
    }

    protected void pointerReleased(int x, int y) {
        pointerItem = null;
    }

    /** Local commands (ESC first) come back as messages without the ESC; the others go to the server. */
    static void sendCommand(String command) {
        if (command.startsWith("\u001b")) {
            outbox.addElement(command.substring(1));
            return;
        }
        try {
            if (activeSession != null) {
                activeSession.send(command);
                hub.busy = true;
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** The packet codec, the same both ways: every byte XOR the key. */
    static void decodePacket(byte[] data, byte key) {
        for (int i = 0; i < data.length; ++i) {
            data[i] ^= key;
        }
    }

    /** The descriptor's attribute; null gives MIDlet-Name and MIDlet-Version joined by '.'. */
    static String getAppProperty(String key) {
        if (key == null) {
            return midlet.getAppProperty("MIDlet-Name") + "." + midlet.getAppProperty("MIDlet-Version");
        }
        return midlet.getAppProperty(key);
    }

    /** The stored setting, else the descriptor's attribute of that name. */
    static String readSetting(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            try {
                int id = findSetting(store, key);
                if (id > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                    in.readUTF();
                    return in.readUTF();
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return getAppProperty(key);
    }

    static void writeSetting(String key, String value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeUTF(value);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            int id = findSetting(store, key);
            if (id > 0) {
                store.setRecord(id, record, 0, record.length);
            }
            else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static int findSetting(RecordStore store, String key) throws Exception {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(key)) {
                return id;
            }
        }
        return 0;
    }

    /** The image /name.png, or null. */
    static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        }
        catch (IOException ex) {
            return null;
        }
    }

    /** loadImage, loaded once. */
    static Image getImage(String name) {
        Image image = (Image)images.get(name);
        if (image == null && (image = loadImage(name)) != null) {
            images.put(name, image);
        }
        return image;
    }

    /** The bytes of the resource /name.bin, or null. */
    static byte[] readBytes(String name) {
        try {
            InputStream in = Engine.class.getResourceAsStream("/" + name + ".bin");
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException ex) {
            return null;
        }
    }

    /** The sprite of id from its file; a trailing letter recolours the sprite of the id before it. */
    static EmojiSprite makeEntry(String id) {
        String file = id.charAt(id.length() - 1) >= 'A' ? id.substring(0, id.length() - 1) : id;
        byte[] data = readBytes(file);
        if (data == null) {
            return null;
        }
        EmojiSprite entry = new EmojiSprite(data, id);
        // the colour is in the image now; the name stays the sprite's id, to which MainMenu adds 7
        entry.name = file;
        return entry;
    }

    /** A number from low to high, both included. */
    static int random(int low, int high) {
        return low + (random.nextInt() & 0x7fffffff) % (high - low + 1);
    }

    static boolean hitTest(int[] point, int x, int y, int w, int h) {
        return point[0] >= x && point[0] < x + w && point[1] >= y && point[1] < y + h;
    }

    /** A press on the left soft key's corner. */
    static boolean isLeftSoftKey(int[] point) {
        return hitTest(point, 0, height - 20, 50, 20);
    }

    /** A press on the right soft key's corner. */
    static boolean isRightSoftKey(int[] point) {
        return hitTest(point, width - 50, height - 20, 50, 20);
    }

    /** Text in white, where ESC and a digit switch to that colour code. */
    static void drawText(Graphics g, int x, int y, String text, int anchor) {
        int textWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == 27) {
                ++i;
            }
            else {
                textWidth += font.charWidth(text.charAt(i));
            }
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        g.setFont(font);
        g.setColor(COLORS[9]);
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == 27 && i + 1 < text.length()) {
                g.setColor(COLORS[(text.charAt(++i) - '0' + 10) % 10]);
            }
            else if (c >= ' ') {
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.charWidth(c);
            }
        }
    }

    static void drawLabel(Graphics g, int x, int y, String text, int color, int anchor) {
        g.setClip(0, 0, width, height);
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Splits text from start at each delimiter; nextToken gives the parts, then null. */
    void beginTokens(String text, int start, String delimiter) {
        tokenText = text;
        tokenPosition = start;
        tokenDelimiter = delimiter;
    }

    String nextToken() {
        if (tokenText == null || tokenPosition > tokenText.length()) {
            return null;
        }
        int end = tokenText.indexOf(tokenDelimiter, tokenPosition);
        if (end < 0) {
            end = tokenText.length();
        }
        String token = tokenText.substring(tokenPosition, end);
        tokenPosition = end + tokenDelimiter.length();
        return token;
    }

    void fillArea(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0);
        g.fillRect(x, y, w, h);
    }

    void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, width, height);
        g.setColor(0x6080C0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A 10 px arrow pointing left (0), right (1), up (2) or down (3). */
    void drawArrow(Graphics g, int x, int y, int direction) {
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFF00);
        if (direction == 0) {
            g.fillTriangle(x, y + 5, x + 9, y, x + 9, y + 10);
        }
        else if (direction == 1) {
            g.fillTriangle(x + 10, y + 5, x + 1, y, x + 1, y + 10);
        }
        else if (direction == 2) {
            g.fillTriangle(x + 5, y, x, y + 9, x + 10, y + 9);
        }
        else {
            g.fillTriangle(x + 5, y + 10, x, y + 1, x + 10, y + 1);
        }
    }

    /** The soft keys' labels in the bottom corners, each beside its glyph (softLeft, softRight); null draws none. */
    void drawSoftKeys(Graphics g, String left, String right, boolean unusedFlag) {
        int y = height - lineGap / 2;
        if (left != null) {
            drawGlyph(g, 1, y - 8, softLeft);
            g.setClip(0, 0, width, height);
            drawText(g, 19, y - font.getHeight() / 2, left, Graphics.LEFT | Graphics.TOP);
        }
        if (right != null) {
            drawGlyph(g, width - 17, y - 8, softRight);
            g.setClip(0, 0, width, height);
            drawText(g, width - 19, y - font.getHeight() / 2, right, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /** Shades the area behind the hub's views, with a caption at its top. */
    void drawBackdrop(Graphics g, String caption, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0);
        for (int line = y; line < y + h; line += 2) {
            g.drawLine(x, line, x + w - 1, line);
        }
        drawText(g, x + w / 2, y + 2, caption, Graphics.HCENTER | Graphics.TOP);
    }

    /** Glyph i of the glyph sprite, its top at y. */
    void drawGlyph(Graphics g, int x, int y, int i) {
        EmojiSprite glyphs = Badge.lookup("14");
        glyphs.drawEmojiAt(g, x, y + glyphs.frameHeight / 2, i);
    }

    void drawEmoji(Graphics g, int x, int y, int i) {
        drawGlyph(g, x, y, 18 + i);
    }
}
