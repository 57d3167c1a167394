/*
 * Drives the upgrade shop by key presses to check its spending rules. Each step of an item costs
 * five points and an item stops at four steps. Steps can be sold back only in the visit that
 * bought them, and # closes the shop only once every point is spent. openShop hands out points and
 * a pending upgrade before pressing #, pick moves the selection down to an item, and press repeats
 * a key.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ShopRulesTest {

    private static int points() {
        return GameDriver.getInt("upgradePoints");
    }

    private static void pick(int item) {
        // Loops until shopSelection equals item, so a number the selection never reaches never
        // returns; selections count from 1, so pick(4) is upgradeLevel(3).
        while (GameDriver.getInt("shopSelection") != item) {
            GameDriver.press(GameDriver.DOWN);
        }
    }

    private static void openShop(int points) {
        // Points come five at each doubled score threshold; the test hands them out directly.
        GameDriver.set("upgradePoints", Integer.valueOf(points));
        GameDriver.set("upgradePending", Integer.valueOf(1));
        GameDriver.press(GameDriver.POUND);
        assertEquals(GameDriver.SHOP, GameDriver.screen());
    }

    private static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            GameDriver.press(key);
        }
    }

    @Test
    public void stepsCostFivePointsUpToFourAndCanOnlyBeTakenBackWithinOneVisit() {
        GameDriver.start();
        GameDriver.open(1);
        openShop(25);
        int health = GameDriver.getInt("maxHealth");
        // With 25 points, four steps cost 20 and leave 5, the fifth press is refused at the cap of
        // four, and each health step adds 20, so 4 × 20 = 80.
        press(GameDriver.RIGHT_SOFT, 5);
        assertEquals(4, GameDriver.upgradeLevel(0));
        assertEquals(5, points());
        assertEquals(health + 80, GameDriver.getInt("maxHealth"));
        GameDriver.press(GameDriver.POUND);
        assertEquals("# needs every point spent", GameDriver.SHOP, GameDriver.screen());
        // Five left presses sell back all four steps, refunding 20 to restore 25 points and the
        // starting health; the extra press does nothing.
        press(GameDriver.LEFT_SOFT, 5);
        assertEquals(0, GameDriver.upgradeLevel(0));
        assertEquals(25, points());
        assertEquals(health, GameDriver.getInt("maxHealth"));

        // Four steps on selection 4 spend 20 of 25 points, so on selection 3 only the first of two
        // presses goes through.
        pick(4);
        press(GameDriver.RIGHT_SOFT, 4);
        pick(3);
        press(GameDriver.RIGHT_SOFT, 2);
        assertEquals("no points, no step", 1, GameDriver.upgradeLevel(2));
        assertEquals(0, points());
        GameDriver.press(GameDriver.POUND);
        assertEquals(GameDriver.GAME, GameDriver.screen());

        openShop(5);
        // In a new visit the left soft key sells nothing back, so selection 4 keeps its four steps
        // and the five new points stay.
        pick(4);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("what an earlier visit bought stays", 4, GameDriver.upgradeLevel(3));
        assertEquals(5, points());
        pick(2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, GameDriver.getInt("speedStep"));
        GameDriver.press(GameDriver.POUND);
        assertEquals(GameDriver.GAME, GameDriver.screen());
        // upgradeLevel rises by one with each closed visit, giving 2 after this second one.
        assertEquals(2, GameDriver.getInt("upgradeLevel"));
    }
}
