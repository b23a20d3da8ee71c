/*
 * Holds each theme's colours as public static arrays that Painter and Widget read at position
 * themeIndex when they paint. As initialised, every table has one entry, so 0 is the only theme
 * index that reads without an ArrayIndexOutOfBoundsException.
 */
package app.ui;

/**
 * Theme colour tables, indexed by themeIndex. One theme: dark panels, light text. All values are
 * ARGB, opaque except the translucent panel.
 */
public final class Skin {

    /**
     * Shared by all drawing code and read on every paint, so changing it switches every themed
     * colour at once; Painter.fillBar also folds it into its style numbers.
     */
    public static int themeIndex = 0;

    public static int[] colors = { 0xFFE8D8B0 };
    public static int[] shadows = { 0xFF403020 };
    public static int[] textColors = { 0xFFFFFFFF };
    public static int[] shadowColors = { 0xFF000000 };
    public static int[] highlightColors = { 0xFFFFE080 };
    public static int[] fillColors = { 0xFF605040 };
    public static int[] borderColors = { 0xFFC0A060 };
    public static int[] themeColors = { 0xFFFFFFFF };
    public static int[] hoverColors = { 0xFFFFFF00 };
    public static int[] hoverShadowColors = { 0xFF600000 };
    public static int[] focusColors = { 0xFF2060A0 };
    public static int[] pressedColors = { 0xFFFF8000 };
    public static int[] frameColors = { 0xFFFFD040 };
    public static int[] fullBackground = { 0xFF182030 };
    public static int[] panelColor = { 0xE0202838 };
    public static int[] statusColor = { 0xFFFFFFFF };
    public static int[] statusBackground = { 0xFF303848 };
    public static int[] smallBorder = { 0xFFC0A060 };
    public static int[] hintColor = { 0xFFFFFFE0 };
    public static int[] hintTextColor = { 0xFFFFFFE0 };
    public static int[] scrollColor = { 0xFFC0A060 };
    public static int[] titleColor = { 0xFFFFE080 };
    public static int[] titleShadow = { 0xFF000000 };
}
