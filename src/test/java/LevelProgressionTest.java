/*
 * Jumps to the end of chosen levels and kills the enemies that appear there. It checks that riders
 * at levels 3 and 5 end the level, and that the two riders at level 5 move the game to world 1. It
 * also checks that the bosses at levels 7 and 10 end their levels and the second world, and that
 * the win screen then leads to name entry.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelProgressionTest {

    private static short[] enemies(String name) {
        return (short[]) GameDriver.get(name);
    }

    /** Jumps to the end of a level's map with no enemy left: playing there takes minutes a level. */
    private static void mapEnd(int level, int world) {
        // Fields are set only once the level is running, after its banner and loading are over.
        GameDriver.waitFor("the level to start", () -> !GameDriver.is("showingBanner") && !GameDriver.is("levelEnding") && !GameDriver.is("levelLoading"), 20000);
        // mapLoaded marks the end of the map, all four enemy slots are emptied with -100, and the
        // large health keeps the dragon alive through the collisions.
        GameDriver.set("levelNumber", Integer.valueOf(level), "worldIndex", Integer.valueOf(world), "mapLoaded", Boolean.TRUE,
                "enemyX", new short[] {-100, -100, -100, -100}, "enemyY", new short[] {-100, -100, -100, -100},
                "enemyCount", Short.valueOf((short) 0), "health", Integer.valueOf(100000));
    }


    /**
     * Waits until exactly count enemies are alive, then checks the type in each of the first count
     * slots.
     */
    private static void spawns(final int type, final int count) {
        GameDriver.waitFor(count + " of enemy type " + type, () -> GameDriver.getInt("enemyCount") == count, 5000);
        for (int slot = 0; slot < count; slot++) {
            assertEquals(type, enemies("enemyType")[slot]);
        }
    }

    /** Brings the dragon onto a last-hit enemy, where their collision kills it. */
    private static void kill(final int slot) {
        // Sets the enemy's health to 1 so that one collision kills it. A drop in enemyCount shows
        // the kill.
        final int before = GameDriver.getInt("enemyCount");
        GameDriver.onEventThread(() -> enemies("enemyHealth")[slot] = 1);
        GameDriver.set("dragonX", Integer.valueOf(enemies("enemyX")[slot]), "dragonY", Integer.valueOf(enemies("enemyY")[slot]));
        GameDriver.waitFor("the kill", () -> GameDriver.getInt("enemyCount") < before, 5000);
    }

    @Test
    public void ridersAtThreeAndFiveLeadToTheSecondWorldWhoseBossesAtSevenAndTenEndIt() {
        GameDriver.start();
        GameDriver.open(1);
        mapEnd(3, 0);
        // At the end of level 3 in world 0, one enemy of type 5 appears.
        spawns(5, 1);
        kill(0);
        assertTrue(GameDriver.is("levelEnding"));
        GameDriver.waitFor("level 4", () -> GameDriver.getInt("levelNumber") == 4, 10000);

        mapEnd(5, 0);
        spawns(5, 2);
        // Level 5 brings two riders, and the world changes only after the second one dies.
        kill(0);
        assertEquals(0, GameDriver.getInt("worldIndex"));
        kill(1);
        assertEquals("the second world", 1, GameDriver.getInt("worldIndex"));
        GameDriver.waitFor("level 6", () -> GameDriver.getInt("levelNumber") == 6, 10000);

        mapEnd(7, 1);
        spawns(6, 1);
        kill(0);
        GameDriver.waitFor("level 8", () -> GameDriver.getInt("levelNumber") == 8, 10000);

        // Level 10 brings two bosses of type 6. Killing both shows YOU WIN, and the two kills at
        // 50 each add 100 to the score.
        mapEnd(10, 1);
        spawns(6, 2);
        int score = GameDriver.getInt("score");
        kill(0);
        kill(1);
        assertEquals("YOU WIN", GameDriver.WIN, GameDriver.screen());
        assertEquals("50 a rider or boss", score + 100, GameDriver.getInt("score"));
        // The right soft key takes the winning score to the name screen.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("the winning score goes to the table", GameDriver.NAME, GameDriver.screen());
    }
}
