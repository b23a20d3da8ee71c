/*
 * Decodes two prepared LZMA streams with one LzmaDecoder and compares the output with known text.
 * setProperties and decode are called again for the second stream on the same object, which checks
 * that the decoder can be reused. The decode helper splits each stream into header and body
 * following the layout in the comment, and asserts that both calls report success.
 */
package lzma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LzmaDecoderTest {
    // "LZMA alone" streams: 5 property bytes, 8-byte little-endian size (-1: up to the end marker), data
    private static final String FIRST = "5d00100000400000000000000000331a4aac0c72bf9129da05df7a0274eb8275e004f999fffffdca6000";
    private static final String SECOND = "5d00100000ffffffffffffffff003a1a08ce76d98df7eba055c4ba0cda42ccdfd2dbc356287dae7624a3db2ad34a71c0d66311a81fc8affed9bbdffffff2cef000";

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        // Two hex digits make one byte: parseInt gives 0 to 255 and the cast keeps the low eight
        // bits, so "ff" becomes -1.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static byte[] decode(LzmaDecoder decoder, byte[] stream) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream));
        byte[] props = new byte[5];
        in.readFully(props);
        long size = 0;
        // Byte i is shifted left by 8 * i bits. Eight 0xFF bytes fill all 64 bits and give -1. The
        // cast to long comes before the shift because an int shift count wraps at 32, which would
        // corrupt i of 4 and above.
        for (int i = 0; i < 8; i++) size |= (long) in.readUnsignedByte() << (8 * i);
        assertTrue(decoder.setProperties(props));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The rest of the stream is passed as the body, and the size read above tells decode where
        // to stop.
        assertTrue(decoder.decode(in, out, size));
        return out.toByteArray();
    }

    @Test
    public void oneDecoderDecodesTwoStreamsInTurn() throws IOException {
        LzmaDecoder decoder = new LzmaDecoder();
        assertArrayEquals("first map bytes first map bytes first map bytes first map bytes "
                .getBytes(StandardCharsets.US_ASCII), decode(decoder, hex(FIRST)));
        assertArrayEquals("the second stream, another text entirely ".repeat(3)
                .getBytes(StandardCharsets.US_ASCII), decode(decoder, hex(SECOND)));
    }
}
