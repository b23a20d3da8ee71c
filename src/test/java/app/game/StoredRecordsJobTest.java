/*
 * Checks that GameData's record stores are kept in SharedPreferences files named after each store.
 * Bytes and strings survive a save and load, a shorter record fully overwrites a longer one, and
 * deleting a store empties its preferences file. A store that was never written loads as null.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 2: GameData keeps records in RecordStore over SharedPreferences; a deleted store is gone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredRecordsJobTest {
    @Test
    public void savedLoadedAndDeleted() throws Exception {
        GameRun run = GameRun.startOffline();
        try {
            byte[] data = new byte[100];
            // A non-trivial pattern that wraps in a byte, e.g. i = 37 gives 259, stored as 3, so a
            // shifted or truncated copy fails the comparison.
            for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
            // the first write to a store never created
            GameData.saveBytes(data, "cli42");
            assertArrayEquals(data, GameData.loadBytes("cli42"));
            // The store's preferences file counts one record after the first save.
            assertEquals(1, run.activity.getSharedPreferences("cli42", Context.MODE_PRIVATE).getInt("records", 0));
            // an overwrite with a shorter record
            GameData.saveBytes(new byte[] { 1, 2, 3 }, "cli42");
            assertArrayEquals(new byte[] { 1, 2, 3 }, GameData.loadBytes("cli42"));
            GameData.saveStrings(new String[] { "alpha", "beta" }, "words");
            assertArrayEquals(new String[] { "alpha", "beta" }, GameData.loadStrings("words", 2));

            GameData.deleteRecordStore("cli42");
            // Deleting removes the record count and every other key, leaving the file empty.
            assertFalse(run.activity.getSharedPreferences("cli42", Context.MODE_PRIVATE).contains("records"));
            assertTrue(run.activity.getSharedPreferences("cli42", Context.MODE_PRIVATE).getAll().isEmpty());
            // A store never created loads as null rather than an empty array.
            assertNull(GameData.loadBytes("cli99"));
        } finally {
            run.stop();
        }
    }
}
