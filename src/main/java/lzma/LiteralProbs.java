/*
 * Probabilities for one literal context: one 256-entry block for plain literals and two for
 * literals decoded against a match-byte bit of 0 or 1.
 */
package lzma;

final class LiteralProbs
{
    short[] probs = new short[768];
}
