/*
 * Implements DatagramEndpoint over a connected UDP DatagramSocket: the constructor takes host and
 * port from the URL and connects, send writes one packet to that peer, and receive blocks until
 * the next packet arrives.
 */
package app.net3;

import app.net.DatagramEndpoint;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class DatagramConnection implements DatagramEndpoint {

    private DatagramSocket socket;
    /**
     * One reused 64 KiB buffer, large enough for any UDP payload; receive copies out only the
     * bytes that arrived, so each call returns its own array.
     */
    private byte[] buffer = new byte[65536];

    public DatagramConnection(String url) throws IOException {
        // "datagram://host:port": the host follows "//", the port the last ':'.
        int portpos = url.lastIndexOf(':');
        String host = url.substring(url.indexOf("//") + 2, portpos);
        socket = new DatagramSocket();
        // Connecting fixes the peer, so sent packets need no address and the socket only receives
        // from that host and port.
        socket.connect(new InetSocketAddress(host, Integer.parseInt(url.substring(portpos + 1))));
    }

    @Override
    public final void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length));
    }

    @Override
    public final byte[] receive() throws IOException {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        byte[] data = new byte[packet.getLength()];
        System.arraycopy(buffer, 0, data, 0, data.length);
        return data;
    }

    @Override
    public final void close() {
        socket.close();
    }
}
