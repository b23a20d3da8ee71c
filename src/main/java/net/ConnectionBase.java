/*
 * Base for the datagram and socket connections: it declares the transport calls and gives them
 * frame and unframe, which encode outgoing and decode incoming packets with a per-packet key. Each
 * direction has its own counter, advanced once per call, and the key comes from that counter. A
 * packet therefore decodes correctly only when both peers have handled the same number of packets
 * in that direction. The quality, lastPingTime and pingAnswered fields are shared with
 * SenderThread and PacketParser.
 */
package net;

import app.game.GameScreen;
import java.io.IOException;

public abstract class ConnectionBase {

  public int sendCounter = 7249722;
  public int recvCounter = 7249722;
  protected int quality;
  protected long lastPingTime;
  protected boolean pingAnswered;

  /**
   * Undoes encodeByte for the same key: XOR with the mask built from the key shifted by four bits
   * each way, complement, then subtract the key modulo 256.
   */
  private static byte decodeByte(byte value, byte key) {
    return (byte)(((byte)(~(byte)(((key << 4) | key >>> 4) ^ value) & 255) + 256
        - key) % 256);

  }

  private static final byte encodeByte(byte value, byte key) {
    return (byte)((byte)(~(byte)(((byte)((value & 255) + key)) % 256) & 255)
        ^ ((byte)((key << 4) | key >>> 4)));

  }

  public abstract void processIncoming(int now)
      throws IOException;

  public abstract void send(byte[] packet);

  public abstract boolean isClosed();

  public abstract void close();

  // encodes the packet in place and prepends an encoded checksum byte
  final byte[] frame(byte[] data) {
    if (data == null) {
      return null;
    } else {
      ++this.sendCounter;
      if (this.sendCounter == Integer.MAX_VALUE) {
        this.sendCounter = 7249722;
      }

      byte key = (byte)(~(this.sendCounter % 256));
      int length = data.length;
      int sum = 0;

      for (int i = 0; i < length; ++i) {
        sum += data[i];
        data[i] = encodeByte(data[i], key);
      }

      // The checksum is the sum of the plain bytes reduced to one byte, and it is encoded with the
      // same key as the body.
      byte checksum = (byte)(sum % 256);
      byte[] framed = new byte[data.length + 1];
      System.arraycopy(data, 0, framed, 1, data.length);
      framed[0] = encodeByte(checksum, key);
      return framed;
    }
  }

  // decodes the packet in place and checks the leading checksum byte
  final byte[] unframe(byte[] data) {
    if (data == null) {
      return null;
    } else {
      ++this.recvCounter;
      if (this.recvCounter == Integer.MAX_VALUE) {
        this.recvCounter = 7249722;
      }

      byte key = (byte)(~(this.recvCounter % 256));
      int length = data.length;
      int sum = 0;

      for (int i = 1; i < length; ++i) {
        data[i] = decodeByte(data[i], key);
        sum += data[i];
      }

      data[0] = decodeByte(data[0], key);
      byte checksum = (byte)(sum % 256);
      // A mismatch does not drop the packet: after the report the decoded data is returned as
      // usual.
      if (data[0] != checksum) {
        GameScreen.instance.onChecksumMismatch();
      }

      return data;
    }
  }

  public int getQuality() {
    return this.quality;
  }
}
