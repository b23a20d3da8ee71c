package app.canvas;

import app.net.Connection;
import app.net.file.FileConnection;
import app.net3.DatagramConnection;
import app.net3.SocketConnection;
import app.net3.UrlConnection;

import java.io.IOException;

/**
 * The connector: opens a connection for a URL by its scheme.
 */
public final class Connector {

    /**
     * Private so the class is used only through its static method.
     */
    private Connector() {
    }

    /**
     * "socket://host:port" gives an app.net3.SocketConnection, "http://" and "https://" an
     * app.net3.UrlConnection, "file://" an app.net.file.FileConnection, "datagram://host:port" an
     * app.net3.DatagramConnection. Any other scheme throws.
     */
    public static Connection openConnection(String url) throws IOException {
        // A null url throws NullPointerException here, before any scheme is tested.
        if (url.startsWith("socket://")) {
            return new SocketConnection(url);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            return new UrlConnection(url);
        } else if (url.startsWith("file://")) {
            return new FileConnection(url);
        } else if (url.startsWith("datagram://")) {
            return new DatagramConnection(url);
        }
        throw new IOException("no connection for " + url);
    }
}
