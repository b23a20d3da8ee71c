/*
 * A stand-in for the game server's datagram side (the server can't be had). It answers on UDP at
 * GameServerStub's port as GameServerStub does over TCP: each client address gets a
 * GameServerStub.Session, whose frames travel here as datagrams, in the layout that
 * net.DatagramConnection reads and writes:
 *   data     [int seq][frame]       frame as net.ConnectionBase's frame(); the client's seq is its
 *                                   frame counter, the server's counts up from FIRST.
 *   control  [int CONTROL][byte type][int seq]   1 = send seq again, 2 = all up to seq arrived,
 *                                                3 = ping (no int).
 * The server's payload is [flag][type | group << 14][type][body]: the top two bits of the first
 * type pick the client's handler group (the groups of net.PacketParser), the handler skips the
 * second. The session's socket payload [flag][type][body] is turned into that and framed again.
 * Test knobs: lose (a datagram, counted from FIRST, sent only when asked again) and delay (one sent
 * two seconds late).
 */
package net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Hashtable;
import java.util.Vector;

public final class DatagramStub implements Runnable {
  static final int CONTROL = -2147483647, FIRST = -2147483646;
  static final byte[][] GROUPS = { { 1, 30 }, { 2 },
      { 3, 4, 5, 12, 10, 7, 8, 21, 32, 23, 15, 27, 35, 36, 39, 40, 49 }, { 6, 11, 17, 13, 9, 18 } };

  public int lose = -1, delay = -1;
  /** Every seq a client asked for again, in order. */
  public final Vector requested = new Vector();

  private final GameServerStub server;
  private final DatagramSocket socket;
  final Hashtable links = new Hashtable();
  private Thread thread;

  DatagramStub(GameServerStub server, int port) throws IOException {
    this.server = server;
    this.socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
    this.thread = new Thread(this, "DatagramStub");
    this.thread.start();
  }

  void stop() {
    this.thread = null;
    this.socket.close();
    Object[] open = this.links.values().toArray();
    for (int i = 0; i < open.length; i++) {
      ((Link)open[i]).session.close();
    }
  }

  public void run() {
    byte[] buffer = new byte[65536];
    while (this.thread != null) {
      try {
        DatagramPacket in = new DatagramPacket(buffer, buffer.length);
        this.socket.receive(in);
        Link link = (Link)this.links.get(in.getSocketAddress());
        if (link == null) {
          System.out.println("stub: datagrams from port " + in.getPort());
          link = new Link(in.getSocketAddress());
          this.links.put(in.getSocketAddress(), link);
          link.session = new GameServerStub.Session(this.server, link.socket);
          new Thread(link.session, "DatagramStub session").start();
        }
        link.receive(in.getData(), in.getLength());
      } catch (IOException e) {
        if (this.thread != null) {
          e.printStackTrace();
        }
      }
    }
  }

  /** One client: the session's streams on one side, datagrams on the other. */
  final class Link extends ConnectionBase {
    final SocketAddress address;
    final PipedOutputStream toSession = new PipedOutputStream();
    final Hashtable sent = new Hashtable();
    int next = FIRST;
    final Socket socket;
    GameServerStub.Session session;

    Link(SocketAddress address) throws IOException {
      this.address = address;
      final InputStream in = new PipedInputStream(this.toSession, 65536);
      // the session writes [short len][frame] and flushes: each frame goes out as a datagram
      final OutputStream out = new ByteArrayOutputStream() {
        public synchronized void flush() throws IOException {
          byte[] b = this.toByteArray();
          this.reset();
          for (int i = 0; i + 2 <= b.length; ) {
            int length = (b[i] & 255) << 8 | b[i + 1] & 255;
            byte[] frame = new byte[length];
            System.arraycopy(b, i + 2, frame, 0, length);
            Link.this.forward(frame);
            i += 2 + length;
          }
        }
      };
      this.socket = new Socket() {
        public InputStream getInputStream() {
          return in;
        }

        public OutputStream getOutputStream() {
          return out;
        }

        public synchronized void close() {
          DatagramStub.this.links.remove(Link.this.address);
        }
      };
    }

    /** A datagram from the client: a frame for the session, or a control packet. */
    void receive(byte[] data, int length) throws IOException {
      int seq = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
      if (seq != CONTROL) {
        byte[] frame = new byte[length - 2];
        System.arraycopy(data, 4, frame, 2, length - 4);
        frame[0] = (byte)((length - 4) >> 8);
        frame[1] = (byte)(length - 4);
        this.toSession.write(frame);
        this.toSession.flush();
      } else if (data[4] == 1) {
        int asked = (data[5] & 255) << 24 | (data[6] & 255) << 16 | (data[7] & 255) << 8 | data[8] & 255;
        DatagramStub.this.requested.addElement(new Integer(asked));
        System.out.println("stub: asked again for " + (asked - FIRST));
        byte[] again = (byte[])this.sent.get(new Integer(asked));
        if (again != null) {
          this.transmit(again);
        }
      } else if (data[4] == 2) {
        int acked = (data[5] & 255) << 24 | (data[6] & 255) << 16 | (data[7] & 255) << 8 | data[8] & 255;
        for (java.util.Enumeration e = this.sent.keys(); e.hasMoreElements(); ) {
          Integer key = (Integer)e.nextElement();
          if (key.intValue() <= acked) {
            this.sent.remove(key);
          }
        }
      }
    }

    /** A session frame: [flag][type][body] becomes [flag][type | group << 14][type][body]. */
    synchronized void forward(byte[] frame) throws IOException {
      byte[] plain = this.unframe(frame);
      int group = -1;
      for (int g = 0; g < GROUPS.length; g++) {
        for (int j = 0; j < GROUPS[g].length; j++) {
          if (plain[2] == GROUPS[g][j]) {
            group = g;
          }
        }
      }
      if (group < 0) {
        return; // no handler group: the socket client drops it too
      }
      byte[] payload = new byte[plain.length + 1];
      payload[0] = plain[1];
      payload[1] = (byte)(plain[2] | group << 6);
      payload[2] = plain[3];
      System.arraycopy(plain, 2, payload, 3, plain.length - 2);
      byte[] framed = this.frame(payload);
      final byte[] datagram = new byte[framed.length + 4];
      int seq = this.next++;
      datagram[0] = (byte)(seq >> 24);
      datagram[1] = (byte)(seq >> 16);
      datagram[2] = (byte)(seq >> 8);
      datagram[3] = (byte)seq;
      System.arraycopy(framed, 0, datagram, 4, framed.length);
      this.sent.put(new Integer(seq), datagram);
      if (seq == FIRST + DatagramStub.this.lose) {
        System.out.println("stub: lost " + (seq - FIRST));
      } else if (seq == FIRST + DatagramStub.this.delay) {
        new Thread() {
          public void run() {
            try {
              Thread.sleep(2000);
              System.out.println("stub: late " + DatagramStub.this.delay);
              Link.this.transmit(datagram);
            } catch (Exception e) {
            }
          }
        }.start();
      } else {
        this.transmit(datagram);
      }
    }

    void transmit(byte[] datagram) throws IOException {
      DatagramStub.this.socket.send(new DatagramPacket(datagram, datagram.length, this.address));
    }

    public void processIncoming(int now) {
    }

    public void send(byte[] packet) {
    }

    public boolean isClosed() {
      return false;
    }

    public void close() {
    }
  }
}
