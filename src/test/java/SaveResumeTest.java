/*
 * Saves a game with the star key and reads the Settings record for the upgrade level, score and
 * level number. It then exits the MIDlet and starts it again in the same emulator. CONTINUE must
 * be offered and must bring back those three values in a game that plays on.
 */
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

public class SaveResumeTest {

    @Test
    public void starSavesAndAfterARestartContinuePlaysOnFromTheSave() throws Exception {
        GameCanvas first = GameDriver.start();
        GameDriver.open(1);
        GameDriver.waitFor("a kill", () -> GameDriver.getInt("score") > 0, 30000);
        // The star key writes the Settings record.
        GameDriver.press(GameDriver.STAR);
        DataInputStream saved = GameDriver.record("Settings");
        assertNotNull(saved);
        // The upgrade level is the fourth int and the score is the eighth; after two more ints and
        // a byte comes the level number.
        saved.skipBytes(3 * 4);
        int upgradeLevel = saved.readInt();
        saved.skipBytes(3 * 4);
        int score = saved.readInt();
        saved.skipBytes(2 * 4 + 1);
        int level = saved.readInt();

        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Entry 5 exits the MIDlet; the test waits until its context is gone before starting it
        // again.
        GameDriver.open(5);
        GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(first.midlet) == null, 5000);

        GameCanvas canvas = GameDriver.restart();
        assertNotSame(first, canvas);
        // With a save present, UP from entry 1 wraps to CONTINUE at 7.
        GameDriver.press(GameDriver.UP);
        assertEquals("the menu offers CONTINUE", 7, canvas.menuIndex);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(GameDriver.GAME, GameDriver.screen());
        assertEquals(score, GameDriver.getInt("score"));
        assertEquals(level, GameDriver.getInt("levelNumber"));
        assertEquals(upgradeLevel, GameDriver.getInt("upgradeLevel"));
        final int tiles = GameDriver.getInt("tileIndex");
        GameDriver.waitFor("the game to play on", () -> GameDriver.getInt("tileIndex") > tiles, 5000);
    }
}
