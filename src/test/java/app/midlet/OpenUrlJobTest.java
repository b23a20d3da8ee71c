/*
 * Checks that openUrl starts an ACTION_VIEW intent for an ordinary URL and an ACTION_DIAL intent
 * for a "tel:" URL, with the URL as the data in both cases. openUrl returns false for both.
 */
package app.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.game.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: openUrl starts a view intent, or the dialler for a "tel:" URL. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenUrlJobTest {
    @Test
    public void viewOrDial() throws Exception {
        GameRun run = GameRun.startOffline();
        try {
            assertFalse(MidletActivity.instance.openUrl("http://game.example/news"));
            // getNextStartedActivity removes the intent it returns, so the second call below sees
            // only the dial intent.
            Intent view = shadowOf(run.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse("http://game.example/news"), view.getData());
            // The "tel:" scheme switches the action to dialling while the data stays the same URI.
            assertFalse(MidletActivity.instance.openUrl("tel:12345"));
            Intent dial = shadowOf(run.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(Uri.parse("tel:12345"), dial.getData());
        } finally {
            run.stop();
        }
    }
}
