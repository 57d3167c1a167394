/*
 * Opens main menu entry 5 and waits until the emulator no longer has a context for the MIDlet, and
 * checks it is no longer current.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() {
        GameDriver.start();
        final MainMidlet midlet = MainMidlet.instance;
        GameDriver.open(5);
        GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
