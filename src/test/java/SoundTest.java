/*
 * Follows the menu music and a game sound through play. The intro plays in the menu and stops when
 * the game opens, and the dragon's death sound starts while UP is held. Turning sound off in
 * Options then stops it. Sounds are named by their index in the canvas's sound list.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SoundTest {

    private static final int DRAGON_DEATH = 3, INTRO = 4;

    @Test
    public void musicAndEffectsPlayWhileSoundIsOnAndStopOnLeavingOrSoundOff() {
        GameDriver.start();
        assertEquals(Player.STARTED, GameDriver.soundState(INTRO));
        GameDriver.open(1);
        assertEquals("the game stops the menu's music", Player.PREFETCHED, GameDriver.soundState(INTRO));

        GameDriver.hold(GameDriver.UP);
        // UP is held until the death sound starts, allowing up to 90 seconds.
        GameDriver.waitFor("the dragon's death", () -> GameDriver.soundState(DRAGON_DEATH) == Player.STARTED, 90000);
        GameDriver.release(GameDriver.UP);
        GameDriver.waitFor("Game Over", () -> GameDriver.is("dead"), 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // A name screen appears only sometimes after Game Over, and its left soft key leaves it.
        if (GameDriver.screen() == GameDriver.NAME) {
            GameDriver.press(GameDriver.LEFT_SOFT);
        }
        GameDriver.open(2);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("sound OFF to stop what plays", () -> GameDriver.soundState(DRAGON_DEATH) == Player.PREFETCHED, 2000);
    }
}
