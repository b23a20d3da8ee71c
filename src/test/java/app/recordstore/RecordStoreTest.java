/*
 * Pins down how RecordStore keeps its records in Android SharedPreferences, with one preferences
 * file per store name. Each test opens or creates a store, adds or sets records, commits, and then
 * reads the raw preferences back. Nothing is written before commit(). A record's first long holds
 * the length in its top 16 bits, followed by its first six bytes. The remaining bytes go in 8-byte
 * longs under the keys "<id>_1", "<id>_2" and so on, and the key "records" holds the count.
 * Opening without create fails for a missing store, as does deleting it, and deleting clears the
 * file. Robolectric resets app state between tests, so store names do not leak from one test to
 * the next.
 */
package app.recordstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.main.MainApp;
import app.midlet.MidletActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    private Activity activity;

    /**
     * Sets the static activity and builds a MainApp before any store is opened in the test.
     */
    @Before
    public void midlet() {
        activity = Robolectric.buildActivity(Activity.class).get();
        MidletActivity.activity = activity;
        new MainApp();
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Length in the top 16 bits with data[0..5] after it, then 8 bytes per long; a shorter record drops the rest. */
    @Test
    public void recordLayout() throws Exception {
        byte[] data = new byte[20];
        // Bytes 0xA0..0xB3 make each byte's position readable in the expected longs.
        for (int i = 0; i < 20; i++) data[i] = (byte) (0xA0 + i);
        RecordStore rs = RecordStore.openRecordStore("layout", true);
        assertEquals(1, rs.addRecord(data, 20));
        rs.commit();
        SharedPreferences p = prefs("layout");
        assertEquals(1, p.getInt("records", 0));
        // The first long holds 0x0014 (the length, 20), then bytes 0..5 (A0..A5). "1_1" holds
        // bytes 6..13 (A6..AD), and "1_2" holds bytes 14..19 (AE..B3) padded with two zero bytes:
        // 6 + 8 + 6 = 20.
        assertEquals(0x0014A0A1A2A3A4A5L, p.getLong("1", 0));
        assertEquals(0xA6A7A8A9AAABACADL, p.getLong("1_1", 0));
        assertEquals(0xAEAFB0B1B2B30000L, p.getLong("1_2", 0));
        assertArrayEquals(data, RecordStore.openRecordStore("layout", false).getRecord());

        rs = RecordStore.openRecordStore("layout", false);
        rs.setRecord(new byte[] { 9, 8, 7 });
        rs.commit();
        // Three bytes fit in the first long: 0x0003, then 09 08 07, then zeros. The continuation
        // keys left over from the 20-byte record must be removed.
        assertEquals(0x0003090807000000L, p.getLong("1", 0));
        assertFalse(p.contains("1_1") || p.contains("1_2"));
        assertArrayEquals(new byte[] { 9, 8, 7 }, rs.getRecord());
    }

    /** A new store holds nothing until committed; a store with no record has no record 1. */
    @Test
    public void firstWrite() throws Exception {
        try {
            RecordStore.openRecordStore("fresh", false);
            fail();
        } catch (RecordStoreNotFoundException expected) {
        }
        RecordStore rs = RecordStore.openRecordStore("fresh", true);
        // Creating a store writes nothing by itself.
        assertFalse(prefs("fresh").contains("records"));
        try {
            // An empty store has no record 1 to overwrite, so setRecord throws before anything is
            // added.
            rs.setRecord(new byte[] { 1 });
            fail();
        } catch (InvalidRecordIdException expected) {
        }
        // The length argument decides how much is kept: 2 of the 3 bytes, giving {5, 6}.
        rs.addRecord(new byte[] { 5, 6, 7 }, 2);
        assertFalse(prefs("fresh").contains("1"));
        rs.commit();
        assertArrayEquals(new byte[] { 5, 6 }, RecordStore.openRecordStore("fresh", false).getRecord());
    }

    /** Records added before one commit each take the next id; none overwrites another. */
    @Test
    public void addsBeforeCommitTakeNewIds() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("two", true);
        assertEquals(1, rs.addRecord(new byte[] { 1 }, 1));
        assertEquals(2, rs.addRecord(new byte[] { 2 }, 1));
        rs.commit();
        SharedPreferences p = prefs("two");
        assertEquals(2, p.getInt("records", 0));
        // Each record is one byte long, so each fits in its first long: a length of 0x0001
        // followed by its byte.
        assertEquals(0x0001010000000000L, p.getLong("1", 0));
        assertEquals(0x0001020000000000L, p.getLong("2", 0));
    }

    /** Deleting clears the preferences file; a missing store can't be deleted or opened. */
    @Test
    public void deleteRemovesTheStore() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("gone", true);
        // Nine bytes overflow the first long's six, so the continuation key "1_1" must exist
        // before the delete.
        rs.addRecord(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 9);
        rs.commit();
        assertTrue(prefs("gone").contains("1_1"));
        RecordStore.deleteRecordStore("gone");
        assertTrue(prefs("gone").getAll().isEmpty());
        try {
            RecordStore.openRecordStore("gone", false);
            fail();
        } catch (RecordStoreNotFoundException expected) {
        }
        // A second delete of the same name fails like an open does.
        try {
            RecordStore.deleteRecordStore("gone");
            fail();
        } catch (RecordStoreNotFoundException expected) {
        }
    }
}
