/*
 * Enters the world over the socket, then resets GameScreen.scene to 0 and restarts on a datagram
 * URL. Reaching scene 4 again can therefore come only from the new link. The test server's
 * datagrams.links must hold exactly one entry after the restart, and the GameScreen log tag is
 * searched for checksum messages.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameRun;
import app.game.GameScreen;
import app.midlet.MidletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Job 2 over the datagram transport: a "datagram://" server setting reaches the world as the
 * socket one does. The setting is read while the launcher builds GameScreen, so the run starts
 * over the socket as app.properties says; the test then sets the datagram URL and runs MainApp's
 * start routine again, which builds a new GameScreen that connects through ConnectionFactory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatagramJobTest {
    @Test
    public void worldReachedOverDatagrams() throws Exception {
        GameRun run = GameRun.enterWorld();
        try {
            // Without this reset the scene would still be 4 from the socket session, and the wait
            // below would pass at once.
            GameScreen.scene = 0;
            MidletActivity.midProperties.setProperty("server", "datagram://127.0.0.1:" + GameRun.PORT);
            MidletActivity.instance.runStart();
            // 513 over the datagram link sets scene 3, the loaded map 4
            run.waitFor(() -> GameScreen.scene == 4, 10000);
            // Exactly one entry, so the restart opened a single datagram link.
            assertEquals(1, run.server.datagrams.links.size());
            // every frame decoded with its own key: none failed its checksum
            assertTrue(ShadowLog.getLogsForTag("GameScreen").stream()
                    .noneMatch(l -> l.msg.startsWith("checksum")));
        } finally {
            run.stop();
        }
    }
}
