/*
 * Checks the options screen: the left soft key or SELECT sets the difficulty and turns sound on or
 * off, and the right soft key goes back and saves the sound setting. A game started afterwards
 * uses the difficulty chosen.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OptionsTest {

    @Test
    public void changeOrSelectSetsDifficultyAndSoundAndBackSavesTheSound() throws Exception {
        GameCanvas canvas = GameDriver.start();
        GameDriver.open(2);
        assertEquals(GameDriver.OPTIONS, GameDriver.screen());
        // DOWN from entry 1 moves to entry 2, which the left soft key sets as difficulty 2; DOWN
        // and SELECT then set 3.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, GameDriver.getInt("difficulty"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, GameDriver.getInt("difficulty"));

        GameDriver.press(GameDriver.DOWN);
        assertEquals(4, canvas.optionIndex);
        // Each SELECT or left soft key on entry 4 turns sound the other way: off, on, then off
        // again.
        GameDriver.press(GameDriver.SELECT);
        assertFalse(GameDriver.is("soundEnabled"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.is("soundEnabled"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(GameDriver.MENU, GameDriver.screen());
        // The Sound record starts with a boolean for the sound setting.
        assertFalse("the Sound store says OFF", GameDriver.record("Sound").readBoolean());

        GameDriver.open(1);
        assertEquals("HARD starts with 32 health", 32, GameDriver.getInt("health"));
    }
}
