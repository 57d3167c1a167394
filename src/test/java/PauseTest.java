/*
 * Checks that the right soft key, or hiding the canvas behind another screen, pauses the game to
 * the menu with CONTINUE framed. The map stops while paused, and SELECT resumes the same game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PauseTest {

    /**
     * Runs the given pause, checks that tileIndex stays the same for 200 ms, then resumes with
     * SELECT and waits for the map to scroll past that tile.
     */
    private static void pauseAndContinue(Runnable pause) {
        pause.run();
        assertEquals(GameDriver.MENU, GameDriver.screen());
        assertEquals("CONTINUE is chosen", 7, GameCanvas.instance.menuIndex);
        final int tiles = GameDriver.getInt("tileIndex");
        GameDriver.sleep(200);
        assertEquals("the game waits", tiles, GameDriver.getInt("tileIndex"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(GameDriver.GAME, GameDriver.screen());
        GameDriver.waitFor("the same map to scroll on", () -> GameDriver.getInt("tileIndex") > tiles, 5000);
    }

    @Test
    public void rightSoftKeyOrHidingTheCanvasPausesToTheMenuAndContinueResumes() {
        final GameCanvas canvas = GameDriver.start();
        GameDriver.open(1);
        pauseAndContinue(() -> GameDriver.press(GameDriver.RIGHT_SOFT));
        final Display display = Display.getDisplay(MainMidlet.instance);
        pauseAndContinue(() -> {
            // Showing a Form hides the canvas, which pauses the game to the menu; setting the
            // canvas back shows it again with the menu still up.
            display.setCurrent(new Form("Incoming call"));
            GameDriver.waitFor("the canvas hidden", () -> GameDriver.screen() == GameDriver.MENU, 5000);
            display.setCurrent(canvas);
            GameDriver.waitFor("the canvas back", () -> canvas.isShown(), 5000);
        });
    }
}
