/*
 * The start command's host: Robolectric stands in for the Android device. It starts the
 * game-server stand-in (net.GameServerStub) on the port that app.properties names, builds the
 * launcher Activity, lets the game loop run for a while, and writes what the screen shows to
 * target/screen-N.png. Run it with the command in the README.
 */
package host;

import app.game.GameRun;
import app.game.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
    @Test
    public void run() throws Exception {
        GameRun run = GameRun.start();
        try {
            for (int i = 1; i <= 5; i++) {
                run.pump(2000);
                String file = "target/screen-" + i + ".png";
                run.savePng(run.screen(), file);
                System.out.println("host: scene " + GameScreen.scene + ", frame " + GameScreen.frameTick + ", wrote " + file);
            }
            System.out.println("host: the stand-in got " + run.server.received);
        } finally {
            run.stop();
        }
    }
}
