/*
 * Plays from a score of 95 until a kill reaches the 100-point threshold, which gives five points
 * and a pending upgrade. It then works the shop by key: buying and selling back a step, buying a
 * health step worth 20, and closing with # to raise upgradeLevel and swap the leftDragon image.
 * Finally it leaves the game, opens and leaves Options, and returns to show the bought health is
 * kept.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

public class UpgradeShopTest {

    @Test
    public void plusAtTheThresholdOpensTheShopWherePointsBuyTheNextLook() {
        GameDriver.start();
        GameDriver.open(1);
        // The first upgrade comes at 100 points, twenty kills: the test starts five points short of it.
        GameDriver.set("score", Integer.valueOf(95));
        // A kill is worth five points, so one kill takes 95 to 100; the wait allows up to 30
        // seconds.
        GameDriver.waitFor("a kill to reach the threshold", () -> GameDriver.getInt("upgradePending") == 1, 30000);
        assertEquals(5, GameDriver.getInt("upgradePoints"));

        GameDriver.press(GameDriver.POUND);
        assertEquals(GameDriver.SHOP, GameDriver.screen());
        // Selection starts at 1, so one DOWN gives selection 2, which is upgrade index 1.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, GameDriver.getInt("shopSelection"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameDriver.getInt("upgradePoints"));
        assertEquals(1, GameDriver.upgradeLevel(1));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(5, GameDriver.getInt("upgradePoints"));
        assertEquals(0, GameDriver.upgradeLevel(1));

        GameDriver.press(GameDriver.UP);
        int health = GameDriver.getInt("maxHealth");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(health + 20, GameDriver.getInt("maxHealth"));
        assertEquals(1, GameDriver.upgradeLevel(0));

        Object look = GameDriver.get("leftDragon");
        GameDriver.press(GameDriver.POUND);
        assertEquals(GameDriver.GAME, GameDriver.screen());
        assertEquals(1, GameDriver.getInt("upgradeLevel"));
        assertEquals(0, GameDriver.getInt("upgradePending"));
        // Closing the shop puts a different leftDragon object in place, checked by identity.
        assertNotSame(look, GameDriver.get("leftDragon"));

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.open(2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.open(7);
        assertEquals(GameDriver.GAME, GameDriver.screen());
        assertEquals("Options from the paused game keep the bought health", health + 20, GameDriver.getInt("maxHealth"));
    }
}
