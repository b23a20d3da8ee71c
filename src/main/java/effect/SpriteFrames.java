/*
 * Holds one effect sprite's animation frames, each a list of 5-byte parts that place an image from
 * EffectRegistry.images at an offset with a transform. readFrames loads them from a stream, and
 * Emitter calls drawFrame for each visible particle on every update. drawFrame turns the offsets
 * and transforms to one of four orientations before drawing each part through
 * GameData.drawTransformed.
 */
package effect;

import app.canvas.Graphics;
import app.canvas.Image;
import app.game.GameData;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteFrames {
    /**
     * One row per orientation 0-3 and one column per stored transform 0-7, giving the transform
     * actually drawn; row 0 keeps it unchanged.
     */
    private static final int[][] rotationTable = new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 3, 2, 1, 0, 7, 6, 5, 4 },
            { 6, 7, 4, 5, 1, 0, 3, 2 }, { 5, 4, 7, 6, 2, 3, 0, 1 } };
    private byte[][] frames;

    public final void drawFrame(final Graphics graphics, final int x, final int y, int frame, final boolean wrap,
            final int orientation) {
        // With wrap, frame 10 of a 4-frame animation draws frame 2; without it, frames past the
        // end draw nothing.
        if (wrap) {
            frame %= this.frames.length;
        } else if (frame >= this.frames.length) {
            return;
        }
        // each part is 5 bytes: x offset, y offset, transform, image index (high, low)
        final byte[] parts = this.frames[frame];
        final int partCount = parts.length / 5;
        for (int i = 0; i < partCount; ++i) {
            // Two unsigned bytes, high first, cast to short, so indices above 32767 turn negative.
            final short imageIndex = (short) ((parts[i * 5 + 3] & 0xFF) << 8 | (parts[i * 5 + 4] & 0xFF));
            final byte transform = parts[i * 5 + 2];
            final Image image = EffectRegistry.images[imageIndex];
            // Orientation 1 negates both offsets, while 2 and 3 swap them and negate one; any
            // other value draws no parts.
            switch (orientation) {
                case 0: {
                    GameData.drawTransformed(graphics, image, image.getWidth(), image.getHeight(),
                            SpriteFrames.rotationTable[orientation][transform], x + parts[i * 5], y + parts[i * 5 + 1], 20);
                    break;
                }
                case 1: {
                    GameData.drawTransformed(graphics, image, image.getWidth(), image.getHeight(),
                            SpriteFrames.rotationTable[orientation][transform], x - parts[i * 5], y - parts[i * 5 + 1], 40);
                    break;
                }
                case 2: {
                    GameData.drawTransformed(graphics, image, image.getWidth(), image.getHeight(),
                            SpriteFrames.rotationTable[orientation][transform], x + parts[i * 5 + 1], y - parts[i * 5], 36);
                    break;
                }
                case 3: {
                    GameData.drawTransformed(graphics, image, image.getWidth(), image.getHeight(),
                            SpriteFrames.rotationTable[orientation][transform], x - parts[i * 5 + 1], y + parts[i * 5], 24);
                    break;
                }
            }
        }
    }

    public final void readFrames(final DataInputStream dataInputStream) throws IOException {
        // Frame and part counts are signed bytes, matching EffectDef.
        final byte frameCount = dataInputStream.readByte();
        this.frames = new byte[frameCount][];
        for (int i = 0; i < frameCount; ++i) {
            final byte partCount = dataInputStream.readByte();
            // Five bytes per part, laid out as drawFrame reads them.
            this.frames[i] = new byte[partCount * 5];
            for (int j = 0; j < partCount; ++j) {
                for (int k = 0; k < 5; ++k) {
                    this.frames[i][j * 5 + k] = dataInputStream.readByte();
                }
            }
        }
    }
}
