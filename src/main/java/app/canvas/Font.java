/*
 * Measures the line height of an Android Paint set to the given pixel size once, at construction.
 * It keeps the size so Graphics.setFont can apply it to its own Paint.
 */
package app.canvas;

import android.graphics.Paint;

/**
 * A text face of one pixel size, as Graphics.setFont takes it; its height is the line height of
 * that size.
 */
public final class Font {
    public final int size;
    private final int height;

    public Font(int size) {
        this.size = size;
        Paint p = new Paint();
        p.setTextSize(size);
        Paint.FontMetricsInt fm = p.getFontMetricsInt();
        // ascent is negative, so descent minus ascent is the full height: ascent -15 and descent 4
        // give 19.
        height = fm.descent - fm.ascent;
    }

    public int getHeight() {
        return height;
    }

    public float getTextSize() {
        return size;
    }
}
