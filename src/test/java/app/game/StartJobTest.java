package app.game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.g2us.CurseLandAndroid.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobTest {
    @Test
    public void activityStartsGameAndPaintsFrames() throws Exception {
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        assertNotNull(GameScreen.instance);
        int start = GameScreen.frameTick;
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("frames " + (GameScreen.frameTick - start));
        assertTrue(GameScreen.frameTick > start);
    }
}
