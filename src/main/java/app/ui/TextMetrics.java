package app.ui;

import app.game.GameScreen;
import app.render.TextRenderer;

public final class TextMetrics {

    public short posX;
    public short posY;
    public short height;
    public short viewTop;
    public short viewHeight;

    Painter painter;

    public static byte cjkWidth;
    public static byte lineHeight;

    public TextMetrics() {
        // posX, posY, height, viewTop, viewHeight default to 0
        posX = 0;
        posY = 0;
        height = 0;
        viewTop = 0;
        viewHeight = 0;
        painter = null;
    }

    static {
        cjkWidth = 12;
        lineHeight = 12;
        initMetrics();
    }

    /**
     * Get pixel width of a single character.
     * @param c character to measure
     * @return width in pixels
     */
    public static int measureChar(char c) {
        return TextRenderer.getInstance().charWidth(c);
    }

    /**
     * Get pixel width of a string.
     * @param str string to measure
     * @return width in pixels
     */
    public static int measureString(String str) {
        return TextRenderer.getInstance().stringWidth(str);
    }

    /**
     * Initialize static text metrics from font system.
     */
    public static void initMetrics() {
        TextRenderer tr = TextRenderer.getInstance();
        // Use CJK char as representative (get width)
        cjkWidth = (byte) tr.charWidth('\u4e2d');
        // Line height = font height + 3 (line spacing)
        lineHeight = (byte) (tr.currentFont.getHeight() + 3);
        // Refresh the open form, if any
        if (GameScreen.uiForm != null) {
            GameScreen.uiForm.layout(
                GameScreen.uiForm.outerX, GameScreen.uiForm.outerY);
        }
    }

    /**
     * Reads the renderer on every call, so it follows font changes that the cached cjkWidth picks
     * up only on the next initMetrics.
     */
    public static byte cjkCharWidth() {
        return (byte) TextRenderer.getInstance().charWidth('\u4e2d');
    }

    public static byte defaultLineHeight() {
        return (byte) (TextRenderer.getInstance().currentFont.getHeight() + 3);
    }

    // Vertical overlap check between the two ranges
    public final boolean overlaps() {
        // The edges are not symmetric. The other range starting exactly at posY + height counts as
        // overlap, but this range starting exactly at viewTop + viewHeight does not. With posY
        // 10 and height 12, viewTop 22 overlaps.
        return viewTop <= posY + height && posY < viewTop + viewHeight;
    }
}
