/*
 * Starts the whole game through its Activity and follows it from launch to exit. It checks that
 * MainApp's start routine made GameScreen the current display, and that the game thread keeps
 * ticking and asking the view to redraw. It also checks that a draw paints a fresh frame, and that
 * the back key with no form open finishes the Activity.
 */
package app.game;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import app.canvas.Navigator;
import app.main.MainApp;
import app.ui.GameCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobTest {
    @Test
    public void startsPaintsFramesAndBackEndsTheActivity() throws Exception {
        GameRun run = GameRun.start();
        try {
            // the Activity built MainApp, whose start routine put GameScreen on screen
            assertSame(GameScreen.instance, Navigator.forMidlet(MainApp.current).getCurrent());
            // the game thread runs and asks the view for frames; a draw of the view paints one
            ShadowView view = shadowOf(((ViewGroup) run.activity.findViewById(android.R.id.content)).getChildAt(0));
            view.clearWasInvalidated();
            // Snapshot of the tick counter; the wait needs more than five further ticks plus at
            // least one invalidation.
            int ticks = GameScreen.frameTick;
            run.waitFor(() -> GameScreen.frameTick > ticks + 5 && view.wasInvalidated(), 10000);
            long painted = GameCanvas.lastFrameTime;
            // Sleeps 5 ms so a new paint is bound to record a strictly later lastFrameTime than
            // the one saved.
            Thread.sleep(5);
            run.screen();
            assertTrue(GameCanvas.lastFrameTime > painted);
            // back with no form open ends the Activity
            assertNull(GameScreen.instance.getActiveScreen());
            run.activity.onBackPressed();
            assertTrue(run.activity.isFinishing());
        } finally {
            run.stop();
        }
    }
}
