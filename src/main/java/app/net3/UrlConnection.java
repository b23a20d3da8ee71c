/*
 * Wraps a java.net URLConnection so one object serves the plain, stream, writable and HTTP
 * connection interfaces. The URL is opened at construction, but no request goes out until a
 * stream, response code or header is asked for. Request method and properties must therefore be
 * set before any of those calls.
 */
package app.net3;

import app.net.Connection;
import app.net.HttpConnection;
import app.net.StreamConnection;
import app.net.WritableConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class UrlConnection implements Connection, StreamConnection, WritableConnection, HttpConnection {

    private URLConnection connection;

    public UrlConnection(String url) throws IOException {
        this(new URL(url));
    }

    private UrlConnection(URL url) throws IOException {
        this(url.openConnection());
    }

    private UrlConnection(URLConnection connection) {
        this.connection = connection;
        // A redirect is handed to the caller (response code and Location header), not followed.
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
        }
    }

    @Override
    public final void close() {
        // Only drops the reference and does not disconnect the underlying connection. Any later
        // call on this object throws NullPointerException.
        connection = null;
    }

    @Override
    public final DataInputStream openInputStream() throws IOException {
        return new DataInputStream(connection.getInputStream());
    }

    @Override
    public final DataOutputStream openOutputStream() throws IOException {
        // URLConnection requires doOutput to be set before getOutputStream, and it must happen
        // before the request is sent.
        connection.setDoOutput(true);
        return new DataOutputStream(connection.getOutputStream());
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        connection.setDoOutput(true);
        return connection.getOutputStream();
    }

    @Override
    public final void setRequestMethod(String method) throws IOException {
        ((HttpURLConnection) connection).setRequestMethod(method);
    }

    @Override
    public final void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public final int getResponseCode() throws IOException {
        // This call sends the request if it has not gone out yet. For a non-HTTP URL, the cast
        // here and in setRequestMethod throws ClassCastException.
        return ((HttpURLConnection) connection).getResponseCode();
    }

    @Override
    public final String getHeader(String name) {
        // Returns null when the response has no such header.
        return connection.getHeaderField(name);
    }
}
