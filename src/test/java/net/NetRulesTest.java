/*
 * Tests the packet layer without a live game. A Link subclass of ConnectionBase with no-op I/O
 * exercises frame and unframe, and four Recorder handlers stand in for the packet groups. Before
 * each test a GameScreen is allocated without running its constructor, its private handlers table
 * is filled with the recorders, and it is made GameScreen.instance, which is where these tests
 * expect the parser and the datagram link to find their handlers. A checksum mismatch is detected
 * through Robolectric's ShadowLog under the tag GameScreen.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.game.GameScreen;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetRulesTest {
    /** One end of a link: only the framing. */
    static final class Link extends ConnectionBase {
        public void processIncoming(int now) {}
        public void send(byte[] packet) {}
        public boolean isClosed() { return false; }
        public void close() {}
    }

    /** A handler that notes "type:length" of what it is given. */
    static final class Recorder implements PacketGroupHandler {
        final byte group;
        final Vector got = new Vector();
        Recorder(int group) { this.group = (byte) group; }
        /**
         * The recorded type is the major byte shifted left by 8 plus the minor byte, and the
         * length is what remains of the packet, as the expected strings below show.
         */
        public void handlePacket(short type, byte[] data) { got.addElement(type + ":" + data.length); }
        public byte[] buildBody(short type) { return new byte[0]; }
        public byte getGroup() { return group; }
    }

    private final Recorder[] handlers = { new Recorder(0), new Recorder(1), new Recorder(2), new Recorder(3) };

    /** GameScreen.instance without the game behind it (no constructor run), holding the recorders. */
    @Before
    public void screen() throws Exception {
        Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        u.setAccessible(true);
        Object unsafe = u.get(null);
        // allocateInstance creates the object without calling any constructor, so none of
        // GameScreen's own setup runs.
        GameScreen s = (GameScreen) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, GameScreen.class);
        Hashtable registry = new Hashtable();
        // Keyed by a Byte, so a lookup with any Byte of the same group value finds the recorder,
        // since Hashtable compares keys with equals.
        for (Recorder r : handlers) registry.put(new Byte(r.group), r);
        Field f = GameScreen.class.getDeclaredField("handlers");
        f.setAccessible(true);
        f.set(s, registry);
        GameScreen.instance = s;
    }

    private static boolean mismatchLogged() {
        return ShadowLog.getLogsForTag("GameScreen").stream().anyMatch(l -> l.msg.contains("checksum mismatch"));
    }

    @Test
    public void framingRoundTripsAndReportsABadChecksum() {
        // the first frame on the wire: key 0xC4 (counter 7249723), checksum first
        assertArrayEquals(new byte[] { -30, -58, -29, -57, -57, -58, -64 }, new Link().frame(new byte[] { 1, 28, 0, 0, 1, -1 }));
        Link client = new Link(), server = new Link();
        // Longer than an unsigned byte can count, filled with varied values from i * 7.
        byte[] big = new byte[300];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
        byte[][] payloads = { { 1, 28, 0, 0 }, { 0, 2, 1, -128, 127, -1 }, big };
        for (byte[] p : payloads) {
            // frame gets a copy, so p stays the original for the comparison whatever frame does to
            // its argument; the leading checksum byte is cut off before comparing.
            byte[] back = server.unframe(client.frame(p.clone()));
            assertArrayEquals(p, Arrays.copyOfRange(back, 1, back.length));
        }
        // both counters wrap back to their start at Integer.MAX_VALUE and stay in step
        client.sendCounter = server.recvCounter = Integer.MAX_VALUE - 1;
        byte[] back = server.unframe(client.frame(new byte[] { 0, 2, 5 }));
        assertArrayEquals(new byte[] { 0, 2, 5 }, Arrays.copyOfRange(back, 1, back.length));
        assertEquals(7249722, client.sendCounter);
        assertEquals(7249722, server.recvCounter);
        assertTrue(!mismatchLogged());
        // a damaged checksum is reported and the packet is still decoded
        byte[] framed = client.frame(new byte[] { 0, 2, 1, 5 });
        // Flips the lowest bit of the checksum byte and leaves the payload untouched.
        framed[0] ^= 1;
        back = server.unframe(framed);
        assertArrayEquals(new byte[] { 0, 2, 1, 5 }, Arrays.copyOfRange(back, 1, back.length));
        assertTrue(mismatchLogged());
    }

    @Test
    public void majorByteSelectsTheHandler() throws Exception {
        Link link = new Link();
        PacketParser parser = new PacketParser(link);
        // [checksum][flag][major][minor][body]
        int[][] groups = { { 1, 0 }, { 30, 0 }, { 2, 1 }, { 3, 2 }, { 21, 2 }, { 49, 2 }, { 6, 3 }, { 18, 3 } };
        for (int[] g : groups) {
            parser.parsePacket(new byte[] { 0, 0, (byte) g[0], 5, 9 });
            // For major 1 the expected string is "261:3": 1 << 8 | 5 = 261, and 3 is the five-byte
            // packet less its checksum and flag.
            assertEquals("major " + g[0], (g[0] << 8 | 5) + ":3", handlers[g[1]].got.lastElement());
        }
        // Summing over all recorders before and after shows the dropped packets reached no handler
        // at all.
        int delivered = 0;
        for (Recorder r : handlers) delivered += r.got.size();
        // an unknown major byte, a packet flagged as ciphered and a cut-off packet are dropped
        for (byte[] p : new byte[][] { { 0, 0, 0, 5, 9 }, { 0, 0, 50, 1 }, { 0, 0, -1, 1 }, { 0, 1, 2, 1, 9 }, { 0, 0, 2 } })
            parser.parsePacket(p);
        int after = 0;
        for (Recorder r : handlers) after += r.got.size();
        assertEquals(delivered, after);
        // 269 carries the sender's clock back: the quality is the round trip
        long sent = GameScreen.getTime() - 1000;
        byte[] echo = new byte[12];
        echo[2] = 1;
        echo[3] = 13;
        // Writes the long big-endian into bytes 4 to 11; bytes 2 and 3 make the type 1 << 8 | 13 =
        // 269.
        for (int i = 0; i < 8; i++) echo[4 + i] = (byte) (sent >> (56 - 8 * i));
        parser.parsePacket(echo);
        assertTrue(link.pingAnswered);
        assertTrue("quality " + link.getQuality(), link.getQuality() >= 1000 && link.getQuality() < 2000);
        // After the ping is handled, 269 still reaches group 0, with the 10 bytes after checksum
        // and flag.
        assertEquals("269:10", handlers[0].got.lastElement());
    }

    @Test
    public void closingASocketLinkDropsBothStreams() throws Exception {
        // Loopback with a backlog of 1, since the only connection needed is the one the link
        // makes.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            SocketConnection link = new SocketConnection("socket://127.0.0.1:" + listener.getLocalPort());
            link.send(null);
            try (Socket peer = listener.accept()) {
                // Polls every 10 ms for up to 10 seconds until the link reports state 2; if time
                // runs out, the assertion after the loop fails.
                for (long end = System.currentTimeMillis() + 10000; link.getState() != 2 && System.currentTimeMillis() < end; )
                    Thread.sleep(10);
                assertEquals(2, link.getState());
                link.close();
                assertTrue(link.isClosed());
                // close must also set both stream fields to null, not only mark the link closed.
                assertNull(link.input);
                assertNull(link.output);
            }
        }
    }

    @Test
    public void datagramLinkReadsTheFlagAfterTheChecksum() throws Exception {
        DatagramConnection link = new DatagramConnection("datagram://127.0.0.1:1");
        // The private queue is reached by reflection so that packets can be fed in without any
        // datagram on the wire.
        Field f = DatagramConnection.class.getDeclaredField("queue");
        f.setAccessible(true);
        Vector queue = (Vector) f.get(link);
        Link server = new Link();
        // [flag][type: top two bits select the handler][body]; the second is flagged as ciphered
        byte[][] payloads = { { 0, 0x42, 0x01, 7 }, { 1, 0x42, 0x01, 7 } };
        for (byte[] p : payloads) {
            Packet packet = new Packet();
            packet.seq = link.sequence - 1;
            // Framed by a Link playing the server, so the checksum comes first and the flag after
            // it.
            packet.data = server.frame(p);
            queue.addElement(packet);
            link.processIncoming(0);
        }
        // 0x42 0x01 reads as 0x4201: the top bits 01 pick handlers[1] and the remaining 0x0201 is
        // 513; the ciphered second payload added nothing.
        assertEquals(Arrays.asList("513:1"), handlers[1].got);
    }
}
