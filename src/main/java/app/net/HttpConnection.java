/*
 * Adds HTTP request setup to a two-way stream connection; the method and headers belong before the
 * request goes out, which reading the response code can trigger.
 */
package app.net;

import java.io.IOException;

/**
 * An HTTP request: set the method and headers, optionally write a body, then read the response.
 */
public interface HttpConnection extends StreamConnection {

    void setRequestMethod(String method) throws IOException;

    void setRequestProperty(String key, String value) throws IOException;

    /**
     * Sends the request if it has not been sent yet.
     */
    int getResponseCode() throws IOException;

    /**
     * The value of the named response header, or null.
     */
    String getHeader(String name) throws IOException;
}
