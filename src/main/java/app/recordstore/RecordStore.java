/*
 * Stores byte records in an app-private SharedPreferences file named after the store. The key
 * "records" holds the count, "version" and "lastModified" track changes, and record n is packed
 * into long values under the keys "n", "n_1", "n_2" and so on. All writes go through one Editor
 * and stay pending until commit(), while reads only see committed values. openRecordStore is the
 * only place that sets prefs and editor.
 */
package app.recordstore;

import app.midlet.MidletActivity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Hashtable;

public final class RecordStore implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static Hashtable openStores;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private int version;
    private int numRecords;

    /**
     * Each call builds a new RecordStore instead of reusing the table entry. With create true and
     * no "records" key, the count is only queued, so getNumRecords still reads -1, resets the
     * count to 0 and queues it again.
     */
    public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
        Log.v("RecordStore", "openRecordStore(" + name + "," + create + ")");
        if (openStores == null) openStores = new Hashtable();
        RecordStore store = new RecordStore();
        Log.v("RecordStore", "midlet: " + MidletActivity.instance);
        store.prefs = MidletActivity.instance.getActivity().getSharedPreferences(name, Activity.MODE_PRIVATE);
        store.editor = store.prefs.edit();
        Log.v("RecordStore", "preference: " + store.prefs);
        Log.v("RecordStore", "Record meta data exists: " + store.prefs.contains("records"));
        Log.v("RecordStore", "records: " + store.prefs.getInt("records", -1));
        if (!store.prefs.contains("records") && !create) {
            throw new RecordStoreNotFoundException();
        }
        if (!store.prefs.contains("records")) {
            Log.v("RecordStore", "create record meta data...");
            try {
                store.saveRecordCount();
            } catch (Exception error) {
                Log.e("RecordStore", "Create record meta data failed!", error);
            }
        }
        Log.v("RecordStore", "new records: " + store.prefs.getInt("records", -1));

        if (store.prefs != null) {
            try {
                store.numRecords = store.getNumRecords();
                if (store.prefs == null) throw new RecordStoreNotOpenException();
                store.version = store.prefs.getInt("version", -1);
                // A store with no committed version starts at 0.
                if (store.version == -1) {
                    store.version = 0;
                    store.editor.putInt("version", store.version);
                }
            } catch (Exception ignored) {
            }
        }
        store.prefs.registerOnSharedPreferenceChangeListener(store);
        openStores.put(name, store);
        return store;
    }


    private void writeRecord(int id, byte[] data) {
        if (data != null) {
            if (prefs != null) {
                long field = prefs.getLong("" + id, 0);
                // The old slot count comes from the length in the top 16 bits of the stored first
                // slot; a slot value of 0 means nothing is stored there.
                int size = field != 0 ? (int) (((field >> 48 & 0xffff) + 2 + 7) / 8) : 0;
                long[] fields = pack(data);
                editor.putLong("" + id, fields[0]);
                if (fields.length > 1) {
                    for (int i = 1; i < fields.length; i++) {
                        editor.putLong(id + "_" + i, fields[i]);
                    }
                }
                // Continuation keys left over from a longer value are removed. For example, a
                // 20-byte record uses (20 + 9) / 8 = 3 slots and a 4-byte one uses 1, so "id_1"
                // and "id_2" are dropped.
                if (size > fields.length) {
                    for (int i = fields.length; i < size; i++)
                        editor.remove(id + "_" + i);
                }
            }
        }
    }

    /**
     * Opening with create false makes a missing store throw RecordStoreNotFoundException.
     * Otherwise every key is cleared and committed.
     */
    public static void deleteRecordStore(String toDelete) throws RecordStoreNotFoundException {
        RecordStore store = openRecordStore(toDelete, false);
        if (store != null) {
            store.editor.clear();
            store.editor.commit();
            openStores.remove(toDelete);
        }
    }

    /**
     * Reverses pack: the length comes from the top 16 bits of the first long, up to 6 bytes from
     * its lower 48 bits, then 8 bytes from each later long, highest byte first.
     */
    private static final byte[] unpack(long[] fields) {
        int len = 0;
        byte[] data = null;
        if (fields != null && fields.length > 0) {
            long field = fields[0];
            len = (int) (field >> 48 & 0xffff);
            data = new byte[len];
            for (int i = 0; i < (len > 6 ? 6 : len); i++)
                data[i] = (byte) ((field >> (5 - i << 3)) & 0xff);
            if (fields.length > 1) {
                for (int i = 6; i < len; i++) {
                    data[i] = (byte) ((fields[(i - 6) / 8 + 1] >> (7 - (i - 6) % 8 << 3)) & 0xff);
                }
            }
        }
        return data;
    }

    /**
     * Packs data into (len + 9) / 8 longs. The first long holds the length in its top 16 bits and
     * bytes 0 to 5 below that, and each later long holds 8 bytes. For 10 bytes that is 2 longs,
     * with bytes 6 to 9 in the top 32 bits of the second. Lengths above 65535 keep only their low
     * 16 bits, and null or empty data gives null.
     */
    private static final long[] pack(byte[] data) {
        int size = 0;
        long[] fields = null;
        if (data != null && data.length > 0) {
            int len = data.length;
            size = (len + 2 + 7) / 8;
            fields = new long[size];
            long field = ((long) (len & 0xffff)) << 48;
            for (int i = 0; i < (len > 6 ? 6 : len); i++)
                field |= (long) (data[i] & 0xff) << (5 - i << 3);
            fields[0] = field;
            if (size > 1) {
                for (int i = 6; i < len; i++) {
                    fields[(i - 6) / 8 + 1] |= (long) (data[i] & 0xff) << (7 - (i - 6) % 8 << 3);
                }
            }
        }
        return fields;
    }

    private void saveRecordCount() throws RecordStoreNotOpenException {
        if (prefs == null) throw new RecordStoreNotOpenException();
        editor.putInt("records", numRecords);
    }

    /**
     * Copies the first length bytes of data and stores them under the id after the in-memory
     * count. The returned new count equals that id, and null data returns -1 without writing.
     */
    public final int addRecord(byte[] data, int length) throws RecordStoreNotOpenException {
        if (prefs == null)
            throw new RecordStoreNotOpenException();
        if (data == null)
            return -1;
        if (prefs == null)
            throw new RecordStoreNotOpenException();
        // The count kept by this store includes records added since the last commit.
        int recordId = numRecords + 1;
        byte[] buf = new byte[length];
        System.arraycopy(data, 0, buf, 0, length);
        writeRecord(recordId, buf);
        numRecords++;
        saveRecordCount();
        return numRecords;
    }

    public final void commit() {
        editor.commit();
    }

    /**
     * Overwrites record 1 only, and needs at least one committed record.
     */
    public final void setRecord(byte[] data) throws InvalidRecordIdException, RecordStoreNotOpenException {
        if (prefs == null) throw new RecordStoreNotOpenException();
        if (getNumRecords() <= 0) throw new InvalidRecordIdException();
        writeRecord(1, data);
    }

    /**
     * Replaces the in-memory count with the committed value, so adds that have not been committed
     * drop out of it. A missing key counts as 0.
     */
    public final int getNumRecords() throws RecordStoreNotOpenException {
        if (prefs == null) throw new RecordStoreNotOpenException();
        numRecords = prefs.getInt("records", -1);
        if (numRecords == -1) {
            numRecords = 0;
            saveRecordCount();
        }
        return numRecords;
    }

    /**
     * Reads record 1 only. Any packed record has a nonzero length in its first slot, so a stored 0
     * means the record is absent.
     */
    public final byte[] getRecord() throws InvalidRecordIdException, RecordStoreNotOpenException {
        if (prefs == null)
            throw new RecordStoreNotOpenException();
        if (getNumRecords() <= 0)
            throw new InvalidRecordIdException();
        long field = prefs.getLong(1 + "", 0);
        if (field != 0) {
            int size = (int) (((field >> 48 & 0xffff) + 2 + 7) / 8);
            long[] fields = new long[size];
            fields[0] = field;
            if (size > 1) {
                for (int i = 1; i < size; i++) {
                    fields[i] = prefs.getLong(1 + "_" + i, 0);
                }
            }
            return unpack(fields);
        }
        return null;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Skipping these two keys stops the listener's own writes, once committed, from triggering
        // another bump.
        if (!"lastModified".equals(key) && !"version".equals(key)) {
            editor.putLong("lastModified", System.currentTimeMillis());
            version++;
            editor.putInt("version", version);
        }
    }

}
