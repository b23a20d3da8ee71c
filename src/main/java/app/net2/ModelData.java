package app.net2;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Reads four sections in a fixed order: tiles, frames, motions, motionByState. On an IOException,
 * fields read before the failure stay set and later ones stay null.
 */
final class ModelData {

    public short[][] tiles;

    public byte[][] motions;

    public byte[] motionByState;

    public short[] frames;

    public ModelData(final DataInputStream in) {
        try {
            int count = readCount(in);
            this.tiles = (short[][]) Array.newInstance(short.class, new int[]{count, 2});

            for (int i = 0; i < count; ++i) {
                this.tiles[i][0] = in.readShort();
                this.tiles[i][1] = in.readShort();
            }

            count = readCount(in);
            final short[][] frameLayers = new short[count][];
            int offset = 0;

            int n;
            for (n = 0; n < count; ++n) {
                byte layerCount = in.readByte();
                if (layerCount < 0) { throw new IOException("negative triangle count: " + layerCount); }
                offset += layerCount * 3;
                frameLayers[n] = new short[layerCount * 3];

                for (int t = 0; t < layerCount; ++t) {
                    frameLayers[n][t * 3] = in.readShort();
                    frameLayers[n][t * 3 + 1] = in.readShort();
                    frameLayers[n][t * 3 + 2] = in.readShort();
                }
            }

            // Layout is frameLayers.length+1 header entries, then every frame's layer data. For
            // frames of 1 and 2 layers the length is 2+9+1 = 12, and the header holds 3, 6 and 12.
            this.frames = new short[frameLayers.length + offset + 1];
            n = frameLayers.length;
            offset = 0;

            // Header: start position of each frame, stored biased by -10000
            int pos;
            for (pos = 0; pos <= n; ++pos) {
                // The last header entry equals frames.length, so frame k spans header[k] up to
                // header[k+1].
                if (pos == 0) { offset = frameLayers.length + 1; } else { offset += frameLayers[pos - 1].length; }

                this.frames[pos] = (short) (offset - 10000);
            }

            // Pre-increment below, so the first index lands just after the header.
            pos = frameLayers.length;

            int len;
            for (n = 0; n < frameLayers.length; ++n) { for (len = 0; len < frameLayers[n].length; ++len) { ++pos; this.frames[pos] = frameLayers[n][len]; } }

            n = readCount(in);
            this.motions = new byte[n][];

            for (pos = 0; pos < n; ++pos) {
                len = in.readByte();
                if (len < 0) { throw new IOException("negative face length: " + len); }
                this.motions[pos] = new byte[len];

                for (offset = 0; offset < len; ++offset) { this.motions[pos][offset] = in.readByte(); }
            }

            n = readCount(in);
            if (n > Integer.MAX_VALUE / 15) { throw new IOException("color count too large: " + n); }
            // Fifteen bytes are reserved per entry, but the entries are packed back to back. The
            // check below stops a long entry from overrunning the buffer.
            this.motionByState = new byte[n * 15];
            pos = -1;

            for (len = 0; len < n; ++len) {
                offset = in.readByte();
                if (offset > 0 && pos + offset >= this.motionByState.length) { throw new IOException("color data exceeds buffer"); }

                for (int b = 0; b < offset; ++b) {
                    ++pos;
                    this.motionByState[pos] = in.readByte();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int readCount(final DataInputStream in) throws IOException {
        final int count = in.readInt();
        if (count < 0) { throw new IOException("negative count: " + count); }
        return count;
    }
}
