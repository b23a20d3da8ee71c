/*
 * Stream transport. The first send() clears both queues and starts run(), which opens the stream
 * connection, starts a ReceiverThread and a SenderThread, and then sets state 2. Outgoing packets
 * wait unframed in outQueue for SenderThread to frame and write. Incoming frames are unframed by
 * ReceiverThread into inQueue and parsed by PacketParser when processIncoming runs. State goes 0
 * new, 1 opening, 2 open, 3 closed.
 */
package net;

import app.canvas.Connector;
import app.game.GameScreen;
import app.net.StreamConnection;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class SocketConnection extends ConnectionBase implements
    Runnable {

  public SocketConnection(String url) {
    this.state = 0;
    this.url = url;
  }

  @Override
  public final void processIncoming(int now) throws IOException {
    // Packets are parsed on the caller's thread, and each is removed only after parsing returns.
    while (this.inQueue.size() > 0) {
      byte packet[] = (byte[])this.inQueue.elementAt(0);
      this.parser.parsePacket(packet);
      this.inQueue.removeElementAt(0);
    }

  }

  @Override
  public final synchronized void send(byte[] packet) {
    // Packets sent before the connection opens stay queued until SenderThread starts.
    if (this.state == 0) {
      this.state = 1;
      this.outQueue.removeAllElements();
      this.inQueue.removeAllElements();
      new Thread(this).start();
    }

    if (packet != null) {
      this.outQueue.addElement(packet);
    }

  }

  @Override
  public final boolean isClosed() {
    return this.state == 3;
  }

  @Override
  public final void close() {
    if (this.sender != null) {
      this.sender.stop();
      this.sender = null;
    }

    if (this.receiver != null) {
      this.receiver.stop();
      this.receiver = null;
    }

    if (this.input != null) {
      try {
        this.input.close();
      } catch (IOException e) {
      }

      this.input = null;
    }

    if (this.output != null) {
      try {
        this.output.close();
      } catch (IOException e) {
      }

      this.output = null;
    }

    if (this.conn != null) {
      try {
        this.conn.close();
      } catch (IOException e) {
      }

      this.conn = null;
    }

    this.state = 3;
  }

  public final byte getState() {
    return this.state;
  }

  @Override
  public final void run() {
    try {
      this.state = 1;
      this.conn = (StreamConnection)Connector.openConnection(
          this.url);
      this.input = this.conn.openInputStream();
      this.output = this.conn.openOutputStream();
      this.receiver = new ReceiverThread(this);
      this.sender = new SenderThread(this);
      this.state = 2;
      GameScreen.getTime();
    } catch (IOException e) {
      this.close();
      e.printStackTrace();
    }
  }

  DataInputStream input;
  DataOutputStream output;
  Vector inQueue = new Vector();
  Vector outQueue = new Vector();
  byte state = 0;
  private ReceiverThread receiver;
  private SenderThread sender;
  private PacketParser parser = new PacketParser(this);
  private StreamConnection conn;
  private String url;
}
