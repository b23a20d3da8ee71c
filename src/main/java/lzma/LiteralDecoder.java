/*
 * Plain holder of LZMA literal-coding settings and the literal coder array they index. It has
 * package-visible fields and no behaviour.
 */
package lzma;

/**
 * The lc high bits of the previous byte and the lp low bits of the position choose one of 1 << (lc
 * + lp) literal coders; lpMask is (1 << lp) - 1.
 */
final class LiteralDecoder
{
    int lc;
    int lp;
    int lpMask;
    LiteralProbs[] literalCoders;
}
