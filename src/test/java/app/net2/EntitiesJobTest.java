/*
 * Checks that entity packets add, move and remove entities in an entered world. It also checks
 * that they are drawn with their names and on the minimap. A second test feeds a hand-built model
 * stream to CharacterSprite and steps a monster's animation. Both rely on EntityManager's static
 * registry and CharacterSprite's static frame table, which one test swaps and restores.
 */
package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.canvas.Graphics;
import app.game.GameRun;
import app.game.GameScreen;
import app.ui.TextMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: 1024 adds the entities, 1026 moves them, 1025 removes them; drawn with names and on the minimap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntitiesJobTest {
    @Test
    public void entitiesAppearMoveAndLeave() throws Exception {
        GameRun run = GameRun.enterWorld();
        try {
            // Waits for the 5001 entity, then expects the others to be registered by then too.
            run.waitFor(() -> EntityManager.findById(5001L) != null, 10000);
            assertTrue(EntityManager.findById(2001L) instanceof LabelSprite);
            assertTrue(EntityManager.findById(3001L) instanceof EffectSprite);
            assertTrue(EntityManager.findById(4001L) instanceof NpcSprite);
            assertTrue(EntityManager.findById(5001L) instanceof BlinkingSprite);
            assertEquals("Wolf", EntityManager.findById(3001L).label);
            GameObject wolf = EntityManager.findById(3001L);
            // Snapshot of the wolf's x, so the wait below sees it move.
            int x = wolf.view.getX();
            // the stand-in walks the monster to and fro about its home
            run.waitFor(() -> wolf.view.getX() != x, 10000);
            // its name above it in the hostile colour, and the minimap's red dot in the top right
            int wx = wolf.getX(), wy = wolf.getY() - wolf.view.offsetY - TextMetrics.lineHeight - 3;
            Bitmap screen = run.screen();
            run.savePng(screen, "target/entities.png");
            // Looks in a box 48 pixels wide centred on the wolf, with 4 pixels of slack above and
            // below the text line.
            assertTrue(has(screen, wx - 24, wy - 4, wx + 24, wy + TextMetrics.lineHeight + 4, 0xBE1A25, 30));
            int w = GameScreen.screenWidth;
            // The minimap box runs from 74 to 10 pixels left of the right edge and rows 6 to 70.
            assertTrue(has(screen, w - 74, 6, w - 10, 70, 0xE04040, 40));
            // a monster frame of two layers (tile 24 wide, anchor x 12) at x 0 and 10: measured as wide as drawn
            short[][] frames = CharacterSprite.frameTable;
            // Two layers of a 24-wide tile anchored at x 12, placed at x 0 and 10, cover -12 to
            // 22, a width of 34.
            short[] two = { 0, 0, 0, 10 << 8 };
            // The table is static, so a longer copy is installed with the new frame at index
            // frames.length and the original is put back in finally for other tests.
            CharacterSprite.frameTable = Arrays.copyOf(frames, frames.length + 1);
            CharacterSprite.frameTable[frames.length] = two;
            try {
                CharacterSprite sprite = new CharacterSprite(new GameObject());
                // Drawing the frame sets the sprite's measured width as a side effect.
                sprite.renderFrames(new Graphics(new Canvas(screen)), two, CharacterSprite.appearancePresets[0], 100, 100, true, false);
                assertEquals(34, sprite.width);
                // The width computed without drawing must equal the one measured while drawing.
                assertEquals(34, CharacterSprite.layeredFrameWidth(frames.length, CharacterSprite.appearancePresets[0]));
            } finally {
                CharacterSprite.frameTable = frames;
            }
            // travel to the other map: 1025 takes this map's monster and object away
            GameScreen.instance.selectTarget(2);
            // The first monster of the new map appearing shows the travel is done, so the removals
            // can be checked.
            run.waitFor(() -> EntityManager.findById(3002L) != null, 10000);
            assertNull(EntityManager.findById(3001L));
            assertNull(EntityManager.findById(5001L));
        } finally {
            run.stop();
        }
    }

    @Test
    public void modelMonstersStepOneFrameATick() throws Exception {
        // a model whose motion for state 0 has four frames
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeInt(1); // one tile
        o.writeShort(0);
        o.writeShort(16 << 8 | 16);
        o.writeInt(1); // one frame: tile 0 at 0, 0
        o.writeByte(1);
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(0);
        o.writeInt(1); // one motion of four frames
        o.writeByte(4);
        o.writeInt(0);
        o.writeInt(1); // sort index: motion 0 for each facing of state 0
        o.writeByte(3);
        o.write(new byte[3]);
        // The model is registered under this id, which the monster's typeId must match for its
        // sprite to find it.
        CharacterSprite.loadModel(270099, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        EffectSprite monster = new EffectSprite();
        monster.typeId = 270099;
        monster.view = new CharacterSprite(monster);
        // Each advance of 1 steps exactly one frame: 0 to 1, then 1 to 2, within the four-frame
        // motion.
        monster.view.advanceFrame(monster.kind, 1);
        assertEquals(1, monster.view.frame);
        monster.view.advanceFrame(monster.kind, 1);
        assertEquals(2, monster.view.frame);
    }

    /** Whether a pixel in the box is within tolerance of rgb in each channel. */
    private static boolean has(Bitmap b, int x0, int y0, int x1, int y1, int rgb, int tolerance) {
        for (int y = Math.max(0, y0); y < Math.min(b.getHeight(), y1); y++) {
            for (int x = Math.max(0, x0); x < Math.min(b.getWidth(), x1); x++) {
                int c = b.getPixel(x, y);
                if (Math.abs(Color.red(c) - (rgb >> 16 & 255)) <= tolerance && Math.abs(Color.green(c) - (rgb >> 8 & 255)) <= tolerance
                        && Math.abs(Color.blue(c) - (rgb & 255)) <= tolerance) {
                    return true;
                }
            }
        }
        return false;
    }
}
