/*
 * Checks that the high-score screen shows a table written to the "Score" record store before the
 * game restarts, and that the right soft key then goes back to the menu. saveTable builds the
 * record on the event thread and stores it. The test restarts between writing the store and
 * opening the score screen, so the names and scores it checks have to come through the store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ScoreTableTest {

    static final String[] NAMES = {"ANN", "BOB", "CY", "DAN", "EVE", "FAY", "GUS", "HAL"};
    static final int[] SCORES = {800, 700, 600, 500, 400, 300, 200, 100};

    /** Writes the "Score" store as an earlier run of the game left it. */
    static void saveTable() {
        // The record is built and stored inside GameDriver.onEventThread, and the lambda returns
        // null because the call expects a value back.
        GameDriver.onEventThread(() -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // One record holds all eight entries in order, each a writeUTF name followed by a
            // four-byte int score, so ANN/800 comes first and HAL/100 last.
            for (int i = 0; i < NAMES.length; i++) {
                out.writeUTF(NAMES[i]);
                out.writeInt(SCORES[i]);
            }
            RecordStore store = RecordStore.openRecordStore("Score", true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
            return null;
        });
    }

    @Test
    public void scoreShowsTheSavedTableAndRightSoftKeyGoesBack() {
        GameDriver.start();
        saveTable();
        GameDriver.open(5);
        GameDriver.restart();
        GameDriver.open(6);
        assertEquals(GameDriver.SCORE, GameDriver.screen());
        // The arrays must match in order and length: eight names and eight scores, exactly as
        // saved.
        assertArrayEquals(NAMES, (String[]) GameDriver.get("playerNames"));
        assertArrayEquals(SCORES, (int[]) GameDriver.get("highScores"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(GameDriver.MENU, GameDriver.screen());
    }
}
