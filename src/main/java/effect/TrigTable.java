/*
 * Uses one quarter-wave table of 16.16 sines, filled once at class load, to answer sin and cos for
 * any whole-degree angle by reflection. Also offers conversion to and from 16.16, a 16.16 product
 * and a 16.16 square root.
 */
package effect;

/**
 * Fixed-point helpers in 16.16 (65536 = 1.0) and sine and cosine of whole degrees. Angles follow
 * the usual maths orientation, sin(90) = 65536, and may have any sign or size.
 */
public final class TrigTable {
    /**
     * round(sin(d) * 65536) for d = 0..90; the other quadrants come by symmetry.
     */
    private static final int[] SINES = new int[91];

    static {
        for (int i = 0; i <= 90; ++i) {
            SINES[i] = (int) Math.round(Math.sin(Math.toRadians(i)) * 65536.0);
        }
    }

    public static int sin(int degrees) {
        // Folds any int, including negatives, into 0..359: -30 gives (-30 + 360) % 360 = 330.
        final int d = (degrees % 360 + 360) % 360;
        if (d <= 90) {
            return SINES[d];
        }
        if (d <= 180) {
            // The second quadrant mirrors the first: sin(150) reads SINES[30], which is 32768, or
            // 0.5.
            return SINES[180 - d];
        }
        if (d <= 270) {
            // The third and fourth quadrants are the negated first: sin(210) = -SINES[30] =
            // -32768.
            return -SINES[d - 180];
        }
        return -SINES[360 - d];
    }

    public static int cos(int degrees) {
        // Reducing modulo 360 before adding 90 keeps the sum from overflowing near
        // Integer.MAX_VALUE. sin then folds it again.
        return sin(degrees % 360 + 90);
    }

    public static int toFixed(final int value) {
        return value << 16;
    }

    public static int fromFixed(final int value) {
        // Arithmetic shift floors toward negative infinity, so fromFixed(-1) is -1, not 0.
        return value >> 16;
    }

    public static int fixedMul(final int a, final int b) {
        // Multiplying as long keeps the 32.32 intermediate from overflowing before the shift: 2.0
        // * 3.0 is 131072 * 196608 >> 16 = 393216, which is 6.0.
        return (int) ((long) a * b >> 16);
    }

    /**
     * The same 16.16 product as fixedMul.
     */
    public static int multiply(final int a, final int b) {
        return fixedMul(a, b);
    }

    /**
     * Square root of a 16.16 value, also in 16.16; 0 for values of 0 or less.
     */
    public static long sqrt(final long value) {
        if (value <= 0L) {
            return 0L;
        }
        // Shifting by 16 first makes the integer root itself 16.16. For 4.0 (262144), the shifted
        // value is 2^34 and its root is 131072, which is 2.0.
        long root = (long) Math.sqrt(value << 16);
        // corrects the double's rounding to the exact integer root
        while (root * root > value << 16) {
            --root;
        }
        while ((root + 1) * (root + 1) <= value << 16) {
            ++root;
        }
        return root;
    }
}
