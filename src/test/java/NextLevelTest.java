/*
 * Flies a first level to the end of its map and checks the level's end: the dragon flies off, an
 * End Level 1 banner shows, and the Settings record saves level 1. Then the next map is built and
 * scrolls with the game still running.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class NextLevelTest {


    @Test
    public void atTheMapsEndTheDragonFliesOffAndTheNextLevelIsBuiltAndSaved() throws Exception {
        GameDriver.start();
        GameDriver.open(1);
        // Dodging every enemy for a whole map takes a player's eyes: the test gives the dragon the health to last it.
        GameDriver.set("health", Integer.valueOf(100000));
        GameDriver.hold(GameDriver.UP);
        // mapLoaded turns true when the last part of the map has been reached.
        GameDriver.waitFor("the end of the map", () -> GameDriver.is("mapLoaded"), 60000);
        GameDriver.release(GameDriver.UP);
        GameDriver.waitFor("the last enemy gone and the dragon flying off", () -> GameDriver.is("levelEnding"), 60000);
        GameDriver.waitFor("End Level 1", () -> GameDriver.is("showingBanner") && GameDriver.getInt("levelNumber") == 1, 10000);
        DataInputStream saved = GameDriver.record("Settings");
        // In the Settings record, the level number follows ten ints and one byte.
        saved.skipBytes(10 * 4 + 1);
        assertEquals("progress saved at the level's end", 1, saved.readInt());

        // The banner goes away and mapLoaded is reset once the next level's map is in place.
        GameDriver.waitFor("Next Level 2 and its map", () -> !GameDriver.is("showingBanner") && !GameDriver.is("mapLoaded"), 20000);
        assertFalse("the worker built the map", GameDriver.is("levelLoading"));
        final int tiles = GameDriver.getInt("tileIndex");
        GameDriver.waitFor("level 2 to scroll", () -> GameDriver.getInt("tileIndex") > tiles, 5000);
        assertEquals(GameDriver.GAME, GameDriver.screen());
    }
}
