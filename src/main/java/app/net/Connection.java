/*
 * Closable connection contract; PacketParser implements it with an empty close().
 */
package app.net;

import java.io.IOException;

/**
 * A connection handed out by the connector (app.canvas.Connector.openConnection).
 */
public interface Connection {

    void close() throws IOException;
}
