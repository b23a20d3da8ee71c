/*
 * Output-only counterpart of StreamConnection: the same two output methods, with no way to read.
 */
package app.net;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A connection that can be written to.
 */
public interface WritableConnection extends Connection {

    DataOutputStream openOutputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
