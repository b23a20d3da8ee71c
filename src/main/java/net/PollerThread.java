/*
 * Receive loop for a datagram connection: while it is open the loop calls receive() repeatedly,
 * and it ends once close() nulls its thread field; any exception closes the connection.
 */
package net;

final class PollerThread implements Runnable {

  PollerThread(DatagramConnection owner) {
    this.owner = owner;
    this.thread = new Thread(this);
    this.thread.start();
  }

  @Override
  public final void run() {
    Thread current = Thread.currentThread();

    while (current == this.thread) {
      try {
        if (this.owner.state == 2) {
          this.owner.receive();
        }

        Thread.yield();
      } catch (Exception e) {
        e.printStackTrace();
        this.owner.close();
      }
    }

  }

  private DatagramConnection owner;
  Thread thread;
}
