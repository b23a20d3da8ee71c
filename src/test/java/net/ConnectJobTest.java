/*
 * Starts the client against the test server and checks that the round-trip measurement ends up in
 * a plausible range. The connection is read from GameScreen's connection field by reflection. Its
 * pingAnswered flag is polled until the server has also logged 284, and getQuality is read after
 * that.
 */
package net;

import static org.junit.Assert.assertTrue;

import app.game.GameRun;
import app.game.GameScreen;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectJobTest {
    @Test
    public void timingEchoSetsTheLinkQuality() throws Exception {
        // Taken before the start, so the time elapsed since then is an upper bound on any measured
        // round trip.
        long started = System.currentTimeMillis();
        // the stand-in listens on the port of app.properties' "server" URL
        GameRun run = GameRun.start();
        try {
            Field f = GameScreen.class.getDeclaredField("connection");
            // Lets the read go through even when the field is not public.
            f.setAccessible(true);
            ConnectionBase link = (ConnectionBase) f.get(GameScreen.instance);
            // 284 reached the stand-in; its 269 echo came back and was measured
            run.waitFor(() -> run.server.received.contains(284) && link.pingAnswered, 10000);
            int quality = link.getQuality();
            // quality may not exceed the whole time since the test began: a run that took 900 ms
            // allows 0 to 900.
            assertTrue("quality " + quality, quality >= 0 && quality <= System.currentTimeMillis() - started);
        } finally {
            run.stop();
        }
    }
}
