/*
 * Message-style side of the connection layer: each send is one datagram out and each receive one
 * datagram in, which DatagramConnection provides over a UDP socket.
 */
package app.net;

import java.io.IOException;

/**
 * A datagram connection from the connector ("datagram://host:port"): whole datagrams out and in.
 */
public interface DatagramEndpoint extends Connection {

    /**
     * Sends data as one datagram.
     */
    void send(byte[] data) throws IOException;

    /**
     * Waits for the next datagram and returns its bytes.
     */
    byte[] receive() throws IOException;

    void close();
}
