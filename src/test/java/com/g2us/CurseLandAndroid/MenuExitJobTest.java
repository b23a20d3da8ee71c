/*
 * Checks that the options menu mirrors the commands added to GameScreen and that a picked item
 * reaches the command listener. It then checks that back first closes the active screen and that
 * only a second back finishes the Activity. The menu comes back empty from onCreateOptionsMenu and
 * gets its items in onPrepareOptionsMenu, so addCommand has to run before the prepare call for the
 * item to appear.
 */
package com.g2us.CurseLandAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.canvas.Component;
import app.canvas.MenuEntry;
import app.game.GameRun;
import app.game.GameScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * Job 6: the options menu holds the current screen's items and a chosen one reaches its
 * listener; back closes an open form, and with none open ends the Activity (runExit).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuExitJobTest {
    @Test
    public void optionsMenuAndExit() throws Exception {
        GameRun run = GameRun.startOffline();
        try {
            GameScreen screen = GameScreen.instance;
            RoboMenu menu = new RoboMenu(run.activity);
            assertTrue(run.activity.onCreateOptionsMenu(menu));
            // No command has been added yet, so creating the menu leaves it empty.
            assertEquals(0, menu.size());

            MenuEntry entry = new MenuEntry("Map");
            List<Object> chosen = new ArrayList<>();
            screen.addCommand(entry);
            // The listener records the entry and then the source, so indexes 0 and 1 can be
            // checked with assertSame, which proves the very same objects are passed through.
            screen.setCommandListener((MenuEntry c, Component s) -> {
                chosen.add(c);
                chosen.add(s);
            });
            run.activity.onPrepareOptionsMenu(menu);
            assertEquals(1, menu.size());
            assertEquals("Map", menu.getItem(0).getTitle().toString());
            // The click goes through the Activity's menu handling by item id, so the id given to
            // the item in onPrepareOptionsMenu has to lead back to the entry.
            assertTrue(shadowOf(run.activity).clickMenuItem(menu.getItem(0).getItemId()));
            assertSame(entry, chosen.get(0));
            assertSame(screen, chosen.get(1));

            screen.openScreen("/xml/exitPath.xml");
            // openScreen completes on a later frame, so the test polls for the active screen
            // before pressing back.
            run.waitFor(() -> screen.getActiveScreen() != null, 10000);
            run.activity.onBackPressed();
            assertNull(screen.getActiveScreen());
            // The first back is taken by the open form and must not finish the Activity; only the
            // second back, with no screen open, does that.
            assertFalse(run.activity.isFinishing());
            run.activity.onBackPressed();
            assertTrue(run.activity.isFinishing());
        } finally {
            run.stop();
        }
    }
}
