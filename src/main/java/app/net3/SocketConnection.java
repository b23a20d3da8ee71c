package app.net3;

import app.net.StreamConnection;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketConnection implements StreamConnection {

    private Socket socket;

    public SocketConnection(String url) throws IOException {
        // The ':' must follow a non-empty scheme.
        int colon = url.indexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("no ':' in URL");
        }
        // What follows the scheme's ':' is expected to begin with two characters (the "//") before
        // the host.
        url = url.substring(colon + 1);
        int port = 0;
        int portpos = url.indexOf(':');
        if (portpos > 0) {
            port = Integer.parseInt(url.substring(portpos + 1));
            url = url.substring(2, portpos);
        } else {
            // Without a port, the host keeps its leading "//" and port stays 0.
            Log.w("Connect", "No Port in URL.");
        }
        socket = new Socket(url, port);
    }

    @Override
    public final void close() throws IOException {
        socket.close();
        socket = null;
    }

    @Override
    public final DataInputStream openInputStream() throws IOException {
        return new DataInputStream(socket.getInputStream());
    }

    @Override
    public final DataOutputStream openOutputStream() throws IOException {
        return new DataOutputStream(socket.getOutputStream());
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }
}
