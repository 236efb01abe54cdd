import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The quit screen's left soft key asks the platform to open the address and ends the MIDlet. */
public class QuitTest {
    @Test
    public void leftSoftKeyEndsTheProgram() {
        Phone.start();
        Phone.key(-1);
        Phone.key(-5);
        assertTrue(Phone.top() instanceof QuitScreen);
        Phone.display().keyPressed(-6);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Engine.midlet);
        assertTrue(Engine.exitRequested);
        assertNotSame(Engine.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
