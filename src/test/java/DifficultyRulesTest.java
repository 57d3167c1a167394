/*
 * Checks on the options screen that Easy, Normal and Hard give a new game 128, 64 and 32 health.
 * It also checks that during a paused game the screen offers only SOUND and leaves the paused
 * game's health as it was.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DifficultyRulesTest {

    /**
     * Steps the options frame down until it rests on entry option, then takes that entry with the
     * left soft key; it relies on DOWN reaching option from wherever the frame starts.
     */
    private static void choose(int option) {
        while (GameCanvas.instance.optionIndex != option) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.LEFT_SOFT);
    }

    private static void startsWith(final int health) {
        GameDriver.waitFor("a new game's health " + health, () -> GameDriver.getInt("startHealth") == health, 2000);
    }

    @Test
    public void easyNormalHardStartWith128And64And32AndAPausedGameKeepsItsOwn() {
        GameDriver.start();
        GameDriver.open(2);
        choose(2);
        startsWith(64);
        choose(3);
        startsWith(32);
        choose(1);
        startsWith(128);
        // The right soft key goes back to the menu, and entry 1 starts a game at the Easy value
        // chosen last.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.open(1);
        assertEquals(128, GameDriver.getInt("health"));

        // The right soft key pauses the running game to the menu, so the options screen opened
        // next belongs to a paused game.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.open(2);
        assertEquals("a paused game offers SOUND only", 4, GameCanvas.instance.optionIndex);
        // UP cannot move the frame off SOUND while a game is paused, and the starting health stays
        // at 128.
        GameDriver.press(GameDriver.UP);
        assertEquals(4, GameCanvas.instance.optionIndex);
        startsWith(128);
    }
}
