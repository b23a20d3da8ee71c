/*
 * Holds a sequence number together with its bytes for the datagram queues.
 */
package net;

final class Packet {

  public Packet() {
  }

  int seq;
  byte data[];
}
