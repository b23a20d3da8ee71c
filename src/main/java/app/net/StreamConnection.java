/*
 * Base for connections that both read and write, such as HttpConnection; each direction is offered
 * as a data stream for big-endian primitives or as a plain byte stream.
 */
package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection with streams in both directions. The open* methods return data streams, the get*
 * methods the raw streams.
 */
public interface StreamConnection extends Connection {

    DataInputStream openInputStream() throws IOException;

    DataOutputStream openOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
