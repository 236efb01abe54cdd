import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title menu and the quit screen, through AppMain as the emulator starts it. */
public class TitleMenuTest {
    private static final int HELP_ROW = 180 + 2 * 27 + 5;
    private static final int NETWORK_ROW = 180 + 3 * 27 + 5;

    @Test
    public void keysWrapTapsSelectThenActivateAndHoldingActivates() {
        Phone.start();
        Phone.key(-1); // up from the first item wraps to the fifth, quit
        Phone.key(-5);
        assertTrue(Phone.top() instanceof QuitScreen);
        Engine.hub.queue.removeAllElements();
        Phone.key(-2); // down from the fifth wraps to the first, start
        Phone.key(-5);
        assertTrue(Phone.top() instanceof Menu);
        Engine.hub.queue.removeAllElements();

        Phone.tap(20, HELP_ROW);
        assertNull(Phone.top());
        Phone.tap(20, HELP_ROW);
        assertTrue(Phone.top() instanceof Dialog);
        Engine.hub.queue.removeAllElements();

        Phone.display().pointerPressed(20, NETWORK_ROW);
        Phone.ticks(12);
        assertTrue(Phone.top() instanceof Menu);
        assertEquals(5, ((Menu)Phone.top()).items.length / 2);
    }
}
