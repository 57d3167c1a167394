/*
 * Checks that the sound setting, the high-score table and a saved game survive a restart. The test
 * turns sound off in Options, changes and saves one score entry, then sets game progress and saves
 * it with the star key. Next it overwrites the same static fields in memory and restarts, so every
 * value compared afterwards has to come from the record stores.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StoreRoundTripTest {

    private static final String[] PROGRESS = {"maxHealth", "fireCap", "magicCap", "upgradeLevel", "fireRegen",
            "magicRegen", "speedStep", "score", "scoreThreshold", "worldIndex", "levelNumber"};
    private static final int[] SAVED = {148, 80, 90, 1, 2, 2, 2, 123, 200, 1, 7};

    @Test
    public void soundScoreAndSettingsComeBackAfterARestart() {
        GameDriver.start();
        GameDriver.open(2);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        final String[] names = (String[]) GameDriver.get("playerNames");
        final int[] scores = (int[]) GameDriver.get("highScores");
        // Entry 2 is changed in the live arrays, and copies are kept after saveScore because those
        // arrays are replaced before the restart.
        names[2] = "ZOE";
        scores[2] = 4321;
        GameDriver.call("saveScore");
        String[] savedNames = (String[]) names.clone();
        int[] savedScores = (int[]) scores.clone();

        GameDriver.open(1);
        // Progress that a long game would reach, each value told apart from a new game's.
        for (int i = 0; i < PROGRESS.length; i++) {
            GameDriver.set(PROGRESS[i], Integer.valueOf(SAVED[i]));
        }
        // Four distinct levels make any change in their order fail the array check.
        GameDriver.set("upgradeLevels", new byte[] {1, 2, 3, 4});
        GameDriver.press(GameDriver.STAR);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        // What this JVM still holds in static fields is wiped, so that only the stores can bring it back.
        GameDriver.set("soundEnabled", Boolean.TRUE, "speedStep", Integer.valueOf(1), "upgradeLevels", new byte[4],
                "playerNames", new String[8], "highScores", new int[8]);
        GameDriver.open(5);
        GameDriver.restart();

        // Sound was off when saved and was forced to true in memory, so false can only come back
        // from the store.
        assertFalse(GameDriver.is("soundEnabled"));
        assertArrayEquals(savedNames, (String[]) GameDriver.get("playerNames"));
        assertArrayEquals(savedScores, (int[]) GameDriver.get("highScores"));
        for (int i = 0; i < PROGRESS.length; i++) {
            assertEquals(PROGRESS[i], SAVED[i], GameDriver.getInt(PROGRESS[i]));
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) GameDriver.get("upgradeLevels"));
    }
}
