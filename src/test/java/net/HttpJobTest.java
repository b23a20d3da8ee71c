/*
 * Runs HttpFetcher while the game runs offline, against the local server from
 * HttpFetcherTest.serve, once in each request mode: -1, 0, 1 and 2. The log index each assertion
 * reads, and the final size of 4, show that every fetch made exactly one request, in call order.
 * The finally block stops the game run and the server even when an assertion fails.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameRun;
import app.midlet.MidletActivity;

import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 4: HttpFetcher through the gateway setting, in each request mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpJobTest {
    @Test
    public void eachRequestModeThroughTheGateway() throws Exception {
        List<String> log = new Vector<>();
        HttpServer http = HttpFetcherTest.serve(log);
        GameRun run = GameRun.startOffline();
        try {
            // Set after startOffline has returned, so the fetches below reach this server as their
            // gateway.
            MidletActivity.midProperties.setProperty("gateway", "127.0.0.1:" + http.getAddress().getPort());
            HttpFetcher get = HttpFetcherTest.fetch("http://game.example/page", (byte) 0, -1);
            assertEquals(1, get.getStatus());
            assertArrayEquals("hello".getBytes(), get.getResponse());
            assertEquals("GET /page game.example ", log.get(0));

            HttpFetcher moved = HttpFetcherTest.fetch("http://game.example/moved", (byte) 0, 0);
            assertArrayEquals("http://game.example/next".getBytes(), moved.getResponse());

            HttpFetcher post = HttpFetcherTest.fetch("http://game.example/page", (byte) 0, 1);
            assertArrayEquals("hello".getBytes(), post.getResponse());
            // Mode 1 sends a POST whose body, "900 Success", is logged after the header value.
            assertEquals("POST /page game.example 900 Success", log.get(2));

            HttpFetcher fixed = HttpFetcherTest.fetch("http://game.example/page", (byte) 0, 2);
            // Mode 2's answer is not the server's "hello", although the request still reached
            // /page.
            assertArrayEquals("jar sec".getBytes(), fixed.getResponse());
            assertTrue(log.get(3).startsWith("GET /page"));
            assertEquals(4, log.size());
        } finally {
            run.stop();
            http.stop(0);
        }
    }
}
