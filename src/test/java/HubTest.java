/*
 * Drives the title menu and the views it opens with emulated key presses, then reads Phone.top
 * (the last view queued on Engine.hub) to see what each press left open. The emulator starts once
 * for the class. Before each test, titleMenu empties the hub and returns to the first item, so
 * each test counts its down presses (-2) from there and activates with -5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's items that open the hub's views: connection menu, account form, network menu, help. */
public class HubTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void titleMenu() {
        Phone.titleMenu();
    }

    /**
     * Joining the lines lets indexOf find a phrase even where wrapping split it between two lines.
     */
    private static String text(Dialog dialog) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < dialog.lines.size(); ++i) {
            sb.append(dialog.lines.elementAt(i).toString().substring(2)); // without the colour code wrap starts each line with
        }
        return sb.toString();
    }

    @Test
    public void firstStartShowsTheConnectionMenuThenTheAccountForm() {
        Phone.key(-2);
        Phone.key(-5);
        Menu menu = (Menu)Phone.top();
        assertEquals(0, menu.selected);
        // items holds two entries per item, a token and then its label, as Menu.split returns
        // them, so 5 means five items.
        assertEquals(5, menu.items.length / 2);
        Phone.key(-5);
        assertNull(Phone.top());
        // The form is shown on the display rather than queued on the hub, so the test polls for
        // it.
        Phone.waitFor(() -> Phone.current() instanceof Form);
        assertEquals(2, ((Form)Phone.current()).size());
    }

    @Test
    public void networkMenuSetsTheConnectionTypeAndTheRightSoftKeyCloses() {
        for (int i = 0; i < 3; ++i) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Menu menu = (Menu)Phone.top();
        assertTrue(menu.title.size() > 0);
        assertEquals(5, menu.items.length / 2);
        Phone.key(-7);
        assertNull(Phone.top());

        // -5 alone reopens the network menu, so the title selection stayed on it. Two downs then
        // reach the third item, index 2, which sets connType to 2.
        Phone.key(-5);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(2, Engine.connType);
        assertNull(Phone.top());
    }

    @Test
    public void helpShowsItsTextUntilTheRightSoftKey() {
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        assertTrue(text((Dialog)Phone.top()).indexOf("确定键") >= 0);
        Phone.key(-7);
        assertNull(Phone.top());
    }

    @Test
    public void itemsTokensAndColoursAreSplitAsTheScreensReadThem() {
        assertArrayEquals(new String[] { "", "{ok}确定", "go", "Go" }, Menu.split("[]{ok}确定|[go]Go"));
        // An item with no closing bracket gives its text as both token and label, and the empty
        // segment before the first bar adds no pair.
        assertArrayEquals(new String[] { "0", "0", "1", "1" }, Menu.split("|[0|[1"));
        // Reading starts at index 2, past the first separator, and the empty token between the two
        // adjacent dots is kept.
        Engine.screen.beginTokens("x.a..b", 2, ".");
        assertEquals("a", Engine.screen.nextToken());
        assertEquals("", Engine.screen.nextToken());
        assertEquals("b", Engine.screen.nextToken());
        assertNull(Engine.screen.nextToken());
        int fit = (Engine.width - 20) / Engine.font.charWidth('一'); // the characters a line holds, with this machine's font
        // Fit characters fill one line, so fit plus half as many wrap to two lines; char 26 then
        // ends the second, and "!" gets a third. For example, fit 10 gives lines of 10, 5 and 1,
        // and the colour code carries over to each later line.
        Vector lines = Dialog.wrap("\u001b3" + new String(new char[fit + fit / 2]).replace('\0', '一') + "\u001a!");
        assertEquals(3, lines.size());
        assertTrue(lines.elementAt(1).toString().startsWith("\u001b3"));
        assertEquals("\u001b3!", lines.elementAt(2));
        byte[] data = "message".getBytes();
        // XOR with one key is its own inverse, so decoding twice restores the original bytes.
        Engine.decodePacket(data, (byte)0x5a);
        Engine.decodePacket(data, (byte)0x5a);
        assertEquals("message", new String(data));
    }

    @Test
    public void finishGetuaShowsTheConnectionMessage() {
        Engine.outbox.addElement("<r>finish_getua");
        Phone.ticks(3);
        assertTrue(text((Dialog)Phone.top()).indexOf("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f") >= 0);
    }
}
