/*
 * A sequence-sorted vector of Packets plus the ack timing that processIncoming keeps.
 */
package net;

import java.util.Vector;

final class PacketQueue extends Vector {

  public PacketQueue(DatagramConnection owner) {
    this.owner = owner;
  }

  DatagramConnection owner;
  int lastAckTime;
  int elapsed;
}
