/*
 * Decodes a match-length offset in three ranges chosen by two choice bits: 0 to 7 or 8 to 15 from
 * per-position-state 3-bit trees, or 16 to 271 from one shared 8-bit tree.
 */
package lzma;

import java.io.IOException;

public final class LenDecoder
{
    private short[] choice;
    private BitTreeDecoder[] low;
    private BitTreeDecoder[] mid;
    private BitTreeDecoder high;
    private int posCount;

    public LenDecoder()
    {
    }

    /**
     * Only this constructor allocates the arrays; sixteen slots cover the largest position-state
     * count, and ensurePosStates fills them later.
     */
    LenDecoder(byte unused)
    {
        this.choice = new short[2];
        this.low = new BitTreeDecoder[16];
        this.mid = new BitTreeDecoder[16];
        this.high = new BitTreeDecoder(8);
        this.posCount = 0;
    }

    public final int decode(RangeDecoder decoder, int posState)
            throws IOException
    {
        if (decoder.decodeBit(this.choice, 0) == 0)
            return (this.low[posState].decode(decoder));
        if (decoder.decodeBit(this.choice, 1) == 0)
            return (this.mid[posState].decode(decoder) + 8);
        return (this.high.decode(decoder) + 8 + 8);
    }

    public final void initProbs()
    {
        RangeDecoder.initProbs(this.choice);
        // Only the posCount trees already created are reset, so ensurePosStates must run before
        // this.
        for (int i = 0; i < this.posCount; i++)
        {
            RangeDecoder.initProbs(this.low[i].probs);
            RangeDecoder.initProbs(this.mid[i].probs);
        }
        RangeDecoder.initProbs(this.high.probs);
    }

    public final void ensurePosStates(int numPosStates)
    {
        // Only grows: a smaller later count keeps the extra trees.
        while (this.posCount < numPosStates)
        {
            this.low[this.posCount] = new BitTreeDecoder(3);
            this.mid[this.posCount] = new BitTreeDecoder(3);
            this.posCount += 1;
        }
    }
}
