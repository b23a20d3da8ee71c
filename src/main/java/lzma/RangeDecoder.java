/*
 * Binary range decoder reading an InputStream through a 1024-byte buffer. decodeBit splits range
 * by an adaptive 11-bit probability and updates that probability; decodeDirectBits reads bits at
 * even odds. Both shift in another byte whenever range falls below 2^24. setInput and then
 * initialize must run before any decoding.
 */
package lzma;

import java.io.IOException;
import java.io.InputStream;

public final class RangeDecoder
{
    private int range;
    private int code;
    private InputStream input;
    private byte[] buffer;
    private int bufferPos = 0;
    /**
     * Static, so the counts are shared by all instances and reset by each setInput.
     */
    private static int bytesRead = 0;
    private static int inputSize = 0;

    private static void readFully(InputStream stream, byte[] data)
            throws IOException
    {
        int count = data.length;
        int offset = 0;
        // the last block only reads what is left of the input
        if ((bytesRead += data.length) > inputSize)
        {
            // With inputSize 2500, the third 1024-byte block reads only 2500 - 2048 = 452 bytes.
            count = inputSize - (bytesRead - data.length);
            offset = 0;
        }
        while (count - offset != 0)
            offset += stream.read(data, offset, count - offset);
    }

    public static void initProbs(short[] probs)
    {
        // 1024 is half of the 2048 scale, giving equal odds for 0 and 1.
        for (int i = 0; i < probs.length; i++)
            probs[i] = 1024;
    }

    private int readByte()
            throws IOException
    {
        if (this.bufferPos >= this.buffer.length)
        {
            readFully(this.input, this.buffer);
            this.bufferPos = 0;
        }
        return (this.buffer[(this.bufferPos++)] & 0xFF);
    }

    public final int decodeDirectBits(int numBits)
            throws IOException
    {
        int result = 0;
        for (int j = numBits; j != 0; j--)
        {
            this.range >>>= 1;
            // bit is 1 when code is below the halved range; the output bit is its inverse, and
            // code drops by range only when a 1 is output.
            int bit = this.code - this.range >>> 31;
            this.code -= this.range & bit - 1;
            result = result << 1 | 1 - bit;
            if ((this.range & 0xFF000000) == 0)
            {
                this.code = (this.code << 8 | readByte());
                this.range <<= 8;
            }
        }
        return (result);
    }

    public final int decodeBit(short[] probs, int index)
            throws IOException
    {
        short prob = probs[index];

        // Starting from prob 1024, a decoded 0 raises it to 1024 + 32 = 1056 and a 1 lowers it to
        // 992.
        int bound = (this.range >>> 11) * prob;
        int result;
        // unsigned comparison of code against bound
        if ((this.code ^ 0x80000000) < (0x80000000 ^ bound))
        {
            this.range = bound;
            probs[index] = (short) (prob + (2048 - prob >>> 5));
            if ((this.range & 0xFF000000) == 0)
            {
                this.code = (this.code << 8 | readByte());
                this.range <<= 8;
            }
            result = 0;
        } else
        {
            this.range -= bound;
            this.code -= bound;
            probs[index] = (short) (prob - (prob >>> 5));
            if ((this.range & 0xFF000000) == 0)
            {
                this.code = (this.code << 8 | readByte());
                this.range <<= 8;
            }
            result = 1;
        }
        return (result);
    }

    public final void release()
    {
        this.input = null;
    }

    public final void setInput(InputStream stream)
            throws IOException
    {
        this.input = stream;
        this.buffer = new byte[1024];
        this.bufferPos = 0;
        bytesRead = 0;
        try
        {
            // available() is taken as the total input length, which limits the final block read.
            inputSize = stream.available();
            readFully(stream, this.buffer);
        } catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    public final void initialize()
            throws IOException
    {
        this.code = 0;
        this.range = -1;
        // Five bytes are shifted into a 32-bit code, so the first byte is shifted out entirely.
        for (int i = 0; i < 5; i++)
            this.code = (this.code << 8 | readByte());
    }
}
