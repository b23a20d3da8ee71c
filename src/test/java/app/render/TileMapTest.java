/*
 * Two checks on the tile renderer's bookkeeping. The first scrolls a TileView in 16.16 fixed-point
 * steps and checks that its pixel offset and tile row/column only change when a 16-pixel boundary
 * is crossed. The second builds a tiny map in memory and reads TileMap's private spans array by
 * reflection. The map has a three-byte header, an int, twelve cell bytes for a 2 x 6 grid, a zero
 * byte and a zero short. Every TileView here gets callbacks that load nothing and draw nothing.
 * The second test relies on TileView.create setting TileView.current, which loadMap is then given.
 */
package app.render;

import static org.junit.Assert.assertEquals;

import app.canvas.Image;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileMapTest {
    /** A scroll of less than a pixel that crosses a 16-pixel boundary moves the grid a row and a column. */
    @Test
    public void subPixelScrollCrossesTileBoundary() {
        TileView view = TileView.create(240, 160, new PlatformCallbacks() {
            public InputStream openResource(String path) {
                return null;
            }

            public void scrollBy(int dx, int dy) {
            }

            public void drawImage(Image image, int x, int y, int clipX, int clipY, int w, int h) {
            }
        });
        // In 16.16 fixed point this is 16 px minus 1/65536, so the grid is still on row 0.
        view.scrollBy((15 << 16) + 0xFFFF, (15 << 16) + 0xFFFF);
        assertEquals(0, view.tileRow);
        // One more 1/65536 reaches exactly 16 << 16: the view is at 16 px and the grid moves to
        // row 1 and column 1.
        view.scrollBy(1, 1);
        assertEquals(16, view.viewY);
        assertEquals(1, view.tileRow);
        assertEquals(16, view.viewX);
        assertEquals(1, view.tileCol);
    }

    /** Each column's run of occluding cells ends at the top of the row below it, the bottom row's too. */
    @Test
    public void occluderRunsEndBelowTheirLastRow() throws Exception {
        TileView.create(240, 160, new PlatformCallbacks() {
            public InputStream openResource(String path) {
                return null;
            }

            public void scrollBy(int dx, int dy) {
            }

            public void drawImage(Image image, int x, int y, int clipX, int clipY, int w, int h) {
            }
        });
        // 2 x 6 cells: column 0 occludes rows 1..2, column 1 rows 4..5, the last one the bottom row
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 2, 6, 0 });
        out.writeInt(0xFF000000);
        // Row-major, two cells per row: rows 1 and 2 have a 2 in column 0, and rows 4 and 5 have a
        // 2 in column 1.
        out.write(new byte[] { 0, 0, 2, 0, 2, 0, 0, 0, 0, 2, 0, 2 });
        out.writeByte(0);
        out.writeShort(0);
        TileMap map = SpriteLoader.loadMap(bytes.toByteArray(), TileView.current);
        Field f = TileMap.class.getDeclaredField("spans");
        f.setAccessible(true);
        TileSpan[] spans = (TileSpan[])f.get(map);
        assertEquals(2, spans.length);
        // pixelX, pixelY (bottom edge), rows (run length + 1)
        assertEquals("0 48 3", spans[0].toString());
        assertEquals("16 96 3", spans[1].toString());
    }
}
