/*
 * Checks that three kinds of input move the player in a loaded world and that the server hears
 * about it. Holding the left d-pad key must carry the player past a wall by sliding down a row. A
 * drag on the on-screen knob must move the player right, and run.server must record packets 787
 * and 776. A tap on an exit tile must walk the player there until map 2 is loaded, with 513
 * recorded. hold() wraps a key press around a wait, so the key is held for as long as the movement
 * condition takes.
 */
package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import app.game.GameRun;
import app.game.GameScreen;
import app.render.Drawable;
import app.ui.GameCanvas;

import game.world.LevelManager;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 6: the d-pad, the on-screen knob and a tap on the map walk the player around blocked tiles;
 * 776 and 787 report it; the exit zone takes the player to the other map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalkJobTest {
    @Test
    public void walksAroundWallsAndThroughTheExit() throws Exception {
        GameRun run = GameRun.enterWorld();
        try {
            Player p = Player.getInstance();
            // 160 px is tile column 10 at 16 px per tile.
            assertEquals(160, p.view.getX());
            // map 1 has a wall at column 6, rows 3..7; from tile (10, 7) left slides down a row past it
            hold(run, KeyEvent.KEYCODE_DPAD_LEFT, () -> p.view.getX() < 6 * 16);
            assertTrue(p.view.getY() >= 8 * 16);
            // the knob in the lower-left corner, dragged to the right
            int x = p.view.getX();
            int h = GameCanvas.screenHeight;
            // A horizontal drag of 60 px, from 100 to 160, over 600 ms, starting 100 px above the
            // bottom.
            run.drag(100, h - 100, 160, h - 100, 600);
            assertTrue(p.view.getX() > x);
            // The report can arrive after the movement, so this waits for 787 first; 776 is then
            // only checked.
            run.waitFor(() -> run.server.received.contains(Integer.valueOf(787)), 10000);
            assertTrue(run.server.received.contains(Integer.valueOf(776)));
            // a tap on the exit zone (tiles 12..13): the path leads there and the stand-in sends map 2
            run.tap(Drawable.toScreenX(12 * 16 + 8), Drawable.toScreenY(12 * 16 + 8));
            // A longer timeout, because the path has to be walked and the new map loaded.
            run.waitFor(() -> LevelManager.mapId == 2 && GameScreen.scene == 4, 20000);
            // Map 2 is 24 tiles of 16 px wide, which is 384 px.
            assertEquals(24 * 16, LevelManager.currentLevel.width);
            assertTrue(run.server.received.contains(Integer.valueOf(513)));
        } finally {
            run.stop();
        }
    }

    /**
     * The key goes down, the wait runs, and the key-up is sent in finally. The key is therefore
     * never left held, even when the wait fails.
     */
    private static void hold(GameRun run, int key, BooleanSupplier until) {
        run.activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        try {
            run.waitFor(until, 10000);
        } finally {
            run.activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }
}
