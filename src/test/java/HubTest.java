import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        Engine.hub.queue.removeAllElements();
        AppMain.show(Engine.screen);
        Engine.outbox.addElement("back"); // the first item again
        Phone.ticks(3);
    }

    private static String text(Dialog dialog) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < dialog.lines.size(); ++i) {
            sb.append(dialog.lines.elementAt(i));
        }
        return sb.toString();
    }

    @Test
    public void firstStartShowsTheConnectionMenuThenTheAccountForm() {
        Phone.key(-2);
        Phone.key(-5);
        Menu menu = (Menu)Phone.top();
        assertEquals(0, menu.selected);
        assertEquals(5, menu.items.length / 2);
        Phone.key(-5);
        assertNull(Phone.top());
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
        assertTrue(text((Dialog)Phone.top()).indexOf("确定键") > 0);
        Phone.key(-7);
        assertNull(Phone.top());
    }

    @Test
    public void finishGetuaShowsTheConnectionMessage() {
        Engine.outbox.addElement("<r>finish_getua");
        Phone.ticks(3);
        assertTrue(text((Dialog)Phone.top()).indexOf("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f") >= 0);
    }
}
