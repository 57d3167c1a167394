/*
 * Checks the high score table and the multi-tap name entry on one emulator started once for the
 * class. insertScore is called directly to check each rank it gives. The name screen is opened by
 * setting the screen state, then filled in with keypad presses.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class HighScoreRulesTest {

    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    /**
     * Clears highlightedScore to -1 first, so the value read back is the rank insertScore gave, or
     * -1 when the score found no place.
     */
    private static int insert(int score) {
        GameDriver.set("score", Integer.valueOf(score));
        GameDriver.set("highlightedScore", Integer.valueOf(-1));
        GameDriver.call("insertScore");
        return GameDriver.getInt("highlightedScore");
    }

    @Test
    public void aScoreTakesTheFirstRankItBeatsAndShiftsTheRestDownOrHasNoPlace() {
        // These are the canvas's own arrays, so the checks below see every change insertScore
        // makes in place.
        String[] names = (String[]) GameDriver.get("playerNames");
        int[] scores = (int[]) GameDriver.get("highScores");
        String[] before = (String[]) names.clone();
        assertArrayEquals(new int[] {100, 100, 100, 100, 0, 0, 0, 0}, scores);

        // 100 only ties the four 100s, so it goes to index 4; entries 4 to 6 move down one and the
        // last entry drops out.
        assertEquals("a tie does not beat an entry", 4, insert(100));
        assertArrayEquals(new int[] {100, 100, 100, 100, 100, 0, 0, 0}, scores);
        assertEquals(before[4], names[5]);
        assertEquals(before[6], names[7]);

        // 500 beats every entry and takes rank 0, and the old first name moves to index 1.
        assertEquals(0, insert(500));
        assertArrayEquals(new int[] {500, 100, 100, 100, 100, 100, 0, 0}, scores);
        assertEquals(before[0], names[1]);

        // 0 only ties the zeros at the bottom, so it gets no rank and the table stays the same.
        assertEquals(-1, insert(0));
        assertArrayEquals(new int[] {500, 100, 100, 100, 100, 100, 0, 0}, scores);
    }

    private static void shows(String message, final String name) {
        GameDriver.waitFor(message + ": " + name, () -> name.equals(GameCanvas.instance.nameDisplay.toString()), 2000);
    }

    @Test
    public void multiTapCyclesAKeysLettersAndCommitsOnAnotherKeyOrAPause() {
        // The name screen as a high score at the dragon's death opens it (the game over job plays there).
        GameDriver.set("highlightedScore", Integer.valueOf(0));
        GameDriver.set("screenState", Byte.valueOf((byte) GameDriver.NAME));
        // Key 4 cycles G, H, I, and a fourth press goes round to G again.
        GameDriver.press(52);
        shows("the name", "G");
        GameDriver.press(52);
        GameDriver.press(52);
        shows("the name", "I");
        GameDriver.press(52);
        shows("three letters, then round again", "G");
        GameDriver.press(53);
        shows("another key takes the letter", "GJ");
        GameDriver.waitFor("a pause to take the letter", () -> GameDriver.getInt("keyPadIndex") == -1, 3000);
        // Keys 1 and 0 add no letter.
        GameDriver.press(49);
        GameDriver.press(48);
        shows("1 and 0 have no letters", "GJ");
        // CLEAR removes the last letter, leaving G.
        GameDriver.press(GameDriver.CLEAR);
        shows("the name", "G");
        // Each key from 2 to 9 commits the letter before it. With G already there, only A, D, G,
        // J, M, P and T fit within the eight letters.
        for (int key = 50; key <= 57; key++) {
            GameDriver.press(key);
        }
        GameDriver.waitFor("a pause to take the letter", () -> GameDriver.getInt("keyPadIndex") == -1, 3000);
        shows("eight letters at most", "GADGJMPT");
        // SELECT stores the name at rank 0 and goes back to the menu.
        GameDriver.press(GameDriver.SELECT);
        assertEquals(GameDriver.MENU, GameDriver.screen());
        assertEquals("GADGJMPT", ((String[]) GameDriver.get("playerNames"))[0]);
    }
}
