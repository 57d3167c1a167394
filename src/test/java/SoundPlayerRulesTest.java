/*
 * Checks how SoundPlayer instances share playback. Starting one stops the sound that is playing
 * unless that one has a higher priority, a sound without a player is skipped, a stopped sound
 * gives up its place, and stopCurrent stops whatever plays. The intro music from the canvas's
 * sounds array is played against three players built on the event thread, and each player's state
 * is read as STARTED or PREFETCHED.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SoundPlayerRulesTest {

    @Test
    public void aNewSoundStopsThePlayingOneUnlessThatOneHasAHigherPriority() {
        GameDriver.start();
        final SoundPlayer intro = GameCanvas.instance.sounds[4];
        // The second constructor argument sets priority, and the one-argument form ranks below
        // high and alongside the intro music; the .amr resource ends up with no player.
        final SoundPlayer[] sounds = (SoundPlayer[]) GameDriver.onEventThread(() -> new SoundPlayer[] {
            new SoundPlayer("/BONUS POLY.mid", 1), new SoundPlayer("/SMERT DRAG POLY.mid"), new SoundPlayer("/fire.amr", 5)});
        SoundPlayer high = sounds[0], low = sounds[1], noPlayer = sounds[2];
        assertEquals(Player.STARTED, GameDriver.soundState(intro));

        GameDriver.onEventThread(() -> { high.play(); return null; });
        // The intro music drops back to PREFETCHED when stopped.
        assertEquals("a higher priority stops the music", Player.PREFETCHED, GameDriver.soundState(intro));
        assertEquals(Player.STARTED, GameDriver.soundState(high));
        GameDriver.onEventThread(() -> { low.play(); return null; });
        assertEquals("a lower priority waits", Player.PREFETCHED, GameDriver.soundState(low));
        assertEquals(Player.STARTED, GameDriver.soundState(high));
        GameDriver.onEventThread(() -> { noPlayer.play(); return null; });
        assertEquals("a sound without a player is skipped", Player.STARTED, GameDriver.soundState(high));

        // With high stopped, nothing of higher priority is playing, so low starts.
        GameDriver.onEventThread(() -> { high.stop(); low.play(); return null; });
        assertEquals("a stopped sound no longer holds its place", Player.STARTED, GameDriver.soundState(low));
        GameDriver.onEventThread(() -> { intro.play(); return null; });
        assertEquals("the same priority takes over", Player.PREFETCHED, GameDriver.soundState(low));
        assertEquals(Player.STARTED, GameDriver.soundState(intro));
        // stopCurrent is static and stops the sound that started last, here the intro.
        GameDriver.onEventThread(() -> { SoundPlayer.stopCurrent(); return null; });
        assertEquals(Player.PREFETCHED, GameDriver.soundState(intro));
    }
}
