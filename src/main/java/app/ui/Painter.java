/*
 * Turns picture ids and raw Images into UI drawing. Subclasses supply frame sizes and the drawers
 * for frames, encoded strings and byte arrays, and the final methods send a PackedValue either to
 * the byte drawer or to a numbered frame. The static helpers draw straight onto a Graphics:
 * anchored and transformed regions, brightening through the Graphics' shared Paint, per-pixel
 * tinting, and themed round boxes coloured from Skin at Skin.themeIndex. Transforms use the J2ME
 * Sprite numbers and anchors use the J2ME Graphics bits.
 */
package app.ui;

import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import app.canvas.Graphics;
import app.canvas.Image;
import app.render.TextRenderer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Draws numbered pictures, icons and skinned boxes. GameData supplies the pictures; the statics
 * are the shared drawing and text helpers.
 */
public abstract class Painter {

    // Sprite transforms (J2ME numbering)
    public static final int FLIP = 2;
    /**
     * Transforms 4 to 7 turn the picture a quarter turn, so drawFrame swaps width and height for
     * them, while 0 to 3 keep the size.
     */
    public static final int ROT90 = 5;
    public static final int ROT180 = 3;
    public static final int ROT270 = 6;
    public static final int FLIP_ROT90 = 7;
    public static final int FLIP_ROT180 = 1;
    public static final int FLIP_ROT270 = 4;

    // Transforms of the minimap player marker for facings 0, 1 and 2; facing 3 draws it untransformed
    public static final int markerTransform0 = ROT270;
    public static final int markerTransform1 = ROT90;
    public static final int markerTransform2 = FLIP;

    /**
     * Subtracted from 6500 to pick the frame that packed pictures are measured by; with baseId 500
     * that is frame 6000.
     */
    public int baseId;

    public abstract int getFrameWidth(int type);

    public abstract void drawFrame(Graphics g, int id, int x, int y, int w, int h);

    public abstract void drawEncoded(Graphics g, String data, int x, int y, int w, int slot, int step);

    public abstract void drawBytes(Graphics g, byte[] data, int x, int y, int w, int flip, int step);

    public abstract int getFrameHeight(int type);

    // A packed picture measures as the default character figure
    public final int getPictureWidth(PackedValue picture) { return picture.digits != null ? getFrameWidth(6500 - baseId) : getFrameWidth(picture.index); }

    public final int getPictureHeight(PackedValue picture) { return picture.digits != null ? getFrameHeight(6500 - baseId) : getFrameHeight(picture.index); }

    /**
     * A packed picture is drawn from its bytes, index 2 mirroring it; otherwise the
     * numbered frame is drawn, index as its transform.
     */
    public final void drawAnchorPicture(Graphics g, PackedValue picture, int x, int y, int w, int index, int coverage, int step) {
        if (picture.digits != null) drawBytes(g, picture.digits, x, y, w, index, step);
        else drawFrame(g, picture.index, x, y, index, coverage);
    }

