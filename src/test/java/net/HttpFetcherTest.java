/*
 * Tests HttpFetcher against a local com.sun HttpServer that each test starts fresh and stops
 * afterwards, with the gateway property pointing at that server. The server logs every request
 * into a shared Vector. The tests count those lines to learn how many tries a fetch made, and read
 * the logged X-Online-Host header to see whether the gateway was used. The fetch helper sets the
 * request mode before the fetcher starts and waits up to 10 seconds for it. In these assertions
 * status 1 is a success and 2 a failure.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import app.main.MainApp;
import app.midlet.MidletActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** HttpFetcher's rules: retries on a gateway page or an error, the 302 answer, the direct mode. */
@RunWith(RobolectricTestRunner.class)
public class HttpFetcherTest {
    /**
     * A local HTTP server for the tests. Paths: /page 200 "hello", /moved 302 to /next,
     * /nowhere 302 with no Location, /gate the gateway page first and "real" after, /always
     * the gateway page, anything else 404. Each request is logged as "METHOD path host body".
     */
    static HttpServer serve(List<String> log) throws Exception {
        // Port 0 lets the system pick a free port, so repeated runs don't clash; setUp reads the
        // real port back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange x) -> {
            String path = x.getRequestURI().getPath();
            // The entry is logged before the answer is chosen, so the /gate branch below already
            // counts the current request. A missing X-Online-Host header is concatenated as
            // "null", which the direct-mode test expects.
            log.add(x.getRequestMethod() + " " + path + " " + x.getRequestHeaders().getFirst("X-Online-Host")
                    + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            String body = "";
            int code = 200;
            if (path.equals("/page")) {
                body = "hello";
            } else if (path.equals("/moved")) {
                x.getResponseHeaders().add("Location", "http://game.example/next");
                code = 302;
            } else if (path.equals("/nowhere")) {
                code = 302;
            } else if (path.equals("/gate")) {
                // The count of /gate lines is 1 on the first request, which gets the gateway page,
                // and 2 on the retry, which gets "real"; clearing the log between fetches starts
                // the count again.
                body = log.stream().filter(l -> l.contains("/gate")).count() == 1 ? "<p onenterforward>" : "real";
            } else if (path.equals("/always")) {
                body = "<card onenterforward='x'>";
            } else {
                code = 404;
            }
            byte[] b = body.getBytes("UTF-8");
            // A length of -1 tells HttpServer that no body follows, which the empty 302 and 404
            // answers need; 0 would announce a chunked body instead.
            x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        return server;
    }

    /**
     * requestMode is set after construction and before start, so the fetch runs in that mode; join
     * gives up after 10 seconds, and a fetch still running then fails the assertions instead of
     * hanging the test.
     */
    static HttpFetcher fetch(String url, byte mode, int requestMode) throws InterruptedException {
        HttpFetcher f = new HttpFetcher(url, mode);
        f.requestMode = (byte) requestMode;
        f.start();
        f.join(10000);
        return f;
    }

    /**
     * A Vector because the server's handler thread adds to it while the test thread reads and
     * clears it.
     */
    private final List<String> log = new Vector<>();
    private HttpServer server;
    private String host;

    @Before
    public void setUp() throws Exception {
        server = serve(log);
        host = "127.0.0.1:" + server.getAddress().getPort();
        MidletActivity.activity = Robolectric.buildActivity(Activity.class).get();
        MidletActivity.midProperties = new Properties();
        MidletActivity.midProperties.setProperty("gateway", host);
        new MainApp();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void gatewayPageAndErrorsAreRetriedOnce() throws Exception {
        HttpFetcher f = fetch("http://game.example/gate", (byte) 0, -1);
        assertEquals(1, f.getStatus());
        assertArrayEquals("real".getBytes(), f.getResponse());
        // Two log lines: the first try got the gateway page and the single retry got the real
        // page.
        assertEquals(2, log.size());

        log.clear();
        f = fetch("http://game.example/always", (byte) 0, -1);
        assertEquals(2, f.getStatus());
        assertNull(f.getResponse());
        // The retry got the gateway page as well, and no third try followed.
        assertEquals(2, log.size());

        log.clear();
        f = fetch("http://game.example/missing", (byte) 0, 0);
        assertEquals(2, f.getStatus());
        // A 404 in request mode 0 counts as an error and is also retried exactly once.
        assertEquals(2, log.size());
    }

    @Test
    public void redirectAnswer() throws Exception {
        // only requestMode 0 takes a 302 as the answer: the Location, or "Error" without one
        HttpFetcher f = fetch("http://game.example/nowhere", (byte) 0, 0);
        assertEquals(1, f.getStatus());
        assertArrayEquals("Error".getBytes(), f.getResponse());
        assertEquals(1, log.size());
        log.clear();
        f = fetch("http://game.example/moved", (byte) 0, -1);
        assertEquals(2, f.getStatus());
        // In request mode -1 the 302 is an error, so one retry follows, and then status 2.
        assertEquals(2, log.size());
    }

    @Test
    public void gatewayUrlWithoutPath() throws Exception {
        // the gateway is asked for "/" and told the host
        fetch("http://game.example", (byte) 0, -1);
        // Reading the line: method GET, path "/", header "game.example", then an empty body after
        // the last space.
        assertEquals("GET / game.example ", log.get(0));
    }

    @Test
    public void directModeAndNoGateway() throws Exception {
        HttpFetcher f = fetch("http://" + host + "/page", (byte) 1, -1);
        assertArrayEquals("hello".getBytes(), f.getResponse());
        // Mode byte 1 went straight to the URL's own host, and the logged header is "null", so no
        // X-Online-Host was sent.
        assertEquals("GET /page null ", log.get(0));

        // without the gateway setting nothing is called and the fetch fails
        MidletActivity.midProperties.remove("gateway");
        log.clear();
        f = fetch("http://game.example/page", (byte) 0, -1);
        assertEquals(2, f.getStatus());
        // The empty log shows the fetch failed before any request was made.
        assertEquals(0, log.size());
    }
}
