/*
 * Drives the world map in an entered world, from opening it by key to travelling by tap. A menu
 * key opens the picker in scene 7, and a direction key moves the chosen point while frames are
 * drawn. A tap on that point's screen position sends packet 516 and returns the game to scene 4 on
 * the new map. The test waits on static game state throughout, since the game thread does the
 * work.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.net2.Player;
import app.render.Drawable;

import game.world.LevelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 4: the world map's points (516); a key chooses one, a tap on it travels there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldMapJobTest {
    @Test
    public void pointChosenByKeyAndTapTakesThePlayerThere() throws Exception {
        GameRun run = GameRun.enterWorld();
        try {
            // The run starts on map 1, so reaching map 2 later proves the travel happened.
            assertEquals(1, LevelManager.mapId);
            // menu key 8 is wheel slot 7, where the stand-in puts command 11: the world map
            run.key(KeyEvent.KEYCODE_8);
            run.waitFor(() -> GameScreen.scene == 7, 10000);
            assertEquals(1, LevelManager.mode);
            assertEquals("Dunes", LevelManager.pointNames[1]);
            // the picker reads its keys as it is drawn: right moves from Meadow to Dunes and
            // the camera slides there over four frames
            run.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            // Leaves 400 ms for the picker to read the key and for the camera's four-frame slide
            // to finish before the snapshot.
            run.pump(400);
            run.savePng(run.screen(), "target/worldmap.png");
            // a tap on the chosen point confirms it: 516 with its id goes out
            run.tap(Drawable.toScreenX(LevelManager.pointCoords[2] << 4), Drawable.toScreenY(LevelManager.pointCoords[3] << 4));
            run.waitFor(() -> GameScreen.scene == 4 && LevelManager.mapId == 2, 10000);
            assertEquals(0, LevelManager.mode);
            // The entry x of 96 is what arrives with the travel answer.
            assertEquals(96, Player.getInstance().entryX);
            assertTrue(run.server.received.contains(Integer.valueOf(516)));
        } finally {
            run.stop();
        }
    }
}
