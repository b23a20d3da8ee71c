package app.net;

/**
 * Holds the place of the datagram send and receive in net.PollerThread and net.TimerThread.
 * Creating one does nothing.
 */
public final class Keepalive {

    public Keepalive() {
    }
}
