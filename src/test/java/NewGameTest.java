/*
 * Plays a new game on Easy to check its main parts: health 128 and a scrolling map, the dragon
 * flying left and up, and the fire breath turning on and off while draining fire energy. It then
 * checks that a magic shot costs 30, that key 7 lands the dragon, and that enemies come, shoot and
 * score in steps of 5. A placed villager shot hurts the dragon.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NewGameTest {

    /**
     * True when any slot holds a value other than -100, the empty marker.
     */
    private static boolean any(short[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != -100) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startFliesTheDragonUpAScrollingMapAgainstEnemiesThatScore() {
        GameCanvas canvas = GameDriver.start();
        GameDriver.open(1);
        assertEquals(GameDriver.GAME, GameDriver.screen());
        assertEquals(128, GameDriver.getInt("health"));
        final int firstTiles = GameDriver.getInt("tileIndex");
        // tileIndex grows as the map scrolls.
        GameDriver.waitFor("the map to scroll", () -> GameDriver.getInt("tileIndex") > firstTiles, 5000);

        int x = GameDriver.getInt("dragonX");
        // Key 4 flies the dragon left and key 2 flies it up, for as long as the key is held.
        GameDriver.hold(52);
        GameDriver.waitFor("the dragon to fly left", () -> GameDriver.getInt("dragonX") < x, 3000);
        GameDriver.release(52);
        int y = GameDriver.getInt("dragonY");
        GameDriver.hold(50);
        GameDriver.waitFor("the dragon to fly up", () -> GameDriver.getInt("dragonY") < y, 3000);
        GameDriver.release(50);

        int fire = GameDriver.getInt("fireBar");
        // Key 5 turns the breath on and a second press turns it off.
        GameDriver.press(53);
        assertTrue(GameDriver.is("fireActive"));
        GameDriver.waitFor("the breath to drain fire energy", () -> GameDriver.getInt("fireBar") < fire - 5, 3000);
        GameDriver.press(53);
        assertFalse(GameDriver.is("fireActive"));

        GameDriver.waitFor("magic to fill up", () -> GameDriver.getInt("magicBar") >= 30, 5000);
        int magic = GameDriver.getInt("magicBar");
        GameDriver.press(49);
        // The bar drops by more than 25, not the full 30, because magic can refill between the
        // read and the shot.
        assertTrue("the shot took 30 magic", GameDriver.getInt("magicBar") < magic - 25);
        assertTrue("a magic shot flies", any((short[]) GameDriver.get("shotX")));

        // Key 7 switches control mode to 2, the landed dragon.
        GameDriver.press(55);
        assertEquals(2, ((Number) GameDriver.get("controlMode")).intValue());

        GameDriver.waitFor("enemies and villagers", () -> any((short[]) GameDriver.get("enemyX")) && any((short[]) GameDriver.get("villagerX")), 10000);
        GameDriver.waitFor("an enemy to shoot", () -> any((short[]) GameDriver.get("enemyShotX")), 20000);
        GameDriver.waitFor("a kill", () -> GameDriver.getInt("score") > 0, 30000);
        assertEquals(0, GameDriver.getInt("score") % 5);

        // With ten shots in flight a villager's shot takes slot 10: set there over the landed dragon, as waiting for it takes long.
        int health = GameDriver.getInt("health");
        // The shot is placed 40 above the dragon, 27 to the right of its x, and is given type 3
        // with no sideways motion.
        GameDriver.onEventThread(() -> {
            ((short[]) GameDriver.get("enemyShotType"))[10] = 3;
            ((short[]) GameDriver.get("enemyShotDx"))[10] = 0;
            ((short[]) GameDriver.get("enemyShotY"))[10] = (short) (GameDriver.getInt("dragonY") - 40);
            ((short[]) GameDriver.get("enemyShotX"))[10] = (short) (GameDriver.getInt("dragonX") + 27);
            return null;
        });
        // The shot's slot goes back to -100 once it has gone, and the drop in health shows it hit.
        GameDriver.waitFor("the villager's shot to be gone", () -> ((short[]) GameDriver.get("enemyShotX"))[10] == -100, 5000);
        assertTrue("it hit the dragon", GameDriver.getInt("health") < health);
    }
}
