/*
 * Builds small levels in memory, loads them through SpriteLoader.loadMap, and checks
 * LevelManager.findPath and the rendering of a level narrower than the screen. findPath reads the
 * static currentLevel, so each case sets it before searching. The result is a Vector of PathNode
 * with the goal first; each packedTile is x * 100 + y, and the goal's cost is the sum of the step
 * costs, 10 straight and 14 diagonal. Before every test the setup fixes the GameCanvas screen size
 * and builds a LevelManager with empty platform callbacks.
 */
package game.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.canvas.Graphics;
import app.canvas.Image;
import app.render.PlatformCallbacks;
import app.render.SpriteLoader;
import app.render.TileMap;
import app.ui.GameCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Path search over a level's blocked tiles, and the black bars beside a narrow level. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelManagerTest {
    private LevelManager manager;

    @Before
    public void view() {
        // The static screen size and the constructor are both given the same 240 x 160.
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 160;
        manager = new LevelManager(new PlatformCallbacks() {
            public InputStream openResource(String path) {
                return null;
            }

            public void scrollBy(int dx, int dy) {
            }

            public void drawImage(Image image, int x, int y, int clipX, int clipY, int w, int h) {
            }
        }, 240, 160);
    }

    /** A w x h level in the map-bytes layout SpriteLoader reads; blocked cells as x, y pairs. */
    private static TileMap level(int w, int h, int... blocked) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Width and height take one byte each, so this layout holds levels of at most 255 tiles a
        // side.
        out.writeByte(w);
        out.writeByte(h);
        out.writeByte(0);
        // The ARGB form of the ground colour that EnterWorldJobTest looks for on screen.
        out.writeInt(0xFF3C8C3C);
        // One flag byte per tile in row-major order: the pair (3, 2) sets index 2 * w + 3, which
        // is 19 when w is 8.
        byte[] flags = new byte[w * h];
        for (int i = 0; i < blocked.length; i += 2) {
            flags[blocked[i + 1] * w + blocked[i]] = 1;
        }
        out.write(flags);
        out.writeByte(0);
        out.writeShort(0);
        return SpriteLoader.loadMap(bytes.toByteArray(), LevelManager.map);
    }

    @Test
    public void pathSearch() throws IOException {
        LevelManager.currentLevel = level(8, 8);
        // open ground: three diagonal steps of 14 each, goal first
        Vector path = LevelManager.findPath(1, 1, 4, 4, 0);
        assertEquals(3, path.size());
        assertEquals(404, ((PathNode)path.elementAt(0)).packedTile);
        assertEquals(42, ((PathNode)path.elementAt(0)).cost);
        // start equal to goal: the goal alone
        path = LevelManager.findPath(2, 3, 2, 3, 0);
        assertEquals(1, path.size());
        assertEquals(203, ((PathNode)path.elementAt(0)).packedTile);
        // a wall at column 3, rows 0..5: round its end, each step to a free neighbour, costs summed
        LevelManager.currentLevel = level(8, 8, 3, 0, 3, 1, 3, 2, 3, 3, 3, 4, 3, 5);
        path = LevelManager.findPath(1, 1, 5, 1, 5);
        assertEquals(501, ((PathNode)path.elementAt(0)).packedTile);
        int sum = 0;
        // The walk starts at the start tile (1, 1), packed as 101, and goes backwards through the
        // Vector because the goal is first. The start tile is not in the Vector; if it were, its
        // zero-length step would fail dx + dy > 0.
        int at = 101;
        boolean round = false;
        for (int i = path.size() - 1; i >= 0; i--) {
            int next = ((PathNode)path.elementAt(i)).packedTile;
            // Unpacking 501 gives x = 501 / 100 = 5 and y = 501 % 100 = 1.
            int dx = Math.abs(next / 100 - at / 100), dy = Math.abs(next % 100 - at % 100);
            assertTrue(dx <= 1 && dy <= 1 && dx + dy > 0);
            assertTrue(LevelManager.isWalkable((short)(next / 100), (short)(next % 100)));
            sum += dx + dy == 2 ? 14 : 10;
            // The wall fills rows 0 to 5, so a path that goes round it must reach row 6 or beyond.
            round |= next % 100 >= 6;
            at = next;
        }
        assertTrue(round);
        assertEquals(sum, ((PathNode)path.elementAt(0)).cost);
        // a goal walled in on every side: no path
        LevelManager.currentLevel = level(8, 8, 5, 4, 6, 4, 7, 4, 5, 5, 7, 5, 5, 6, 6, 6, 7, 6);
        // Tile (6, 5) is ringed by the eight listed cells, and the search returns an empty Vector,
        // not null.
        assertTrue(LevelManager.findPath(1, 1, 6, 5, 0).isEmpty());
    }

    @Test
    public void barsMeetTheLevelEdges() throws IOException {
        // a 160 px wide level on a 240 px screen: bars of margin 40 + 16 on both sides
        LevelManager.loadLevel(level(10, 10), (byte)0);
        Bitmap screen = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        // The bitmap is filled white first, so any black read afterwards was painted by render.
        screen.eraseColor(0xFFFFFFFF);
        manager.render(new Graphics(new Canvas(screen)));
        int black = 0xFF000000;
        // Column 55 is the last pixel of the left bar and 56 the first of the level; with the
        // level 160 wide, 215 is its last column and 216 starts the right bar.
        assertEquals(black, screen.getPixel(55, 80));
        assertFalse(screen.getPixel(56, 80) == black);
        // the gap between the bars is as wide as the level
        assertFalse(screen.getPixel(56 + 159, 80) == black);
        assertEquals(black, screen.getPixel(56 + 160, 80));
    }
}
