/*
 * Exercises the input forms, the emoji keypad and the pages with fields against a RelayServer that
 * startWithRelay opens on a free port. The @Before step points the borough setting at that relay,
 * so connect reaches it. Each test injects server messages through Engine.outbox and proves what
 * the client sent by waiting for the relay's printed "command:" lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The input forms (NumpadInputCanvas) and the pages with fields (ReaderScreen), against the stand-in relay. */
public class InputTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startWithRelay();
    }

    @Before
    public void titleMenu() {
        Phone.titleMenu();
    }

    private static Form form(String message) {
        Engine.outbox.addElement(message);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        return (Form)Phone.current();
    }

    private static void page() {
        // (t:n) gives a numeric box and (n:4) a maximum size of 4, as the page test checks. Char
        // 26 ends the Name line, so each field sits on its own line.
        Engine.outbox.addElement("<form(x:reg)>Name [(t:s)(w:80)(n:8)Bob]\u001aAge [(t:n)(w:40)(n:4)]");
        Phone.waitFor(() -> Phone.top() instanceof ReaderScreen);
    }

    /**
     * Goes down to the second title item, activates its first item, and fills the account form's
     * two fields, account then password.
     */
    private static void logIn(String account, String password) throws Exception {
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-5); // the connection menu's first item, then the account form
        Phone.waitFor(() -> Phone.current() instanceof Form);
        Form form = (Form)Phone.current();
        ((TextField)form.get(0)).setString(account);
        ((TextField)form.get(1)).setString(password);
        Phone.command("确定");
    }

    @Test
    public void accountFormLogsInWithBothFieldsAndReturnsWithoutThePassword() throws Exception {
        // With an empty password the client stays on Engine.screen in mode 0 and the relay prints
        // nothing, so no connection was made.
        logIn("alice", "");
        assertSame(Engine.screen, Phone.current());
        assertEquals(0, MainMenu.mode);
        assertTrue(Phone.printed.size() == 0);
        // titleMenu resets the screens and the relay output before the second attempt, which must
        // reach the relay.
        titleMenu();
        logIn("alice", "secret");
        Phone.relayPrints("client connected");
    }

    @Test
    public void numberInputRefusesAMinusAndSendsDigitsWithItsCommand() throws Exception {
        Phone.connect();
        // The x: value is a prefix: the entered digits follow it in the command sent, as in "say
        // 12".
        Form first = form("<input1(x:say )(num)>Amount");
        ((TextField)first.get(0)).setString("-5");
        Phone.command("确定");
        // A minus is refused by showing a fresh form instead of sending anything.
        assertTrue(Phone.current() instanceof Form);
        assertNotSame(first, Phone.current());
        ((TextField)((Form)Phone.current()).get(0)).setString("12");
        Phone.command("确定");
        Phone.relayPrints("command: say 12");
        Form pay = form("<input2(x:pay )(num-1)>To\u001eAmount");
        ((TextField)pay.get(0)).setString("bob");
        ((TextField)pay.get(1)).setString("12");
        Phone.command("确定");
        Phone.relayPrints("command: pay bob\u001e12");
    }

    @Test
    public void emojiKeypadAddsTheChosenNameInBracesAndUnknownNamesAreSentAsTheFirst() throws Exception {
        Phone.connect();
        Form input = form("<input(@)>Say");
        Phone.command("表情");
        assertTrue(Phone.current() instanceof NumpadInputCanvas);
        // Key '2' picks the second emoji. The form comes back with that name in braces.
        Phone.display().keyPressed('2');
        Phone.waitFor(() -> Phone.current() == input);
        TextField field = (TextField)input.get(0);
        assertEquals("{:-)}", field.getString());
        // The unknown name {nope} goes out as the first emoji, :-D, and the lone trailing brace is
        // dropped from what is sent.
        field.setString(field.getString() + "{nope}{");
        Phone.command("确定");
        Phone.relayPrints("command: {:-)}{:-D}");

        // (box) asks for a TextBox instead of a Form.
        Engine.outbox.addElement("<input(@)(box)>Say");
        Phone.waitFor(() -> Phone.current() instanceof TextBox);
        TextBox box = (TextBox)Phone.current();
        Phone.command("表情");
        Phone.display().keyPressed('2');
        Phone.waitFor(() -> Phone.current() == box);
        Phone.command("表情");
        NumpadInputCanvas keypad = (NumpadInputCanvas)Phone.current();
        // The keypad is a 100 by 100 box centred on the canvas, with its rows below a 4-pixel
        // margin and a line gap. Its three rows share what remains after 8 more pixels. For
        // example, lineGap 20 gives rows of 24 pixels, so the tap lands 60 pixels below rowsTop,
        // in the third row, at the box's right edge.
        int rowsTop = (keypad.getHeight() - 100) / 2 + 4 + Engine.lineGap;
        int rowHeight = (100 - Engine.lineGap - 8) / 3;
        Phone.tap((keypad.getWidth() - 100) / 2 + 99, rowsTop + rowHeight * 5 / 2); // the last cell's right edge
        assertEquals("{:-)}{:-|}", box.getString());
    }

    @Test
    public void pageFieldsAreChosenEditedAndSent() throws Exception {
        Phone.connect();
        page();
        // Down moves from the Name field to the Age field, and -5 opens it for editing.
        Phone.key(-2);
        Phone.key(-5);
        TextBox age = (TextBox)Phone.current();
        assertEquals(4, age.getMaxSize());
        assertEquals(TextField.NUMERIC, age.getConstraints());
        age.setString("12");
        Phone.command("确定");
        assertSame(Engine.screen, Phone.current());

        Phone.key(-1);
        Phone.key(-5);
        // On a page the keypad is shown inside Engine.screen rather than as a canvas of its own,
        // and key '1' picks the first emoji.
        Phone.command("表情");
        assertSame(Engine.screen, Phone.current());
        Phone.key('1');
        TextBox name = (TextBox)Phone.current();
        assertEquals("Bob{:-D}", name.getString());
        Phone.command("确定");

        Phone.key(-6);
        Phone.relayPrints("command: regBob{:-D}\u001e12\u001e");
        assertNull(Phone.top());
        page();
        Phone.key(-7);
        Phone.relayPrints("command: regcancel");
        assertNull(Phone.top());

        // The number of text lines times lineGap passes 600 pixels, so the End field lies below
        // the visible area.
        Engine.outbox.addElement("<form>Top [(n:4)]" + new String(new char[600 / Engine.lineGap + 1]).replace("\0", "line\u001a") + "End [(n:4)]");
        Phone.waitFor(() -> Phone.top() instanceof ReaderScreen);
        Object longPage = Phone.top();
        // needsScroll is private, so it is read through reflection. It stays true until the scroll
        // reaches the chosen field, and the loop allows up to 100 ticks.
        Field needsScroll = ReaderScreen.class.getDeclaredField("needsScroll");
        needsScroll.setAccessible(true);
        Phone.key(-2); // down to the field below the text area: the page scrolls to it
        for (int i = 0; i < 100 && needsScroll.getBoolean(longPage); ++i) {
            Phone.ticks(1);
        }
        assertFalse(needsScroll.getBoolean(longPage));
        Phone.key(-7);
        // A page without an x: prefix sends only "cancel".
        Phone.relayPrints("command: cancel");
        Engine.outbox.addElement("back");
        Phone.ticks(3);
        Phone.key(-5); // the title menu's first item: the connection menu
        assertTrue(Phone.top() instanceof Menu);
    }
}
