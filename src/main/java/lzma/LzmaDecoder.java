/*
 * Decodes an LZMA-style compressed stream into an OutputStream. setProperties must succeed first:
 * it reads the five property bytes, builds the literal and length coders and sizes the shared
 * OutWindow, all of which decode then uses. decode resets every probability, starts the
 * RangeDecoder on the input, and loops. On each step it reads an isMatch bit, then either decodes
 * one literal byte or decodes a match and copies it out of the window. A match uses a new distance
 * or one of the four recent distances rep0 to rep3. It stops after outSize bytes, or at the end
 * marker when outSize is negative, and returns false for a distance it rejects.
 */
package lzma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LzmaDecoder
{
    private OutWindow window = new OutWindow();
    private RangeDecoder rangeDecoder = new RangeDecoder();
    /**
     * Indexed by state times 16 plus position state: twelve states by up to sixteen position
     * states.
     */
    private short[] isMatch = new short[192];
    /**
     * One probability per state, 0 to 11, as are the other rep tables.
     */
    private short[] isRep = new short[12];
    private short[] isRepG0 = new short[12];
    private short[] isRepG1 = new short[12];
    private short[] isRepG2 = new short[12];
    private short[] isRep0Long = new short[192];
    /**
     * One 6-bit slot tree per length bucket, chosen by min(len - 2, 3).
     */
    private BitTreeDecoder[] posSlotDecoders = new BitTreeDecoder[4];
    /**
     * Reverse-tree probabilities for slots 4 to 13; slot 13 uses offset 82 plus indices up to 31,
     * ending at entry 113.
     */
    private short[] posDecoders = new short[114];
    private BitTreeDecoder alignDecoder = new BitTreeDecoder(4);
    private LenDecoder lenDecoder = new LenDecoder((byte) 0);
    private LenDecoder repLenDecoder = new LenDecoder((byte) 0);
    private LiteralDecoder literalProps = new LiteralDecoder();
    private int posMask;
    /**
     * The -1 makes the first setProperties call always allocate the window.
     */
    private int dictSize = -1;
    private int dictSizeCheck = -1;

    public LzmaDecoder()
    {
        for (int i = 0; i < 4; i++)
            this.posSlotDecoders[i] = new BitTreeDecoder(6);
    }

    public final boolean decode(InputStream in, OutputStream out, long outSize)
            throws IOException
    {
        this.rangeDecoder.setInput(in);
        OutWindow outWindow = this.window;
        outWindow.close();
        outWindow.out = out;
        outWindow.flushPos = 0;
        outWindow.pos = 0;
        RangeDecoder.initProbs(this.isMatch);
        RangeDecoder.initProbs(this.isRep0Long);
        RangeDecoder.initProbs(this.isRep);
        RangeDecoder.initProbs(this.isRepG0);
        RangeDecoder.initProbs(this.isRepG1);
        RangeDecoder.initProbs(this.isRepG2);
        RangeDecoder.initProbs(this.posDecoders);
        LiteralDecoder props = this.literalProps;
        // The shift is by the sum, since + binds tighter than <<: lc 3 and lp 0 give 8 coders.
        int numCoders = 1 << props.lc + props.lp;
        for (int j = 0; j < numCoders; j++)
            RangeDecoder.initProbs(props.literalCoders[j].probs);
        for (int j = 0; j < 4; j++)
            RangeDecoder.initProbs(this.posSlotDecoders[j].probs);
        this.lenDecoder.initProbs();
        this.repLenDecoder.initProbs();
        RangeDecoder.initProbs(this.alignDecoder.probs);
        this.rangeDecoder.initialize();
        // rep0 to rep3 hold the four most recent match distances minus one, so 0 means the byte
        // just written.
        int rep1 = 0;
        int rep0 = 0;
        byte prevByte = 0;
        // State 0 to 6 means the last item was a literal and 7 to 11 a match; it picks
        // probabilities and is updated after each item.
        int state = 0;
        long nowPos = 0L;
        int rep2 = 0;
        int rep3 = 0;
        // A negative outSize means decode until the end marker.
        while ((outSize < 0L) || (nowPos < outSize))
        {
            int posState = (int) nowPos & this.posMask;
            if (this.rangeDecoder.decodeBit(this.isMatch, (state << 4) + posState) == 0)
            {
                // The context is the top lc bits of the previous byte plus the low lp bits of the
                // position placed above them; with lc 3, lp 0 and previous byte 0xA5 the coder is
                // 0xA5 >>> 5 = 5.
                int posBits = ((int) nowPos & props.lpMask) << props.lc;
                LiteralProbs coder = props.literalCoders[(((prevByte & 0xFF) >>> 8 - props.lc) + posBits)];
                if (state >= 7)
                {
                    // literal after a match: decoded against the byte at distance rep0
                    RangeDecoder decoder = this.rangeDecoder;
                    byte matchByte = outWindow.getByte(rep0);
                    int symbol = 1;
                    while (true)
                    {
                        // Each step feeds the next match-byte bit, top first, into the index; at
                        // the first disagreement the rest is decoded as a plain literal.
                        int matchBit = matchByte >> 7 & 1;
                        matchByte <<= 1;
                        int bit = decoder.decodeBit(coder.probs, (matchBit + 1 << 8) + symbol);
                        symbol = symbol << 1 | bit;
                        if (matchBit != bit)
                        {
                            while (symbol < 256)
                                symbol = decoder.decodeBit(coder.probs, symbol) | symbol << 1;
                        } else if (symbol < 256)
                            continue;
                        prevByte = (byte) symbol;
                        break;
                    }
                } else
                {
                    RangeDecoder decoder = this.rangeDecoder;
                    // symbol starts at 1 and gains one bit per step; after eight bits it lies in
                    // 256 to 511 and the byte cast keeps the low eight.
                    int symbol = 1;
                    do
                    {
                        symbol = decoder.decodeBit(coder.probs, symbol) | symbol << 1;
                    } while (symbol < 256);
                    prevByte = (byte) symbol;
                }
                outWindow.buffer[outWindow.pos++] = prevByte;
                // A full window is written out and wrapped back to the start by flush.
                if (outWindow.pos >= outWindow.windowSize)
                    outWindow.flush();
                // State after a literal: 0 to 3 go to 0, 4 to 9 drop by 3, and 10 or 11 drop by 6,
                // so 7 becomes 4.
                if (state < 4)
                    state = 0;
                else if (state < 10)
                    state -= 3;
                else
                    state -= 6;
                nowPos += 1L;
            } else
            {
                int len;
                // A 1 here means a rep match, which reuses one of the four saved distances.
                if (this.rangeDecoder.decodeBit(this.isRep, state) == 1)
                {
                    len = 0;
                    if (this.rangeDecoder.decodeBit(this.isRepG0, state) == 0)
                    {
                        // A 0 here is a short rep: one byte at rep0, with no length decoded.
                        if (this.rangeDecoder.decodeBit(this.isRep0Long, (state << 4) + posState) == 0)
                        {
                            state = state < 7 ? 9 : 11;
                            len = 1;
                        }
                    } else
                    {
                        // The chosen older distance moves to rep0 and those ahead of it shift back
                        // one place, keeping the rest in order.
                        int distance;
                        if (this.rangeDecoder.decodeBit(this.isRepG1, state) == 0)
                        {
                            distance = rep1;
                        } else
                        {
                            if (this.rangeDecoder.decodeBit(this.isRepG2, state) == 0)
                            {
                                distance = rep2;
                            } else
                            {
                                distance = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = distance;
                    }
                    if (len == 0)
                    {
                        // Rep lengths come from the separate repLenDecoder and are at least 2.
                        len = this.repLenDecoder.decode(this.rangeDecoder, posState) + 2;
                        state = state < 7 ? 8 : 11;
                    }
                } else
                {
                    // A new match decodes its length first, since the length bucket picks which
                    // slot tree decodes the distance.
                    len = this.lenDecoder.decode(this.rangeDecoder, posState) + 2;
                    state = state < 7 ? 7 : 10;
                    int lenToPosState = len - 2;
                    if (lenToPosState >= 4)
                        lenToPosState = 3;
                    int posSlot = this.posSlotDecoders[lenToPosState].decode(this.rangeDecoder);
                    // Slots 0 to 3 are distances themselves; higher slots give a base plus
                    // numDirectBits extra bits, so slot 9 has 3 extra bits and base 3 << 3 = 24,
                    // covering 24 to 31.
                    if (posSlot >= 4)
                    {
                        int numDirectBits = (posSlot >> 1) - 1;
                        int base = (posSlot & 0x1 | 0x2) << numDirectBits;
                        if (posSlot < 14)
                        {
                            short[] probs = this.posDecoders;
                            // The offset places each slot's tree in its own part of posDecoders;
                            // slot 4 gets offset -1, so its single bit uses index 0.
                            int offset = base - posSlot - 1;
                            RangeDecoder decoder = this.rangeDecoder;
                            int index = 1;
                            int reverse = 0;
                            for (int bitIndex = 0; bitIndex < numDirectBits; bitIndex++)
                            {
                                int bit = decoder.decodeBit(probs, offset + index);
                                index = (index << 1) + bit;
                                // Bits arrive low bit first and are gathered into reverse.
                                reverse |= bit << bitIndex;
                            }
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            rep0 = base + reverse;
                        } else
                        {
                            // Large distances take their middle bits at fixed odds and their low
                            // four bits from the reverse-decoded align tree.
                            int distance = (this.rangeDecoder.decodeDirectBits(numDirectBits - 4) << 4) + base;
                            BitTreeDecoder align = this.alignDecoder;
                            RangeDecoder decoder = this.rangeDecoder;
                            int reverse = 0;
                            int index = 1;
                            for (int bitIndex = 0; bitIndex < align.numBits; bitIndex++)
                            {
                                int bit = decoder.decodeBit(align.probs, index);
                                index = (index << 1) + bit;
                                reverse |= bit << bitIndex;
                            }
                            distance += reverse;
                            if (distance < 0)
                            {
                                // -1 is the end-of-stream marker
                                if (distance != -1)
                                    return (false);
                                break;
                            }
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            rep0 = distance;
                        }
                    } else
                    {
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        rep0 = posSlot;
                    }
                }
                // Rejects a distance that reaches before the first byte written or beyond the
                // dictionary size.
                if ((rep0 >= nowPos) || (rep0 >= this.dictSizeCheck))
                    return (false);
                int from = outWindow.pos - rep0 - 1;
                if (from < 0)
                    from += outWindow.windowSize;
                // Copies one byte at a time, so a distance shorter than the length repeats bytes:
                // rep0 0 with len 3 writes the last byte three more times.
                for (int remaining = len; remaining != 0; remaining--)
                {
                    if (from >= outWindow.windowSize)
                        from = 0;
                    outWindow.buffer[outWindow.pos++] = outWindow.buffer[from++];
                    if (outWindow.pos >= outWindow.windowSize)
                        outWindow.flush();
                }
                nowPos += len;
                // The last copied byte becomes the context for the next literal.
                prevByte = this.window.getByte(0);
            }
        }
        // Writes whatever is left, then drops both stream references.
        this.window.flush();
        this.window.close();
        this.rangeDecoder.release();
        return (true);
    }

    public final boolean setProperties(byte[] properties)
    {
        if (properties.length < 5)
            return (false);
        // Byte 0 packs (pb * 5 + lp) * 9 + lc; 0x5D, which is 93, gives lc 3, lp 0 and pb 2.
        int value = properties[0] & 0xFF;
        int lc = value % 9;
        value /= 9;
        int lp = value % 5;
        int pb = value / 5;
        int dictionarySize = 0;
        // Bytes 1 to 4 are the dictionary size, little-endian; 00 00 01 00 gives 65536.
        for (int n = 0; n < 4; n++)
            dictionarySize += ((properties[(1 + n)] & 0xFF) << (n << 3));
        if (lc > 8)
            return (false);
        if (lp > 4)
            return (false);
        if (pb > 4)
            return (false);
        LiteralDecoder props = this.literalProps;
        // Literal coders are rebuilt only when lc or lp change, since their count is 1 << (lc +
        // lp).
        if ((props.literalCoders == null) || (props.lc != lc) || (props.lp != lp))
        {
            props.lp = lp;
            props.lpMask = ((1 << lp) - 1);
            props.lc = lc;
            int numCoders = 1 << props.lc + props.lp;
            props.literalCoders = new LiteralProbs[numCoders];
            for (int i = 0; i < numCoders; i++)
                props.literalCoders[i] = new LiteralProbs();
        }
        int numPosStates = 1 << pb;
        this.lenDecoder.ensurePosStates(numPosStates);
        this.repLenDecoder.ensurePosStates(numPosStates);
        this.posMask = (numPosStates - 1);
        // A size whose last byte has its top bit set reads as negative and is rejected.
        if (dictionarySize < 0)
            return (false);
        if (this.dictSize != dictionarySize)
        {
            this.dictSize = dictionarySize;
            // dictSizeCheck is at least 1 and the buffer at least 4096 bytes. The buffer is kept
            // when its size is unchanged.
            this.dictSizeCheck = Math.max(this.dictSize, 1);
            OutWindow outWindow = this.window;
            int size = Math.max(this.dictSizeCheck, 4096);
            if ((outWindow.buffer == null) || (outWindow.windowSize != size))
                outWindow.buffer = new byte[size];
            outWindow.windowSize = size;
            outWindow.pos = 0;
            outWindow.flushPos = 0;
        }
        return (true);
    }
}
