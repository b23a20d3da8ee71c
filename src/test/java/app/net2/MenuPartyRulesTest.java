/*
 * Checks the rules behind three packet families by feeding hand-built packets straight to
 * PacketHandler. Packet 783 fills the wheel's slots and pages, 786 sets the sound values that 772
 * sends back, and 2561 to 2565 join, mark and remove party members. Each test sets the Player and
 * EntityManager statics it relies on before sending.
 */
package app.net2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules under the quick menu (783), the sound settings (786/772) and the party (2561-2565). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuPartyRulesTest {
    /** A group-2 packet: the type, then the fields as writeLong/Int/Short/Byte/UTF write them. */
    private static void send(int type, Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(type);
        for (Object f : fields) {
            if (f instanceof Long) out.writeLong((Long) f);
            else if (f instanceof Integer) out.writeInt((Integer) f);
            else if (f instanceof Short) out.writeShort((Short) f);
            else if (f instanceof Byte) out.writeByte((Byte) f);
            else out.writeUTF((String) f);
        }
        PacketHandler.getInstance().handlePacket((short) type, bytes.toByteArray());
    }

    @Test
    public void wheelRowsFillPagesOfFourAndUnknownCommandsAreEmpty() throws Exception {
        Player p = Player.getInstance();
        // Page 3 is set first, so a reset to page 1 can be seen.
        p.page = 3;
        // Eighteen strings after the byte yield twelve slots, three pages of four. The empty
        // string and "020" come back as the text "null", while "04" and everything from "09" on
        // are dropped.
        send(783, (byte) 2, "s1", "", "020", "019", "00", "01", "02", "03", "04",
                "05", "06", "07", "08", "09", "010", "011", "012", "013");
        assertEquals(3, p.pageCount);
        assertEquals(1, p.page);
        assertArrayEquals(new String[] { "s1", "null", "null", "019", "00", "01", "02", "03",
                "05", "06", "07", "08" }, p.slots);
    }

    @Test
    public void volumesComeInAsStepsAndGoOutNeverBelowZero() throws Exception {
        // The test pins exact pairs: 0 and 80 come back as 0 and 80, while 50 and 40 come back as
        // 50 and 20.
        send(786, (byte) 0, (byte) 80);
        assertArrayEquals(new byte[] { 0, 80 }, PacketHandler.getInstance().buildBody((short) 772));
        send(786, (byte) 50, (byte) 40);
        assertArrayEquals(new byte[] { 50, 20 }, PacketHandler.getInstance().buildBody((short) 772));
    }

    @Test
    public void membersJoinOnceAreMarkedAndLeave() throws Exception {
        // Clears the registry so only the entity added next is on the map.
        EntityManager.reset();
        Player p = Player.getInstance();
        // The player's own key is 1, which a later join must ignore.
        p.key = 1L;
        // Four seats; the member on the map takes seat 0, so seat 1 stays empty until the off-map
        // join.
        p.party = new Actor[4];
        Actor near = new Actor();
        near.key = 7L;
        EntityManager.add(near);
        // on the map: the entity itself, seated once however often it joins
        send(2561, 7L);
        // The repeat join finds the entity already seated and adds no second seat.
        send(2561, 7L);
        assertSame(near, p.findMember(7L));
        assertNull(p.party[1]);
        // off the map: a member made of the fields that follow; the player's own key seats no one
        send(2561, 8L, "Ivy", (byte) 40, (byte) 50, (byte) 60, (short) 12, "001000000000000000");
        // This join carries the player's own key, so seat 2 stays empty.
        send(2561, 1L, "Me", (byte) 1, (byte) 1, (byte) 1, (short) 1, "001000000000000000");
        Actor far = p.party[1];
        assertEquals("Ivy", far.label);
        assertEquals(40, far.facingDir);
        assertEquals(50, far.animFrame);
        assertEquals(60, far.spriteRow);
        assertEquals(12, far.spriteId);
        assertTrue(far.inParty);
        assertNull(p.party[2]);
        // exactly the named one is active; the turn counter goes to its member
        send(2564, 8L);
        assertTrue(far.visible);
        assertFalse(near.visible || p.visible);
        // Packet 2565 sends the key and an int count of 3.
        send(2565, 8L, 3);
        assertEquals(3, far.turnCounter);
        // leaving frees the seat; the member on the map is no longer in the party
        send(2562, 7L);
        assertNull(p.findMember(7L));
        assertFalse(near.inParty);
        assertSame(far, p.findMember(8L));
        // four seats: a fifth member is not seated
        for (long k = 20; k < 24; k++) send(2561, k, "M", (byte) 1, (byte) 1, (byte) 1, (short) 1, "001000000000000000");
        assertNull(p.findMember(23L));
        assertEquals(22L, p.party[3].key);
    }
}
