/*
 * Draws UI text on an Android Canvas through one shared Paint, sized from currentFont each time
 * text is measured or drawn. appendChar fills three parallel arrays of characters, colours and
 * outline colours. drawBuffered paints them one character at a time, advancing by each measured
 * width, then empties the buffer. The single instance from getInstance owns both the buffer and
 * the Paint.
 */
package app.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import app.canvas.Font;
import app.canvas.Graphics;

/**
 * Outlined text drawing for the UI. Characters are buffered with their colours by appendChar and
 * drawn as one run by drawBuffered. Text is placed by its top-left corner. Style: 1 plain, bit 2
 * or 8 an outline all round, bit 4 a shadow one pixel down and right.
 */
public final class TextRenderer {

    private static TextRenderer instance;

    public Font defaultFont = new Font(14);
    public Font altFont = new Font(14);
    /**
     * Measuring and drawing use only currentFont, which starts as defaultFont.
     */
    public Font currentFont = defaultFont;

    private final Paint paint = new Paint();
    private char[] chars = new char[64];
    private int[] colors = new int[64];
    private int[] outlines = new int[64];
    private int length;

    private TextRenderer() {
        paint.setAntiAlias(true);
    }

    public static TextRenderer getInstance() {
        if (instance == null) instance = new TextRenderer();
        return instance;
    }

    private Paint measure() {
        // The size is set again on every call, so a change of currentFont takes effect on the next
        // measure or draw.
        paint.setTextSize(currentFont.getTextSize());
        return paint;
    }

    public int charWidth(char c) {
        // Widths round up to whole pixels, so a 7.2 px glyph counts as 8.
        return (int) Math.ceil(measure().measureText(String.valueOf(c)));
    }

    public int stringWidth(String s) {
        return s == null ? 0 : (int) Math.ceil(measure().measureText(s));
    }

    public void appendChar(char c, int color, int outlineColor) {
        if (length == chars.length) {
            // All three arrays double together, keeping their indices aligned: 64 slots become
            // 128.
            char[] c2 = new char[length << 1]; System.arraycopy(chars, 0, c2, 0, length); chars = c2;
            int[] k2 = new int[length << 1]; System.arraycopy(colors, 0, k2, 0, length); colors = k2;
            int[] o2 = new int[length << 1]; System.arraycopy(outlines, 0, o2, 0, length); outlines = o2;
        }
        chars[length] = c;
        colors[length] = color;
        outlines[length] = outlineColor;
        ++length;
    }

    // Draws the buffered characters from (x, y) in style mode, then empties the buffer
    public void drawBuffered(Graphics g, int x, int y, int mode) {
        for (int i = 0; i < length; ++i) {
            draw(g, String.valueOf(chars[i]), x, y, mode, colors[i], outlines[i]);
            x += charWidth(chars[i]);
        }
        length = 0;
    }

    // One colour per entry, running from c1 to c2
    public static void fillGradient(int[] out, int c1, int c2) {
        final int n = out.length;
        for (int i = 0; i < n; ++i) {
            // A single entry uses divisor 1 and so gets c1, and with n entries the last gets c2
            // exactly. For example, n = 3 from blue 0 to 255 gives 0, 127, 255.
            final int d = n > 1 ? n - 1 : 1;
            final int r = (c1 >> 16 & 0xFF) + ((c2 >> 16 & 0xFF) - (c1 >> 16 & 0xFF)) * i / d;
            final int gr = (c1 >> 8 & 0xFF) + ((c2 >> 8 & 0xFF) - (c1 >> 8 & 0xFF)) * i / d;
            final int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * i / d;
            // Alpha is always forced opaque. The alpha bytes of c1 and c2 are ignored.
            out[i] = 0xFF000000 | r << 16 | gr << 8 | b;
        }
    }

    public static void drawStyledString(Graphics g, String s, int x, int y, int style, int color, int outline) {
        // Null or empty strings draw nothing. Others go through the shared instance and its Paint.
        if (s == null || s.length() == 0) return;
        getInstance().draw(g, s, x, y, style, color, outline);
    }

    private void draw(Graphics g, String s, int x, int y, int style, int color, int outline) {
        final Canvas canvas = g.getCanvas();
        final Paint p = measure();
        // ascent is negative, so subtracting it puts the baseline below y and the text's top at y.
        final float base = y - p.getFontMetrics().ascent;
        // Mask 10 tests bits 2 and 8. The outline is four copies, one pixel left, right, up and
        // down.
        if (style != 1 && (style & 10) != 0) {
            p.setColor(outline);
            canvas.drawText(s, x - 1, base, p);
            canvas.drawText(s, x + 1, base, p);
            canvas.drawText(s, x, base - 1, p);
            canvas.drawText(s, x, base + 1, p);
        }
        if (style != 1 && (style & 4) != 0) {
            p.setColor(outline);
            canvas.drawText(s, x + 1, base + 1, p);
        }
        // The main text is drawn last, so outline and shadow copies stay behind it.
        p.setColor(color);
        canvas.drawText(s, x, base, p);
    }
}
