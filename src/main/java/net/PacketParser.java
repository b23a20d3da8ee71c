/*
 * Decodes socket packets that ReceiverThread has already unframed and hands each one to the game
 * screen's handler for its group; SocketConnection.processIncoming drives it. Type 269 also sets
 * the owner's quality and pingAnswered, which SenderThread reads.
 */
package net;

import app.game.Cipher;
import app.game.GameScreen;
import app.net.Connection;
import java.io.IOException;

public final class PacketParser implements Connection {

  private ConnectionBase connection;
  private Cipher cipher;

  // message types grouped by handler; the group index selects the handler
  private byte typeGroups[][];

  public PacketParser() {
  }

  public PacketParser(ConnectionBase owner) {
    this.cipher = new Cipher();
    this.typeGroups = new byte[][] {
      { 1, 30 }, { 2 },
      { 3, 4, 5, 12, 10, 7, 8, 21, 32, 23, 15, 27, 35, 36, 39, 40, 49, },
      { 6, 11, 17, 13, 9, 18, },
    };

    this.connection = owner;
  }

  @Override
  public final void close() {
  }

  public final void parsePacket(byte[] packet) throws IOException {
    if (packet == null || packet.length < 2) {
      return;
    }

    // Byte 0 is the checksum left by unframe and byte 1 flags encryption, so the payload starts at
    // byte 2.
    int encrypted = packet[1] == 1 ? 1 : 0;
    byte[] data = new byte[packet.length - 2];
    System.arraycopy(packet, 2, data, 0, data.length);
    if (encrypted != 0) {
      data = this.cipher.decrypt(data);
    }

    if (data == null || data.length < 2) {
      return;
    }

    short type = (short)(data[0] & 0xFF);
    type = (short)((type << 8) | data[1] & 0xFF);
    // The type keeps the low 14 bits of the big-endian header; e.g. bytes 1 and 13 give 269.
    type = (short)(type & 0x3fff);
    if (type == 269 && data.length >= 10) {
      // elapsed time since the big-endian timestamp carried in the packet
      long sentTime = (data[2] & 0xFFL) << 56 | (data[3] & 0xFFL) << 48
          | (data[4] & 0xFFL) << 40 | (data[5] & 0xFFL) << 32
          | (data[6] & 0xFFL) << 24 | (data[7] & 0xFFL) << 16
          | (data[8] & 0xFFL) << 8 | data[9] & 0xFF;

      // This replaces the value that SenderThread keeps raising while no answer has arrived.
      this.connection.quality = (int)(GameScreen.getTime() - sentTime);
      this.connection.pingAnswered = true;
    }

    byte group = -1;
    // Groups are searched in order, and the first group that lists the payload's first byte wins.
    // The handler then gets the whole payload, header bytes included.
    for (byte i = 0; i < 4 && group == -1; ++i) {
      for (int j = 0; j < this.typeGroups[i].length; ++j) {
        if (data[0] == this.typeGroups[i][j]) {
          group = i;
          break;
        }
      }
    }

    // a major byte of no group has no handler: the packet is dropped
    if (group == -1) {
      return;
    }

    GameScreen.instance.handlerForGroup(
        new Byte(group)).handlePacket(type, data);
  }
}
