/*
 * Starts the MIDlet in the headless emulator and follows its opening. First a logo shows with the
 * intro music loaded but not started, then the second logo with the music playing, then the main
 * menu with entry index 1 selected.
 */
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

public class StartTest {

    @Test
    public void firstLogoThenSecondWithIntroMusicThenMainMenu() {
        Headless.main(new String[] {"--usesystemclassloader", "MainMidlet"});
        GameDriver.waitFor("the canvas", () -> GameCanvas.instance != null, 10000);
        assertEquals(GameDriver.SPLASH, GameDriver.screen());
        assertNotNull(GameDriver.get("logo"));
        assertSame(GameDriver.get("logo"), GameDriver.get("currentSplash"));
        assertEquals(Player.PREFETCHED, GameDriver.soundState(4));

        // splashState 2 marks the second logo, and each wait allows up to ten seconds.
        GameDriver.waitFor("the second logo", () -> GameDriver.getInt("splashState") == 2, 10000);
        assertSame(GameDriver.get("probaLogo"), GameDriver.get("currentSplash"));
        assertEquals(Player.STARTED, GameDriver.soundState(4));

        GameDriver.waitFor("the main menu", () -> GameDriver.screen() == GameDriver.MENU, 10000);
        assertEquals(1, GameCanvas.instance.menuIndex);
    }
}
