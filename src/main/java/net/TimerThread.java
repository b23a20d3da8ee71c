/*
 * Send loop for a datagram connection, running about every 100 ms while it is open. It queues a
 * ping once nothing has been sent for more than pingInterval, then writes all pending packets in
 * order and records the time of each send. close() ends it by nulling its thread field, and any
 * exception closes the connection.
 */
package net;

import app.game.GameScreen;

final class TimerThread implements Runnable {

  TimerThread(DatagramConnection owner) {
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
          if (GameScreen.getTime() - this.owner.lastSent > DatagramConnection.pingInterval) {
            this.owner.sendControl(DatagramConnection.typePing);
            this.owner.lastSent = GameScreen.getTime();
          }

          while (this.owner.pending.size() > 0) {
            this.owner.endpoint.send(((Packet)this.owner.pending.elementAt(0)).data);
            this.owner.pending.removeElementAt(0);
            this.owner.lastSent = GameScreen.getTime();
          }
        }

        synchronized (this) {
          this.wait(100);
        }
      } catch (Exception e) {
        e.printStackTrace();
        this.owner.close();
      }
    }

  }

  private DatagramConnection owner;
  Thread thread;
}
