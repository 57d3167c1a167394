/*
 * Plays a game until the dragon dies, then enters a name for the high score and reads back the
 * saved Score record. It checks that game over leads to the name screen and that the name goes
 * into the table at the highlighted rank together with the score.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameOverTest {

    @Test
    public void atZeroHealthGameOverThenAHighScoreAsksForANameAndSavesTheTable() throws Exception {
        GameCanvas canvas = GameDriver.start();
        GameDriver.open(1);
        // Holding UP flies the dragon into the enemies until its health runs out; the dead flag
        // marks the end.
        GameDriver.hold(GameDriver.UP);
        GameDriver.waitFor("the dragon to die", () -> GameDriver.is("dead"), 90000);
        GameDriver.release(GameDriver.UP);
        assertTrue(canvas.gameOver);
        assertTrue(GameDriver.getInt("health") <= 0);
        int score = GameDriver.getInt("score");
        assertTrue("kills on the way", score > 0);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(GameDriver.NAME, GameDriver.screen());
        // The rank the new score took in the table, read before the name is typed.
        int rank = GameDriver.getInt("highlightedScore");
        // Key 2 twice gives A then B, and key 3 commits B and starts D; a pause commits D and sets
        // keyPadIndex back to -1.
        GameDriver.press(50);
        GameDriver.press(50);
        GameDriver.press(51);
        GameDriver.waitFor("the letters to be taken", () -> "BD".equals(canvas.nameDisplay.toString()) && GameDriver.getInt("keyPadIndex") == -1, 5000);
        // Key 4 shows G, and the left soft key finishes the name with G still shown, giving BDG.
        GameDriver.press(52);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(GameDriver.MENU, GameDriver.screen());

        DataInputStream table = GameDriver.record("Score");
        // Each row in the record is a name followed by its score, and every row above the rank
        // holds a score at least as high.
        for (int row = 0; row < rank; row++) {
            table.readUTF();
            assertTrue(table.readInt() >= score);
        }
        assertEquals("done takes the letter shown", "BDG", table.readUTF());
        assertEquals(score, table.readInt());
    }
}
