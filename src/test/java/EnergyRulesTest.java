/*
 * Checks the energy costs of the dragon's attacks and the health a crystal gives. Each test starts
 * from a fresh game on one emulator that is started once for the class. Energy bars are set with
 * their caps, and keys are pressed through GameDriver so that every change happens between two
 * frames.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EnergyRulesTest {

    /**
     * Counts magic shot slots in flight; a slot holding -100 is empty.
     */
    private static int shots() {
        int count = 0;
        for (short x : (short[]) GameDriver.get("shotX")) {
            if (x != -100) {
                count++;
            }
        }
        return count;
    }

    /** Sets an energy bar with its cap, so that it does not refill before the key comes. */
    private static void energy(String bar, String cap, int value) {
        GameDriver.set(cap, Integer.valueOf(value));
        GameDriver.set(bar, Integer.valueOf(value));
    }

    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    @Before
    public void newGame() {
        // A game left running by the last test is paused first, so that opening entry 1 from the
        // menu always starts a new game.
        if (GameDriver.screen() == GameDriver.GAME) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        GameDriver.open(1);
    }

    @Test
    public void magicShotNeedsThirtyMagicAndFireBreathTenFireEnergy() {
        energy("magicBar", "magicCap", 29);
        // Key 1 casts the magic shot; 29 is one short of its cost, so the bar stays and no slot
        // fills.
        GameDriver.press(49);
        assertEquals(29, GameDriver.getInt("magicBar"));
        assertEquals(0, shots());
        energy("magicBar", "magicCap", 30);
        GameDriver.press(49);
        assertTrue("the shot took 30", GameDriver.getInt("magicBar") < 30);
        assertEquals(1, shots());

        energy("fireBar", "fireCap", 9);
        // Key 5 lights the fire breath, which needs 10 fire energy; at 9 it stays out.
        GameDriver.press(53);
        assertFalse(GameDriver.is("fireActive"));
        energy("fireBar", "fireCap", 10);
        GameDriver.press(53);
        assertTrue(GameDriver.is("fireActive"));
        GameDriver.waitFor("the breath to drain it and go out", () -> !GameDriver.is("fireActive"), 2000);
    }

    private static void pickUpCrystal() {
        // Key 7 lands the dragon, so the test first waits for control mode 1, the dragon in the
        // air.
        GameDriver.waitFor("the dragon in the air", () -> ((Number) GameDriver.get("controlMode")).intValue() == 1, 2000);
        GameDriver.press(55);
        // The crystal falls where the landed dragon's head is, as the player would steer it.
        GameDriver.set("bonusType", Short.valueOf((short) 0), "bonusX", Short.valueOf((short) (GameDriver.getInt("dragonX") + 27)),
                "bonusY", Short.valueOf((short) (GameDriver.getInt("dragonY") - 6)));
        // The crystal's x goes to -100 once the dragon has taken it.
        GameDriver.waitFor("the crystal picked up", () -> GameDriver.getInt("bonusX") == -100, 2000);
    }

    @Test
    public void aCrystalPickedUpOnLandingGivesTwentyHealthUpToTheMaximum() {
        GameDriver.set("health", Integer.valueOf(100));
        pickUpCrystal();
        // 100 + 20 gives 120; the next crystal would give 140, but health stops at 128.
        assertEquals(120, GameDriver.getInt("health"));
        pickUpCrystal();
        assertEquals(128, GameDriver.getInt("health"));
    }
}
