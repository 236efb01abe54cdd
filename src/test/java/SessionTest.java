/*
 * Runs the game-server session against a RelayServer, whose send frames and XOR-codes each
 * message. The client reads messages on its own, so the tests wait on MainMenu.mode: 80 while the
 * character screen is up, 60 on the create screen and 0 once the client leaves them. One test uses
 * a raw ServerSocket instead, to split a frame and to drop the connection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game server session against the stand-in relay: the character and create screens. */
public class SessionTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startWithRelay();
    }

    @Before
    public void titleMenu() {
        Phone.titleMenu();
    }

    private static void relaySends(String message, int mode) throws Exception {
        Phone.relay.send(message);
        Phone.waitFor(() -> MainMenu.mode == mode);
    }

    @Test
    public void aMessageInOpensAMenuWhoseCommandGoesOut() throws Exception {
        Phone.connect();
        // The x: prefix is joined to the chosen item's token, so picking the second item sends "go
        // south".
        Phone.relay.send("<menu(x:go )>Where to?|[north]North|[south]South");
        Phone.waitFor(() -> Phone.top() instanceof Menu);
        Phone.key(-2);
        Phone.key(-5);
        Phone.relayPrints("command: go south");
    }

    @Test
    public void characterScreenMovesBetweenCharactersAndSendsTheChosenOnesMenuCommand() throws Exception {
        Phone.connect();
        // Each charset entry is "[id]figure:name" after a bar. Options keeps each entry's text
        // after its bracket and ends with an empty string, which is the free slot.
        relaySends("<r>charset[01]54:Alice|[02]53A:Bob", 80);
        Field options = MainMenu.class.getDeclaredField("options");
        options.setAccessible(true);
        assertArrayEquals(new String[] { "01]54:Alice", "02]53A:Bob", "" }, (String[])options.get(Engine.screen.base));
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-3); // right, right, left: the second character
        // The first -5 opens the chosen character's menu; the second chooses that menu's only
        // item, whose command names the character.
        Phone.key(-5);
        Phone.key(-5); // its menu's one item
        Phone.relayPrints("command: sel  22");
        Phone.tap(180, 100);
        Phone.tap(60, 100); // taps choose the first character
        Phone.key(-5);
        Phone.key(-5);
        Phone.relayPrints("command: sel  11");
        // The right soft key leaves the character screen, and mode returns to 0.
        Phone.key(-7);
        assertEquals(0, MainMenu.mode);
    }

    @Test
    public void emptySlotCreatesAFigureWithTheNameTheServerAsksFor() throws Exception {
        Phone.connect();
        relaySends("<r>charset[01]54:Alice", 80);
        // With one character, one step right reaches the free slot, and activating it opens the
        // create screen (mode 60).
        Phone.key(-4);
        Phone.key(-5); // the empty slot: the create screen
        assertEquals(60, MainMenu.mode);
        Phone.tap(160, 100); // the second figure
        Phone.key(-5);
        // Confirming a figure first sends an empty command. Only the server's <name reply makes
        // the client send the figure and the name, with 53 for the second figure.
        Phone.relayPrints("command: ");
        Phone.relay.send("<nameBob");
        Phone.relayPrints("command: <create>53:Bob");
        relaySends("back", 0);
        // <r>create reopens the create screen, from which -7 goes back to the character screen.
        relaySends("<r>create", 60);
        Phone.key(-7); // back to the character screen
        assertEquals(80, MainMenu.mode);
    }

    @Test
    public void aHeaderInPiecesIsReadAndAServerThatIsNotThereOrLeavesIsShown() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Engine.writeSetting("borough", "socket://127.0.0.1:" + server.getLocalPort());
        Phone.key(-5);
        Phone.key(-5);
        Socket client = server.accept();
        OutputStream out = client.getOutputStream();
        byte[] data = "hi".getBytes("UTF-8");
        // A frame is four bytes, then the length XOR 0xA5A5 low byte first, then the data XORed
        // with that low byte. For example, "hi" has length 2, giving 0xA5A7, so its bytes are A7
        // then A5, and the key is A7.
        int length = data.length ^ 0xA5A5;
        Engine.decodePacket(data, (byte)length);
        // Three header bytes, a pause, then the rest: the client must keep reading until all six
        // header bytes have come.
        out.write(new byte[] { 0, 0, 0 });
        out.flush();
        Thread.sleep(200);
        out.write(new byte[] { 0, (byte)length, (byte)(length >> 8) });
        out.write(data);
        out.flush();
        Phone.waitFor(() -> Phone.top() instanceof Dialog);
        assertTrue(((Dialog)Phone.top()).lines.elementAt(0).toString().contains("hi"));
        Engine.hub.queue.removeAllElements();
        // Closing the socket from the server side makes the client show a dialog about the lost
        // connection.
        client.close();
        Phone.waitFor(() -> Phone.top() instanceof Dialog);
        assertTrue(((Dialog)Phone.top()).lines.elementAt(0).toString().contains("连接中断"));
        Engine.hub.queue.removeAllElements();
        // With the port closed, the next start fails to connect and says so in a dialog.
        server.close();
        Phone.key(-5);
        Phone.key(-5);
        Phone.waitFor(() -> Phone.top() instanceof Dialog);
        assertTrue(((Dialog)Phone.top()).lines.elementAt(0).toString().contains("连接失败"));
    }
}
