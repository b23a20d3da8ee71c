/*
 * Renders into off-screen Images and Android Bitmaps with native Robolectric graphics, then reads
 * single pixels back. Together the tests pin how Graphics handles colour alpha, clip replacement
 * and intersection, drawRegion's rotation and mirroring, and drawRgb with and without alpha. They
 * also check that CanvasView repaints through its handler on every canvas.
 */
package app.canvas;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

    private static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        // Reads a 1x1 block at (x, y) into a one-element array, giving the ARGB value there.
        img.getPixels(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    @Test
    public void fillAndReplacingClip() {
        Image img = Image.create(20, 20);
        Graphics g = img.getGraphics();
        // The 0x12 alpha byte is dropped: the assertion after the fill expects opaque 0xFFFF0000.
        g.setColorRgb(0x12FF0000);
        g.fillRect(0, 0, 20, 20);
        assertEquals(0xFFFF0000, pixel(img, 5, 5));
        g.setClip(0, 0, 5, 5);
        // setClip replaces the earlier clip rather than intersecting with it, so (2, 2), inside
        // the first clip, keeps its red.
        g.setClip(10, 10, 5, 5);
        assertEquals(10, g.getClipLeft());
        g.setColorRgb(0x0000FF);
        g.fillRect(0, 0, 20, 20);
        assertEquals(0xFFFF0000, pixel(img, 2, 2));
        assertEquals(0xFF0000FF, pixel(img, 12, 12));
        // clipRect intersects: x 10..14 with x 12..31 leaves left 12 and width 15 - 12 = 3.
        g.clipRect(12, 0, 20, 20);
        assertEquals(12, g.getClipLeft());
        assertEquals(3, g.getClipWidth());
    }

    @Test
    public void regionTransformAndRgbAlpha() {
        // The source is one green column at x 0 and three white columns at x 1..3, two rows high.
        Image src = Image.create(4, 2);
        Graphics s = src.getGraphics();
        s.setColorRgb(0x00FF00);
        s.fillRect(0, 0, 1, 2);
        s.setColorRgb(0xFFFFFF);
        s.fillRect(1, 0, 3, 2);
        Image img = Image.create(10, 10);
        Graphics g = img.getGraphics();
        // rot90: the 4x2 region becomes 2x4, its left column the top row
        g.drawRegion(src, 0, 0, 4, 2, 5, 0, 0);
        assertEquals(0xFF00FF00, pixel(img, 0, 0));
        assertEquals(0xFF00FF00, pixel(img, 1, 0));
        assertEquals(0xFFFFFFFF, pixel(img, 0, 3));
        // The rotated result is only 4 rows tall, so (0, 4) stays untouched transparent 0.
        assertEquals(0, pixel(img, 0, 4));
        // mirror: the left column lands on the right
        g.drawRegion(src, 0, 0, 4, 2, 2, 4, 6);
        assertEquals(0xFF00FF00, pixel(img, 7, 6));
        // As the assertions show, the mirrored 4x2 lands at x 4..7 from y 6: green at x 7, white
        // at x 4.
        assertEquals(0xFFFFFFFF, pixel(img, 4, 6));

        int[] rgb = {0x00FF0000, 0xFF0000FF};
        // With alpha processing on, the 0x00 alpha of the first entry leaves (8, 0) transparent,
        // while the opaque blue second entry lands at (9, 0).
        g.drawRgb(rgb, 2, 8, 0, 2, 1, true);
        assertEquals(0, pixel(img, 8, 0));
        assertEquals(0xFF0000FF, pixel(img, 9, 0));
        // Without alpha processing, the same transparent red entry is drawn as opaque red.
        g.drawRgb(rgb, 2, 8, 1, 2, 1, false);
        assertEquals(0xFFFF0000, pixel(img, 8, 1));
    }

    @Test
    public void viewPaintsOnEachCanvasItIsGiven() {
        CanvasHandler red = new CanvasHandler() {
            public void paint(Graphics g) {
                g.setColorRgb(0xFF0000);
                g.fillRect(0, 0, 4, 4);
            }

            public void onPointerPressed(int x, int y) {
            }

            public void onPointerReleased(int x, int y) {
            }

            public void onPointerDragged(int x, int y) {
            }
        };
        CanvasView view = new CanvasView(red, RuntimeEnvironment.getApplication());
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Drawing twice, into a new bitmap each time, checks that the second canvas is painted too
        // and not only the first.
        view.draw(new Canvas(first));
        view.draw(new Canvas(second));
        assertEquals(0xFFFF0000, second.getPixel(1, 1));
    }
}
