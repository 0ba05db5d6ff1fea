import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Saved progress: the first record of its record store holds ints, read and written by index.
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

    /** Saves value at index in the same record, keeping the other ints. */
    public final void setInt(int index, int value) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            boolean saved = store.getNumRecords() > 0;
            byte[] data = saved ? store.getRecord(1) : null;
            byte[] ints = new byte[Math.max(data == null ? 0 : data.length, index * 4 + 4)];
            if (data != null) {
                System.arraycopy(data, 0, ints, 0, data.length);
            }
            for (int i = 0; i < 4; i++) {
                ints[index * 4 + i] = (byte) (value >> 24 - 8 * i);
            }
            if (saved) {
                store.setRecord(1, ints, 0, ints.length);
            } else {
                store.addRecord(ints, 0, ints.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
