/*
 * Checks that the main menu frame moves with UP and DOWN or with keys 2 and 8, wrapping at the
 * ends, and that SELECT or key 5 opens the framed entry.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainMenuTest {

    @Test
    public void upAndDownMoveTheFrameRoundTheEntriesAndSelectOrFiveOpens() {
        GameCanvas canvas = GameDriver.start();
        GameDriver.press(GameDriver.UP);
        // Without a saved game, UP from entry 1 wraps to entry 6.
        assertEquals("wraps to SCORE, no CONTINUE without a saved game", 6, canvas.menuIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, canvas.menuIndex);
        // Key 8 moves down like DOWN, and key 2 moves up.
        GameDriver.press(56);
        GameDriver.press(56);
        assertEquals(3, canvas.menuIndex);
        GameDriver.press(50);
        assertEquals(2, canvas.menuIndex);

        // Key 5 opens entry 2, the options screen.
        GameDriver.press(53);
        assertEquals(GameDriver.OPTIONS, GameDriver.screen());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(GameDriver.MENU, GameDriver.screen());
        // DOWN moves from entry 2 to entry 3, which SELECT opens as help.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(GameDriver.HELP, GameDriver.screen());
    }
}
