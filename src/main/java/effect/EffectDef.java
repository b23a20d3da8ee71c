/*
 * Reads one particle effect definition from a stream into public fields: an emitter shape with its
 * area bytes, four flags packed into bits, counts and timings, a sprite index and a list of
 * commands. EffectManager.create turns a loaded definition into an Emitter plus one modifier per
 * command.
 */
package effect;

import java.io.DataInputStream;
import java.io.IOException;

public final class EffectDef {
    public int particleCount;
    public int duration;
    public int batchSize;
    public int spawnInterval;
    public int shape;
    public byte[] area;
    public int flags;
    public int spriteIndex;
    public byte[][] commands;

    public EffectDef() {
        // Stays -1 until read() replaces it with the stream value.
        this.spriteIndex = -1;
    }

    public final void read(final DataInputStream dataInputStream) throws IOException {
        this.shape = dataInputStream.readByte();
        // Counts in this format are signed bytes, so a length byte above 127 comes out negative
        // and the array allocation throws.
        final byte areaLength = dataInputStream.readByte();
        this.area = new byte[areaLength];
        for (int i = 0; i < areaLength; ++i) {
            this.area[i] = dataInputStream.readByte();
        }
        // Four booleans are packed into bits 0-3. EffectManager reads bit 0 as random position,
        // bit 1 as wrap, bit 2 as "use direction" and bit 3 as fixed.
        this.flags = (dataInputStream.readBoolean() ? 1 : 0);
        this.flags |= (dataInputStream.readBoolean() ? 1 : 0) << 1;
        this.flags |= (dataInputStream.readBoolean() ? 1 : 0) << 2;
        this.flags |= (dataInputStream.readBoolean() ? 1 : 0) << 3;
        // The stream order is fixed.
        this.particleCount = dataInputStream.readByte();
        this.duration = dataInputStream.readShort();
        this.batchSize = dataInputStream.readByte();
        this.spawnInterval = dataInputStream.readByte();
        this.spriteIndex = dataInputStream.readShort();
        final byte commandCount = dataInputStream.readByte();
        this.commands = new byte[commandCount][];
        for (int j = 0; j < commandCount; ++j) {
            // first byte is the command type, followed by its arguments
            final byte commandType = dataInputStream.readByte();
            final byte argCount = dataInputStream.readByte();
            // One slot more than argCount, so the type sits at index 0 and the arguments at 1
            // onward. A type 3 command with 3 arguments becomes 4 bytes, which EffectManager reads
            // by position.
            this.commands[j] = new byte[argCount + 1];
            this.commands[j][0] = commandType;
            for (int k = 1; k < this.commands[j].length; ++k) {
                this.commands[j][k] = dataInputStream.readByte();
            }
        }
    }
}
