import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoreStoreTest {
    static void clearStores() {
        Emulator.setUp();
        String[] names = { ScoreStore.STORE_NAME, SaveData.STORE_NAME };
        for (int i = 0; i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception absent) {
            }
        }
    }

    private static int[] readTable(ScoreStore store) {
        int[] read = new int[5];
        for (int i = 0; i < read.length; i++) {
            read[i] = store.readInt(0);
        }
        store.close();
        return read;
    }

    @Test
    public void highScoreTableReadsBackAfterReopening() {
        clearStores();
        ScoreStore store = new ScoreStore(1);
        // Screen 24 the first time: zeros written, then read back.
        assertFalse(store.hasRecord(0));
        for (int i = 0; i < 5; i++) {
            store.writeInt(0, 0);
        }
        store.close();
        assertTrue(store.hasRecord(0));
        assertArrayEquals(new int[5], readTable(store));

        // drawScoreBoard saves the table, which a new store reads back.
        int[] scores = { 900, 700, 500, 300, 100 };
        for (int i = 0; i < scores.length; i++) {
            store.writeInt(scores[i], 0);
        }
        store.close();
        assertArrayEquals(scores, readTable(new ScoreStore(1)));
    }
}
