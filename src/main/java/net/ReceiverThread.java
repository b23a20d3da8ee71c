/*
 * Reads length-prefixed frames from a socket connection, unframes them and appends them to inQueue
 * for processIncoming. stop() or close() ends the loop by nulling its thread field, and any
 * exception closes the connection.
 */
package net;

final class ReceiverThread implements Runnable {

  public ReceiverThread(SocketConnection owner) {
    this.owner = owner;
    this.thread = new Thread(this);
    this.thread.start();
  }

  public final void stop() {
    this.thread = null;
  }

  @Override
  public final void run() {
    Thread current = Thread.currentThread();

    while (current == this.thread) {
      try {
        if (this.owner.state == 2) {
          // It polls available() with 20 ms sleeps rather than blocking on a read.
          if (this.owner.input.available() <= 0) {
            Thread.sleep(20);
          } else {
            short length = this.owner.input.readShort();
            // The length is a signed 16-bit value, so frames hold at most 32767 bytes, and zero or
            // negative lengths are skipped.
            if (length > 0) {
              byte[] packet = new byte[length];

              for (int offset = 0, read; packet.length - offset != 0; offset += read) {
                read = this.owner.input.read(packet, offset, packet.length - offset);
              }

              packet = this.owner.unframe(packet);
              this.owner.inQueue.addElement(packet);
            }
          }
        }

        Thread.yield();
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println("Receiver 与server的连接已被断开。");
        this.owner.close();
      }
    }

  }

  private SocketConnection owner;
  private Thread thread;
}
