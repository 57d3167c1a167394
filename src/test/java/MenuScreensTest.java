/*
 * Opens the help and about screens from the main menu and checks how each one pages and returns.
 * The two tests share one emulator, and each ends back on the menu so that the next can open its
 * entry.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuScreensTest {

    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    @Test
    public void helpHasTwoPagesTurnedByDownAndUpAndRightSoftKeyGoesBack() {
        // Help starts on page 0, DOWN turns to page 1, and UP turns back.
        GameDriver.open(3);
        assertEquals(GameDriver.HELP, GameDriver.screen());
        assertEquals(0, GameDriver.getInt("helpPage"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.getInt("helpPage"));
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameDriver.getInt("helpPage"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(GameDriver.MENU, GameDriver.screen());
    }

    @Test
    public void aboutShowsTheCreditsAndRightSoftKeyGoesBack() {
        GameDriver.open(4);
        assertEquals(GameDriver.ABOUT, GameDriver.screen());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(GameDriver.MENU, GameDriver.screen());
    }
}
