/*
 * Enters the world and checks the rendered screen: the scene number, the level size, that the
 * camera centres the player, and that the screen shows the map's ground with the player sprite on
 * top of it. World coordinates are turned into screen pixels with Drawable.toScreenX and
 * toScreenY, and colours are compared on their RGB bits only.
 */
package game.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.game.GameRun;
import app.game.GameScreen;
import app.net2.CharacterSprite;
import app.net2.Player;
import app.render.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnterWorldJobTest {
    private static final int GROUND = 0x3c8c3c; // the meadow's ground colour (map/1.lzma)

    @Test
    public void mapAndPlayerDrawnWithCameraOnPlayer() throws Exception {
        GameRun run = GameRun.enterWorld();
        try {
            assertEquals(4, GameScreen.scene);
            // the stand-in's first map, 20 x 15 tiles of 16 pixels
            assertEquals(320, LevelManager.currentLevel.width);
            assertEquals(240, LevelManager.currentLevel.height);
            // Frames are pumped first so the captured screen reflects the entered world.
            run.pump(300);
            Bitmap b = run.screen();
            // the camera is on the player: its anchor lies near the middle of the screen
            CharacterSprite hero = Player.getInstance().view;
            int x = Drawable.toScreenX(hero.getX()), y = Drawable.toScreenY(hero.getY());
            // The tolerance lets the anchor sit up to 16 pixels from the centre on each axis; on a
            // screen 240 wide, x must lie between 104 and 136.
            assertTrue(x + "," + y, Math.abs(x - b.getWidth() / 2) <= 16 && Math.abs(y - b.getHeight() / 2) <= 16);
            // most of the map shows ground; the player's box shows the sprite, not ground
            int ground = 0, sprite = 0;
            int left = Drawable.toScreenX(0), top = Drawable.toScreenY(0);
            // The loops clip the level's 320 x 240 box to the bitmap, so a level partly off screen
            // is counted only where it is drawn.
            for (int i = Math.max(0, left); i < Math.min(b.getWidth(), left + 320); i++)
                for (int j = Math.max(0, top); j < Math.min(b.getHeight(), top + 240); j++)
                    if ((b.getPixel(i, j) & 0xFFFFFF) == GROUND) ground++;
            for (int i = 0; i < hero.width; i++)
                for (int j = 0; j < hero.height; j++)
                    if ((b.getPixel(hero.getScreenX() + i, hero.getScreenY() + j) & 0xFFFFFF) != GROUND) sprite++;
            // More than half of the full level area must be ground, 38400 of 76800 pixels, even
            // though only the visible part is counted.
            assertTrue("ground " + ground, ground > 320 * 240 / 2);
            assertTrue("sprite " + sprite, sprite > hero.width * hero.height / 2);
        } finally {
            run.stop();
        }
    }
}
