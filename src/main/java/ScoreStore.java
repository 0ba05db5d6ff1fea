import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The high-score table's record store. Record r holds ints: writeInt appends to it, readInt
 * reads its next int, and close writes what was appended and starts reading from the beginning
 * again.
 */
public final class ScoreStore {
    static final String STORE_NAME = "scores";

    private final DataInputStream[] readers;
    private final ByteArrayOutputStream[] written;

    public ScoreStore(int records) {
        readers = new DataInputStream[records];
        written = new ByteArrayOutputStream[records];
    }

    public final boolean hasRecord(int r) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            boolean has = store.getNumRecords() > r;
            store.closeRecordStore();
            return has;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public final void writeInt(int value, int r) {
        if (written[r] == null) {
            written[r] = new ByteArrayOutputStream();
        }
        try {
            new DataOutputStream(written[r]).writeInt(value);
        } catch (IOException e) {
        }
    }

    /** Reads record r's next int; 0 where the record or its value is absent. */
    public final int readInt(int r) {
        try {
            if (readers[r] == null) {
                RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
                byte[] data = store.getNumRecords() > r ? store.getRecord(r + 1) : null;
                store.closeRecordStore();
                readers[r] = new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
            }
            return readers[r].readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public final void close() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            for (int r = 0; r < written.length; r++) {
                if (written[r] != null) {
                    byte[] data = written[r].toByteArray();
                    // Record ids start at 1 and are given in order, so record r is id r + 1.
                    while (store.getNumRecords() <= r) {
                        store.addRecord(null, 0, 0);
                    }
                    store.setRecord(r + 1, data, 0, data.length);
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        for (int r = 0; r < written.length; r++) {
            written[r] = null;
            readers[r] = null;
        }
    }
}
