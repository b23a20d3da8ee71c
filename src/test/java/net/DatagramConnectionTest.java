/*
 * Sets the test server's datagram side to lose one packet and hold back another, switches the
 * server setting to a datagram URL, and restarts through runStart. It then watches what the client
 * asks for again. The stub's requested vector records the resend requests in order, and the
 * GameScreen log is scanned for checksum failures.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameRun;
import app.midlet.MidletActivity;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The datagram transport's order and loss rules (sendControl's single request). The run is set on a
 * datagram URL as in DatagramJobTest, without waiting for the socket's world first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatagramConnectionTest {
    @Test
    public void lostAndLatePacketsAskedForAgainAndHandledOnceInOrder() throws IOException {
        GameRun run = GameRun.start();
        try {
            DatagramStub stub = run.server.datagrams;
            stub.lose = 1;
            stub.delay = 3;
            MidletActivity.midProperties.setProperty("server", "datagram://127.0.0.1:" + GameRun.PORT);
            MidletActivity.instance.runStart();
            // each is asked for once the next one has waited for it; the copy sent late is dropped
            run.waitFor(() -> stub.requested.size() >= 2, 10000);
            assertEquals(DatagramStub.FIRST + 1, ((Integer)stub.requested.elementAt(0)).intValue());
            assertEquals(DatagramStub.FIRST + 3, ((Integer)stub.requested.elementAt(1)).intValue());
            // a packet handled twice or out of order shifts the frame keys: every later frame fails
            // its checksum; the monster's moves keep coming after the late copy
            run.pump(4000);
            assertTrue(ShadowLog.getLogsForTag("GameScreen").stream()
                    .noneMatch(l -> l.msg.startsWith("checksum")));
            // Still exactly two after the pump, so the late copy caused no further request.
            assertEquals(2, stub.requested.size());
        } finally {
            run.stop();
        }
    }
}
