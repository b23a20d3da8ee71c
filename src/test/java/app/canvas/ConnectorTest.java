package app.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.net.Connection;
import app.net.HttpConnection;
import app.net.StreamConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connector (app.canvas.Connector.openConnection): each scheme and the unknown one. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
    @Test
    public void socketSchemeOpensAStreamBothWays() throws Exception {
        // Port 0 lets the OS choose a free port, and the backlog of 1 suffices for the single
        // client. It binds to loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            StreamConnection c = (StreamConnection) Connector.openConnection("socket://127.0.0.1:" + server.getLocalPort());
            // accept comes after openConnection: the client's connect completes against the listen
            // backlog, so the connection is already pending here.
            try (Socket peer = server.accept()) {
                DataOutputStream out = c.openOutputStream();
                out.writeInt(4711);
                out.flush();
                // Checks the client-to-peer direction with a 4-byte int, then the peer-to-client
                // direction with a single byte.
                assertEquals(4711, new DataInputStream(peer.getInputStream()).readInt());
                peer.getOutputStream().write(42);
                assertEquals(42, c.openInputStream().read());
            }
            c.close();
        }
    }

    @Test
    public void fileAndHttpSchemes() throws Exception {
        File f = File.createTempFile("conn", ".bin");
        StreamConnection file = (StreamConnection) Connector.openConnection(f.toURI().toString().replace("file:/", "file:///"));
        DataOutputStream out = file.openOutputStream();
        out.writeUTF("saved");
        out.close();
        assertEquals("saved", file.openInputStream().readUTF());
        // writeUTF stores a 2-byte length before the 5 bytes of "saved", hence 7 bytes on disk.
        assertEquals(7, Files.size(f.toPath()));
        file.close();

        // Only the returned type is checked; the test never reads from or writes to these URLs.
        Connection http = Connector.openConnection("http://127.0.0.1:9/x");
        assertTrue(http instanceof HttpConnection);
        assertTrue(Connector.openConnection("https://127.0.0.1:9/x") instanceof HttpConnection);
    }

    @Test
    public void unknownSchemeOrRefusedSocketThrows() throws Exception {
        // Covers both a scheme the connector doesn't know and a string with no scheme at all.
        for (String url : new String[] { "ftp://127.0.0.1/x", "127.0.0.1:80" }) {
            try {
                Connector.openConnection(url);
                fail(url);
            } catch (IOException expected) {
            }
        }
        int port;
        // Obtains a free port and closes its socket again, so nothing listens there and the
        // following connect is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try {
            Connector.openConnection("socket://127.0.0.1:" + port);
            fail();
        } catch (IOException expected) {
        }
    }
}
