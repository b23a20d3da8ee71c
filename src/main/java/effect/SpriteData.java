package effect;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData {
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public int shape;
    public byte[] data;
    public int flags;
    public int lifetime;
    public byte[][] commands;

    public SpriteData() {
        // -1 until read() fills it in.
        this.lifetime = -1;
    }

    public final void read(final DataInputStream dataInputStream) throws IOException {
        this.shape = dataInputStream.readByte();
        // The length is a signed byte, so more than 127 entries reads as negative and throws.
        final byte dataLength = dataInputStream.readByte();
        this.data = new byte[dataLength];
        for (int i = 0; i < dataLength; ++i) {
            this.data[i] = dataInputStream.readByte();
        }
        // Four booleans are packed into bits 0-3. EffectManager reads bit 0 as random position,
        // bit 1 as mirror, bit 2 as "use direction" and bit 3 as fixed.
        this.flags = (dataInputStream.readBoolean() ? 1 : 0);
        this.flags |= (dataInputStream.readBoolean() ? 1 : 0) << 1;
        this.flags |= (dataInputStream.readBoolean() ? 1 : 0) << 2;
        this.flags |= (dataInputStream.readBoolean() ? 1 : 0) << 3;
        // The stream order is fixed. EffectManager.create passes these, in order, as the emitter's
        // particle count, duration, batch size and spawn interval. It passes lifetime as the
        // sprite index.
        this.offsetX = dataInputStream.readByte();
        this.offsetY = dataInputStream.readShort();
        this.width = dataInputStream.readByte();
        this.height = dataInputStream.readByte();
        this.lifetime = dataInputStream.readShort();
        final byte commandCount = dataInputStream.readByte();
        this.commands = new byte[commandCount][];
        for (int j = 0; j < commandCount; ++j) {
            // first byte is the command type, followed by its arguments
            final byte commandType = dataInputStream.readByte();
            final byte argCount = dataInputStream.readByte();
            // Slot 0 holds the type, so the array is one longer than argCount.
            this.commands[j] = new byte[argCount + 1];
            this.commands[j][0] = commandType;
            for (int k = 1; k < this.commands[j].length; ++k) {
                this.commands[j][k] = dataInputStream.readByte();
            }
        }
    }
}
