/*
 * Decodes a numBits-wide number one bit at a time, most significant first, with one adaptive
 * probability per tree node.
 */
package lzma;

import java.io.IOException;

public final class BitTreeDecoder
{
    int numBits;
    short[] probs;

    public BitTreeDecoder(int numBits)
    {
        this.numBits = numBits;
        this.probs = new short[1 << numBits];
    }

    public final int decode(RangeDecoder decoder)
            throws IOException
    {
        // With numBits 3 and bits 1, 0, 1, i goes 1, 3, 6, 13, and subtracting 8 gives 5; slot 0
        // of probs is never read.
        int i = 1;
        for (int j = this.numBits; j != 0; j--)
            i = (i << 1) + decoder.decodeBit(this.probs, i);
        return (i - (1 << this.numBits));
    }
}
