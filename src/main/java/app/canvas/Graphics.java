/*
 * Maps J2ME-style drawing calls onto an Android Canvas through one shared Paint. Each draw call
 * sets the Paint's style before using it. The clip is tracked twice: as a saved Canvas state that
 * setClip restores to baseSave, and as the clipX/Y/W/H fields the getters report. setCanvas runs
 * before any drawing, and every later call assumes the canvas it saved is still the current one.
 */
package app.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A J2ME-style drawing context over an Android Canvas: one current colour (alpha kept by
 * setColor, dropped by setColorRgb), a clip that setClip replaces and clipRect narrows, images
 * placed by anchor (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM; 0 is TOP|LEFT)
 * and regions drawn with the Sprite transforms 0..7.
 */
public class Graphics {
    private Canvas canvas;
    private final Paint paint = new Paint();
    /**
     * Save count taken right after setCanvas or the last setClip; restoring to it discards every
     * clipRect narrowing made since.
     */
    private int baseSave;
    /**
     * Intersection kept by hand so the getters report the rectangle the canvas clips to.
     */
    private int clipX, clipY, clipW, clipH;

    public Graphics(Canvas canvas) {
        setCanvas(canvas);
        // Shapes are drawn without anti-aliasing, and the starting colour is opaque black.
        paint.setAntiAlias(false);
        paint.setColor(0xFF000000);
    }

    /** Points this context at another canvas, with the clip reset to the whole canvas. */
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
        // Pushes the canvas state so setClip can later roll back to exactly this point.
        baseSave = canvas.save();
        clipX = 0;
        clipY = 0;
        // The initial clip is the whole canvas, e.g. (0, 0, 240, 320) on a 240x320 canvas.
        clipW = canvas.getWidth();
        clipH = canvas.getHeight();
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setColor(int argb) {
        paint.setColor(argb);
    }

    public void setColorRgb(int rgb) {
        // OR-ing in 0xFF000000 forces full opacity: 0x336699 becomes 0xFF336699, and any alpha
        // bits passed in are overwritten.
        paint.setColor(rgb | 0xFF000000);
    }

