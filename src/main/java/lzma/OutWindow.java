/*
 * Circular output buffer for the decoder: bytes are stored at pos, earlier bytes are read back by
 * distance for match copies, and flush writes the unflushed span to out, wrapping pos to 0 once
 * the buffer is full.
 */
package lzma;

import java.io.IOException;
import java.io.OutputStream;

public final class OutWindow
{
    byte[] buffer;
    int pos;
    int windowSize = 0;
    int flushPos;
    OutputStream out;

    public final byte getByte(int distance)
    {
        // Distance 0 is the last byte written; with pos 2 in a 4096-byte window, distance 5 wraps
        // to index 4092.
        int i = this.pos - distance - 1;
        if (i < 0)
            i += this.windowSize;
        return this.buffer[i];
    }

    public final void close()
            throws IOException
    {
        flush();
        this.out = null;
    }

    public final void flush()
            throws IOException
    {
        int size = this.pos - this.flushPos;
        if (size != 0)
        {
            this.out.write(this.buffer, this.flushPos, size);
            // Only a full buffer wraps, so the span from flushPos to pos never crosses the end.
            if (this.pos >= this.windowSize)
                this.pos = 0;
            this.flushPos = this.pos;
        }
    }
}
