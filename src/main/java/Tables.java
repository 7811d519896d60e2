/*
 * Saves and loads byte arrays in an RMS record store by record id, opening and closing the store
 * on every call. write pads the store with empty records until the id exists. read treats an empty
 * record as absent. delete overwrites a record with zero bytes in the store named by the last read
 * or write, so one of those must run first.
 */
import javax.microedition.rms.RecordStore;

// The game's saved data: one RMS record store, record number = record id.
public final class Tables {
    private String storeName;

    public final void write(String store, int id, byte[] data) {
        storeName = store;
        RecordStore records = null;
        try {
            records = RecordStore.openRecordStore(store, true);
            // Record ids start at 1, so for a new store and id 3 this adds records 1, 2 and 3
            // before setRecord fills record 3.
            while (records.getNextRecordID() <= id) {
                records.addRecord(null, 0, 0);
            }
            records.setRecord(id, data, 0, data.length);
            records.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                records.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // The record's bytes, or null when it was never written or is deleted.
    public final byte[] read(String store, int id) {
        storeName = store;
        byte[] data = null;
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            if (id < records.getNextRecordID()) {
                data = records.getRecord(id);
            }
            records.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A zero-length record, which is what delete leaves behind, reads as null, as does any
        // failure caught above.
        if (data != null && data.length == 0) {
            return null;
        }
        return data;
    }

    public final void delete(int id) {
        write(storeName, id, new byte[0]);
    }
}
