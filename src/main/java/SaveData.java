import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Saved progress: the first record of its record store holds ints, read by index.
 */
public final class SaveData {
    static final String STORE_NAME = "save";

    /** The saved int at index, or the default where the store or the value is absent. */
    public final int getInt(int index, int defaultValue) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.skip(index * 4);
            return in.readInt();
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
