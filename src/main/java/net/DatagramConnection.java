/*
 * Datagram transport with its own ordering. Outgoing packets are framed, prefixed with their
 * 4-byte sequence number and put on pending, which TimerThread sends along with ping, ack and
 * single control packets. PollerThread feeds incoming datagrams into a queue kept sorted by
 * sequence number. processIncoming(now) hands them, strictly in order, to the handler chosen by
 * the header's top two bits. The first send starts run(), which opens the endpoint and both
 * threads; state goes 0 new, 1 opening, 2 open, 3 closed.
 */
package net;

import app.canvas.Connector;
import app.game.Cipher;
import app.game.GameScreen;
import app.net.DatagramEndpoint;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class DatagramConnection extends ConnectionBase implements
    Runnable {

  public DatagramConnection(String url) {
    this.queue = new PacketQueue(this);
    this.pending = new Vector();
    this.state = 0;
    this.baseSeq = -2147483646;
    this.sequence = -2147483646;
    this.cipher = new Cipher();
    this.lastSent = 0;
    this.lastAckSeq = Integer.MIN_VALUE;
    this.state = 0;
    this.url = url;
  }

  /**
   * Every control packet carries baseSeq - 1 and then the type byte. A single adds the expected
   * sequence number. An ack adds sequence - 2 and is skipped when that value was already acked. A
   * ping adds nothing, and any other type queues nothing.
   */
  final void sendControl(byte type) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(bytes);
    Packet packet = new Packet();
    output.writeInt(this.baseSeq - 1);
    packet.seq = this.baseSeq - 1;
    output.writeByte(type);
    if (type == typeSingle) {
      output.writeInt(this.sequence);
    } else if (type == typeAck) {
      if (this.sequence - 2 == this.lastAckSeq) {
        return;
      }

      output.writeInt(this.sequence - 2);
      this.lastAckSeq = this.sequence - 2;
    } else {
      if (type != typePing) {
        return;
      }
    }

    packet.data = bytes.toByteArray();
    this.pending.addElement(packet);
    output.close();
    bytes.close();
  }

  @Override
  public final void processIncoming(int now) throws IOException {
    while (true) {
      // Acks follow the caller's clock: with lastAckTime 0 and now 2500, elapsed is 2500 > 2000,
      // so an ack is queued and lastAckTime becomes 2500.
      this.queue.elapsed = now - this.queue.lastAckTime;
      if (this.queue.elapsed > 2000) {
        this.sendControl(typeAck);
        this.queue.lastAckTime = now;
      }

      if (this.queue.size() == 0) {
        return;
      }

      Packet packet = (Packet) this.queue.elementAt(0);
      if (packet == null) {
          return;
      }

      // the packet is ahead of the expected sequence
      if (packet.seq > this.sequence) {
        // A gap first arms a 300 ms wait. If the gap outlasts it, a single control with the
        // expected sequence is queued, congestionCount grows, and later rounds wait 2000 ms; the
        // packet stays queued either way.
        if (this.waiting) {
          this.waited = now - this.waitStart;
          if (this.waited > this.timeout) {
            this.timeout = 2000;
            this.waitStart = now;
            congestionCount++;
            this.sendControl(typeSingle);
          }
        } else {
          this.waiting = true;
          this.waitStart = now;
          this.timeout = 300;
        }

        return;
      }

      // Once the expected packet has advanced sequence, it sits at sequence - 1, so this branch
      // removes it and falls through to decode and dispatch it; anything older is a stale copy and
      // is dropped.
      if (packet.seq == this.sequence - 1) {
          this.queue.removeElementAt(0);
      } else {
          if (packet.seq < this.sequence - 1) {
          this.queue.removeElementAt(0);
          } else {
              // the expected packet: it is handled next, the one after it is expected
              this.waiting = false;
              ++this.sequence;
          }
          continue;
      }

      if (packet.data == null || packet.data.length < 2) {
          continue;
      }

      packet.data = this.unframe(packet.data);
      // After unframe, byte 0 is the checksum and byte 1 flags encryption, so the payload starts
      // at byte 2.
      int encrypted = packet.data[1] == 1 ? 1 : 0;
      byte[] payload = new byte[packet.data.length - 2];
      System.arraycopy(packet.data, 2, payload, 0, payload.length);
      if (encrypted != 0) {
          payload = this.cipher.decrypt(payload);
      }

      if (payload == null || payload.length < 2) {
          continue;
      }

      short high = (short)(payload[0] & 255);
      // The header is big-endian; e.g. bytes 0x41 0x0D give 0x410D, which is group 1 (0x410D >>
      // 14) and type 269 (0x410D & 16383).
      short header = (short)((high << 8) | payload[1] & 255);
      byte[] body = new byte[payload.length - 2];
      System.arraycopy(payload, 2, body, 0, body.length);
      // the top two bits of the header select the handler
      Byte group = new Byte((byte)(header >> 14 & 3));
      GameScreen.instance.handlerForGroup(group).handlePacket((short)(header & 16383), body);
    }
  }

  // a datagram [int seq][frame] joins the queue in the order of its sequence number
  final void receive() throws IOException {
    byte[] datagram = this.endpoint.receive();
    Packet packet = new Packet();
    packet.seq = (datagram[0] & 255) << 24 | (datagram[1] & 255) << 16
        | (datagram[2] & 255) << 8 | datagram[3] & 255;
    packet.data = new byte[datagram.length - 4];
    System.arraycopy(datagram, 4, packet.data, 0, packet.data.length);
    synchronized (this.queue) {
      // Finds the first element whose sequence is not lower, so inserting there keeps the queue
      // ascending.
      int i = 0;
      while (i < this.queue.size() && ((Packet)this.queue.elementAt(i)).seq < packet.seq) {
        ++i;
      }

      // one already handled or already queued is a copy
      if (packet.seq >= this.sequence && (i == this.queue.size()
          || ((Packet)this.queue.elementAt(i)).seq != packet.seq)) {
        this.queue.insertElementAt(packet, i);
      }
    }
  }

  @Override
  public final synchronized void send(byte[] packet) {
    // Packets sent before the endpoint opens wait in pending until TimerThread sees state 2.
    if (this.state == 0) {
      this.state = 1;
      new Thread(this).start();
    }

    if (packet != null) {
      // send is synchronized, so the counter read below is the one frame just used for this
      // packet's key.
      byte[] framed = this.frame(packet);
      Packet queued = new Packet();
      // the frame's counter is its sequence number
      queued.seq = this.sendCounter;
      queued.data = new byte[framed.length + 4];
      queued.data[0] = (byte)(queued.seq >> 24);
      queued.data[1] = (byte)(queued.seq >> 16);
      queued.data[2] = (byte)(queued.seq >> 8);
      queued.data[3] = (byte)queued.seq;
      System.arraycopy(framed, 0, queued.data, 4, framed.length);
      this.pending.addElement(queued);
    }
  }

  @Override
  public final boolean isClosed() {
    return this.state == 3;
  }

  @Override
  public final void close() {
    // Nulling a thread field makes that thread's loop end at its next check; the threads are not
    // interrupted.
    if (this.timer != null) {
      this.timer.thread = null;
      this.timer = null;
    }

    if (this.poller != null) {
      this.poller.thread = null;
      this.poller = null;
    }

    if (this.endpoint != null) {
      this.endpoint.close();
      this.endpoint = null;
    }

    this.state = 3;
  }

  public final byte getState() {
    return this.state;
  }

  @Override
  public final int getQuality() {
    // Overrides the inherited quality with a constant 0.
    return 0;
  }

  @Override
  public final void run() {
    try {
      this.state = 1;
      this.endpoint = (DatagramEndpoint)Connector.openConnection(
          this.url);
      // A null endpoint leaves the connection closed without starting threads; an IOException
      // closes it the same way.
      if (this.endpoint == null) {
        this.state = 3;
      } else {
        this.poller = new PollerThread(this);
        this.timer = new TimerThread(this);
        this.state = 2;
      }
    } catch (IOException e) {
      this.close();
      e.printStackTrace();
    }
  }

  private PollerThread poller;
  private TimerThread timer;
  DatagramEndpoint endpoint;
  boolean waiting;
  int waited;
  int waitStart;
  int timeout;
  static int congestionCount;
  private PacketQueue queue;
  Vector pending;
  byte state;
  private int baseSeq;
  /**
   * The next sequence number expected from the peer; receive() drops anything below it.
   */
  int sequence;
  static byte typeSingle;
  static byte typeAck;
  static byte typePing;
  static int pingInterval;
  private Cipher cipher;
  long lastSent;
  /**
   * The last value sent in an ack, so that the same ack is not queued twice.
   */
  private int lastAckSeq;
  private String url;

  static {
    DatagramConnection.typeSingle = 1;
    DatagramConnection.typeAck = 2;
    DatagramConnection.typePing = 3;
    DatagramConnection.pingInterval = 20000;
    DatagramConnection.congestionCount = 0;
  }
}
