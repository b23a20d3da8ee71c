/*
 * Checks the order in which TileMap paints entities in a real map from the assets. Six GameObjects
 * are placed at distinct x and chosen y. Each overrides paintBackground to append its letter, so
 * the paint order can be read back as a string. updateVisibility must paint only the entities
 * marked inView, in order of increasing y. refreshFor must paint just the one entity it is given.
 * The TileView gets callbacks that open no resources and draw nothing, so only the paint calls the
 * test records matter.
 */
package app.render;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.canvas.Graphics;
import app.canvas.Image;
import app.game.MapDecoder;
import app.net2.CharacterSprite;
import app.net2.GameObject;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The order TileMap draws the entities in: by zOrder, the anchor's world y, among the map's walls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DepthSortTest {
    @Test
    public void entitiesDrawnByAnchorYAndHiddenOnesSkipped() throws Exception {
        TileView view = TileView.create(320, 240, new PlatformCallbacks() {
            public InputStream openResource(String path) {
                return null;
            }

            public void scrollBy(int dx, int dy) {
            }

            public void drawImage(Image image, int srcX, int srcY, int dstX, int dstY, int width, int height) {
            }
        });
        // The path is relative to the test's working directory; the map bytes are decoded and then
        // built into a TileMap on the view.
        TileMap level = SpriteLoader.loadMap(new MapDecoder().decode(Files.readAllBytes(Paths.get("src/main/assets/res/map/1.lzma"))), view);
        StringBuilder order = new StringBuilder();
        Vector entities = new Vector();
        // a..f in list order; f stands at the same place as b but is hidden
        int[] ys = { 200, 40, 120, 96, 160, 40 };
        for (int i = 0; i < ys.length; i++) {
            char name = (char)('a' + i);
            // Each object records its letter when painted; `name` is a fresh local per iteration,
            // so every lambda-like override keeps its own letter.
            GameObject o = new GameObject() {
                public void paintBackground(Graphics g) {
                    order.append(name);
                }
            };
            o.view = new CharacterSprite(o);
            // x steps of 40 px from 32 keep the objects apart horizontally, so only y decides the
            // order.
            o.view.setPosition(32 + 40 * i, ys[i], 16, 16);
            o.inView = i < 5;
            entities.addElement(o);
        }
        Graphics g = new Graphics(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
        level.updateVisibility(entities, g);
        assertEquals("bdcea", order.toString());
        // only the one asked for, whatever its depth
        order.setLength(0);
        level.refreshFor((GameObject)entities.elementAt(0), g);
        assertEquals("a", order.toString());
    }
}