    /**
     * Skinned box; style is (theme << 2) + variant: 0 a filled bar, 1 a title plate, others a
     * framed border.
     */
    public final void fillBar(Graphics g, int x, int y, int w, int h, int style) {
        final int theme = Skin.themeIndex;
        // Subtracting theme << 2 recovers the variant: with themeIndex 0, style 1 gives case 1,
        // while a style such as 4 gives a variant outside 0 and 1 and draws the framed border.
        switch (style - (theme << 2)) {
            case 0:
                g.setColorRgb(Skin.fillColors[theme]);
                g.fillRoundRect(x, y, w, h, 6, 6);
                break;
            case 1:
                // Only this case uses setColor, so the panel colour is passed with its own alpha
                // byte rather than through setColorRgb.
                g.setColor(Skin.panelColor[theme]);
                g.fillRoundRect(x, y, w, h, 8, 8);
                g.setColorRgb(Skin.borderColors[theme]);
                g.drawRoundRect(x, y, w, h, 8, 8);
                break;
            default:
                g.setColorRgb(Skin.borderColors[theme]);
                g.drawRoundRect(x, y, w, h, 8, 8);
                g.setColorRgb(Skin.shadows[theme]);
                g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 8, 8);
                break;
        }
    }

    /**
     * Background of a menu line: mode 0 is the pressed look, 2 the plain one.
     */
    public static void drawSelection(Graphics g, int x, int y, int w, int mode) {
        g.setColorRgb(mode == 0 ? Skin.focusColors[Skin.themeIndex] : Skin.fillColors[Skin.themeIndex]);
        g.fillRoundRect(x, y, w, TextMetrics.defaultLineHeight() + 10, 6, 6);
        g.setColorRgb(Skin.borderColors[Skin.themeIndex]);
        g.drawRoundRect(x, y, w, TextMetrics.defaultLineHeight() + 10, 6, 6);
    }

    public static void drawNumber(Graphics g, int value, int x, int y) {
        TextRenderer.drawStyledString(g, Integer.toString(value), x, y, 2, 0xFFFFFFFF, 0xFF000000);
    }

    /**
     * Draws the w x h region at (sx, sy) turned by transform with its top-left at (x, y);
     * brightness above 0 lightens it by that percentage.
     */
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int brightness) {
        if (brightness <= 0) {
            g.drawRegion(image, sx, sy, w, h, transform, x, y);
            return;
        }
        final Paint paint = g.getPaint();
        // Values above 100 are capped and then scaled to 0..255, so brightness 40 gives 40 * 255 /
        // 100 = 102 added to each channel.
        final int add = (brightness > 100 ? 100 : brightness) * 255 / 100;
        // Multiplying by 0xFFFFFF leaves the colours as they are, and the add term raises red,
        // green and blue by the same amount, saturating at 255.
        paint.setColorFilter(new LightingColorFilter(0xFFFFFF, (add << 16) | (add << 8) | add));
        g.drawRegion(image, sx, sy, w, h, transform, x, y);
        // The Paint belongs to g, so the filter must come off at once or every later draw through
        // g would be brightened too.
        paint.setColorFilter(null);
    }

    /**
     * Draws the w x h region at (sx, sy) turned by transform, placed by a Graphics anchor on the
     * turned size.
     */
    public static void drawFrame(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (image == null) return;
        // This is the size after turning: a 16x32 region with ROT90 (5) covers 32x16, and the
        // anchor works on that size.
        final int dw = transform < 4 ? w : h, dh = transform < 4 ? h : w;
        // Bit 8 shifts by the full width and bit 1 by half of it; bits 32 and 2 do the same
        // vertically. With anchor 3, a 32x16 result at (100, 50) starts at (84, 42).
        if ((anchor & 8) != 0) x -= dw; else if ((anchor & 1) != 0) x -= dw >> 1;
        if ((anchor & 32) != 0) y -= dh; else if ((anchor & 2) != 0) y -= dh >> 1;
        g.drawRegion(image, sx, sy, w, h, transform, x, y);
    }

    public static void drawTransformed(Graphics g, Image image, int w, int h, int transform, int x, int y, int anchor) {
        drawFrame(g, image, 0, 0, w, h, transform, x, y, anchor);
    }

    /**
     * Draws the image tinted by the shade colour (channels multiplied), top-left at (x, y).
     */
    public static void drawTransformedShaded(Graphics g, Image image, int shade, int w, int h, int transform, int x, int y) {
        if (image == null) return;
        final int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; ++i) {
            final int p = pixels[i];
            // Alpha is kept and each channel is scaled by shade/255, so red 200 under a shade red
            // of 128 becomes 200 * 128 / 255 = 100, and a white shade leaves the pixel unchanged.
            pixels[i] = (p & 0xFF000000) | ((p >> 16 & 0xFF) * (shade >> 16 & 0xFF) / 255 << 16) | ((p >> 8 & 0xFF) * (shade >> 8 & 0xFF) / 255 << 8) | ((p & 0xFF) * (shade & 0xFF) / 255);
        }
        // A new Image is built on every call, and anchor 20 (top and left) puts its top-left at
        // (x, y).
        drawFrame(g, Image.fromArgb(pixels, w, h, true), 0, 0, w, h, transform, x, y, 20);
    }

    /**
     * The shade colour: the pixel at (sx, sy) of frame 0 of the sheet; white when it is missing.
     */
    public static int shadeFor(int picId, int sx, int sy) {
        // Reads a 1x1 composite at (sx, sy) and returns its ARGB pixel unchanged, so the result
        // can go straight into drawTransformedShaded as the shade.
        final Image pixel = ImageLibrary.getInstance().getComposite(picId, sx, sy, 1, 1, 0);
        if (pixel == null) return 0xFFFFFFFF;
        final int[] argb = new int[1];
        pixel.getPixels(argb, 0, 1, 0, 0, 1, 1);
        return argb[0];
    }

    // Replaces every occurrence of from
    public static String replace(String s, String from, String to) {
        if (s == null) return null;
        final StringBuffer out = new StringBuffer();
        int start = 0, index;
        // Matches are found left to right and never overlap: replacing "-" in "a--b" gives "a++b",
        // and replacing "aa" in "aaa" with "x" gives "xa".
        while ((index = s.indexOf(from, start)) >= 0) {
            out.append(s.substring(start, index)).append(to);
            start = index + from.length();
        }
        return out.append(s.substring(start)).toString();
    }

    // The markup text as a UTF-8 stream
    public static InputStream toStream(String s) {
        try {
            // Every Java platform must support UTF-8, so the platform-charset fallback is not
            // expected to run; a null s throws NullPointerException.
            return new ByteArrayInputStream(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new ByteArrayInputStream(s.getBytes());
        }
    }
}