    public void setColorComponents(int r, int g, int b) {
        // Each component is masked to 8 bits, so r=300 becomes 44 and cannot spill into the alpha
        // byte.
        setColorRgb(((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
    }

    public int getColor() {
        // Alpha is masked off, so a colour set with setColor(0x80FF0000) reads back as 0xFF0000.
        return paint.getColor() & 0xFFFFFF;
    }

    public void setFont(Font font) {
        // Only the size reaches the Paint; its typeface is left as it is.
        paint.setTextSize(font.getTextSize());
    }

    public void setClip(int x, int y, int w, int h) {
        // Restoring first undoes every earlier clip, so the new rectangle replaces the old one
        // instead of intersecting it. The fresh save gives the next setClip the same point to
        // return to.
        canvas.restoreToCount(baseSave);
        baseSave = canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public void clipRect(int x, int y, int w, int h) {
        // Intersects by right and bottom edges. With clip (0,0,100,100) and
        // clipRect(50,80,100,100), x2=100 and y2=100, leaving the clip at (50,80,50,20).
        int x2 = Math.min(clipX + clipW, x + w), y2 = Math.min(clipY + clipH, y + h);
        clipX = Math.max(clipX, x);
        clipY = Math.max(clipY, y);
        // Disjoint rectangles clamp to zero width or height and never go negative.
        clipW = Math.max(0, x2 - clipX);
        clipH = Math.max(0, y2 - clipY);
        // Canvas.clipRect intersects with the current clip, matching the narrowing done on the
        // fields above.
        canvas.clipRect(x, y, x + w, y + h);
    }

    public int getClipLeft() {
        return clipX;
    }

    public int getClipTop() {
        return clipY;
    }

    public int getClipWidth() {
        return clipW;
    }

    public int getClipHeight() {
        return clipH;
    }

    /**
     * Every draw call goes through here so the shared Paint has the right style; the Paint it
     * returns still carries the current colour and text size.
     */
    private Paint style(Paint.Style s) {
        paint.setStyle(s);
        return paint;
    }

    public void fillRect(int x, int y, int w, int h) {
        // A zero or negative width or height draws nothing.
        if (w > 0 && h > 0) canvas.drawRect(x, y, x + w, y + h, style(Paint.Style.FILL));
    }

    public void drawRect(int x, int y, int w, int h) {
        canvas.drawRect(x, y, x + w, y + h, style(Paint.Style.STROKE));
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        // arcW and arcH are halved into the x and y corner radii that Canvas.drawRoundRect takes,
        // so arcW 10 gives an x radius of 5.
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), arcW / 2f, arcH / 2f, style(Paint.Style.FILL));
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), arcW / 2f, arcH / 2f, style(Paint.Style.STROKE));
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1, y1, x2, y2, style(Paint.Style.STROKE));
        // Plotting the end point as well makes the line include (x2, y2); a zero-length line still
        // leaves one point.
        canvas.drawPoint(x2, y2, paint);
    }

    /** Angles in degrees, counter-clockwise from three o'clock, as J2ME has them. */
    public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        // Android angles run clockwise, so the J2ME sweep is mirrored. J2ME start 0 with sweep 90
        // becomes Android start -90 with sweep 90, the same quarter from twelve to three o'clock.
        canvas.drawArc(new RectF(x, y, x + w, y + h), -(startAngle + arcAngle), arcAngle, true, style(Paint.Style.FILL));
    }

    /** The outline of the oval inside the box. */
    public void drawOval(int x, int y, int w, int h) {
        canvas.drawOval(new RectF(x, y, x + w, y + h), style(Paint.Style.STROKE));
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        Bitmap b = img.getBitmap();
        // HCENTER (1) wins over RIGHT (8) when both are set, and LEFT or 0 leaves x as given. A
        // 40-pixel-wide image at x=100 with anchor 1 is drawn from x=80.
        if ((anchor & 1) != 0) x -= b.getWidth() / 2;
        else if ((anchor & 8) != 0) x -= b.getWidth();
        // VCENTER (2) likewise wins over BOTTOM (32), and TOP or 0 leaves y unchanged.
        if ((anchor & 2) != 0) y -= b.getHeight() / 2;
        else if ((anchor & 32) != 0) y -= b.getHeight();
        canvas.drawBitmap(b, x, y, style(Paint.Style.FILL));
    }

    /**
     * Draws the w x h region at (sx, sy) of img with its top-left corner at (dx, dy), turned by
     * a Sprite transform: 0 none, 1 mirror+rot180, 2 mirror, 3 rot180, 4 mirror+rot270, 5 rot90,
     * 6 rot270, 7 mirror+rot90 (4..7 swap width and height).
     */
    public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int dx, int dy) {
        // m holds the top two rows of a 3x3 affine matrix (scaleX, skewX, transX, skewY, scaleY,
        // transY). The translation terms shift the turned region back so it still starts at the
        // local origin.
        float[] m;
        switch (transform) {
            case 1: m = new float[]{1, 0, 0, 0, -1, h}; break;
            // Mirror maps x to w - x, so with w=16 column 0 lands at 16 and column 16 at 0,
            // staying inside 0..w.
            case 2: m = new float[]{-1, 0, w, 0, 1, 0}; break;
            case 3: m = new float[]{-1, 0, w, 0, -1, h}; break;
            case 4: m = new float[]{0, 1, 0, 1, 0, 0}; break;
            case 5: m = new float[]{0, -1, h, 1, 0, 0}; break;
            case 6: m = new float[]{0, 1, 0, -1, 0, w}; break;
            case 7: m = new float[]{0, -1, h, -1, 0, w}; break;
            default: m = new float[]{1, 0, 0, 0, 1, 0}; break;
        }
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{m[0], m[1], m[2], m[3], m[4], m[5], 0, 0, 1});
        // save and restore bracket the translate, concat and clip, so the caller's clip and
        // transform are unchanged afterwards.
        canvas.save();
        canvas.translate(dx, dy);
        canvas.concat(matrix);
        // The clip is in the region's own untransformed coordinates, so only the w x h source
        // window shows, however it is turned.
        canvas.clipRect(0, 0, w, h);
        // Offsetting the whole bitmap by (-sx, -sy) puts the region's top-left corner at the local
        // origin.
        canvas.drawBitmap(img.getBitmap(), -sx, -sy, style(Paint.Style.FILL));
        canvas.restore();
    }

    /** Draws ARGB pixels, rows scanlength apart; without processAlpha they are drawn opaque. */
    public void drawRgb(int[] argb, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
        if (w <= 0 || h <= 0) return;
        // Copies into a tight w*h buffer because rows may be longer than w. With w=10 and
        // scanlength 16, 6 values per row are skipped, and argb must hold at least
        // (h-1)*scanlength + w values.
        int[] pixels = new int[w * h];
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++) {
                int p = argb[row * scanlength + col];
                pixels[row * w + col] = processAlpha ? p : p | 0xFF000000;
            }
        // A new bitmap is built on every call.
        canvas.drawBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), x, y, style(Paint.Style.FILL));
    }

    public void drawString(String s, int x, int y, int anchor) {
        Paint p = style(Paint.Style.FILL);
        // Text is placed by its measured width, truncated to whole pixels: HCENTER subtracts half
        // of it and RIGHT all of it.
        if ((anchor & 1) != 0) x -= (int) (p.measureText(s) / 2);
        else if ((anchor & 8) != 0) x -= (int) p.measureText(s);
        Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative, so the default TOP anchor puts the baseline that far below y and the
        // top of the text at y.
        float base = y - fm.ascent;
        // BOTTOM is tested before VCENTER here, the reverse of drawImage's order. VCENTER with
        // ascent -12 and descent 4 gives a baseline at y+4.
        if ((anchor & 32) != 0) base = y - fm.descent;
        else if ((anchor & 2) != 0) base = y - (fm.ascent + fm.descent) / 2;
        canvas.drawText(s, x, base, p);
    }
}
