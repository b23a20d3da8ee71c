package app.game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobTest {
    @Test
    public void worldShownAfterStart() throws Exception {
        GameRun run = GameRun.enterWorld();
        assertNotNull(GameScreen.instance);
        int frames = GameScreen.frameTick;
        run.pump(500);
        assertTrue(GameScreen.frameTick > frames);
        run.savePng(run.screen(), "target/start.png");
        run.stop();
    }
}
