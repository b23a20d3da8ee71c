/*
 * Checks EntityManager's rule that an entry with the same key replaces the old one. It also checks
 * two group-2 packet rules. Packet 1792 skips skill values for keys missing from the item table
 * while still consuming their fields, and packet 784 accepts command slots up to "019" only.
 * Packets are built by hand and fed straight to PacketHandler.
 */
package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The entity registry's keys and the slips mended in the group-2 packets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PacketSlipsTest {
    @Test
    public void addReplacesTheEntryWithTheSameKey() {
        // The registry is static, so it is cleared before counting.
        EntityManager.reset();
        GameObject first = entity(7), other = entity(8), again = entity(7);
        EntityManager.add(first);
        EntityManager.add(other);
        // The second key-7 entity replaces the first, so the count stays at 2.
        EntityManager.add(again);
        assertEquals(2, EntityManager.count());
        assertSame(again, EntityManager.findById(7));
        assertSame(other, EntityManager.findById(8));
    }

    @Test
    public void skillValuesSkipUnknownKeysAndCommandSlotsGoUpTo19() throws Exception {
        // A fresh table whose cache holds only keys "a" and "b"; "b" is never touched and must
        // stay as made.
        Player.itemTable = new ItemTable();
        ObjectDefinition known = new ObjectDefinition();
        Player.itemTable.cache.put("a", known);
        Player.itemTable.cache.put("b", new ObjectDefinition());
        // 1792: a key the table lacks, then a known one; each carries five shorts
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1792);
        // "x" is unknown, yet its five shorts must still be read past, or "a" and its values would
        // be misread.
        out.writeUTF("x");
        for (int i = 1; i <= 5; i++) out.writeShort(i);
        out.writeUTF("a");
        for (int i = 11; i <= 15; i++) out.writeShort(i);
        PacketHandler.getInstance().handlePacket((short)1792, bytes.toByteArray());
        // Of a's shorts 11 to 15, the first three set cost, minimum and maximum level, and the
        // fifth sets value.
        assertEquals(11, known.cost);
        assertEquals(12, known.minLevel);
        assertEquals(13, known.maxLevel);
        assertEquals(15, known.value);
        // 784: command 19 (the auto-battle switch) is a command slot, 20 is none
        Player player = Player.getInstance();
        PacketHandler.getInstance().handlePacket((short)784, slot(5, "019"));
        PacketHandler.getInstance().handlePacket((short)784, slot(6, "020"));
        assertEquals("019", player.slots[5]);
        // "020" is not accepted, so slot 6 stays null.
        assertNull(player.slots[6]);
    }

    private static GameObject entity(long key) {
        GameObject o = new GameObject();
        o.key = key;
        return o;
    }

    /**
     * Same layout the handler reads: type short, slot byte, then the key as UTF.
     */
    private static byte[] slot(int slot, String key) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(784);
        out.writeByte(slot);
        out.writeUTF(key);
        return bytes.toByteArray();
    }
}
