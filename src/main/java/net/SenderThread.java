/*
 * Writes a socket connection's queued packets and keeps its quality figure. Each pass, about every
 * 10 ms, drains outQueue as length-prefixed frames, then updates quality and queues a timing
 * packet when one is due. The timing packet goes through send(), so it is framed and written on a
 * later pass.
 */
package net;

import app.game.GameScreen;

final class SenderThread implements Runnable {

  public SenderThread(SocketConnection owner) {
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
          while (this.owner.outQueue.size() > 0) {
            byte[] packet = (byte[])this.owner.outQueue.elementAt(0);
            // Packets are framed only here, when written, and each one is removed only after its
            // write succeeds.
            packet = this.owner.frame(packet);
            this.owner.output.writeShort(packet.length);
            this.owner.output.write(packet);
            this.owner.outQueue.removeElementAt(0);
            this.owner.output.flush();
          }

          long now = GameScreen.getTime();
          // While the last ping is unanswered, quality rises to the time since it was sent; e.g.
          // sent at 100000 and unanswered at 103000, a quality of 500 becomes 3000.
          if (!this.owner.pingAnswered
              && now - this.owner.lastPingTime > this.owner.quality) {
            this.owner.quality = (int)(now - this.owner.lastPingTime);
          }

          // every 20 seconds send the current time and the measured quality
          if (now - this.owner.lastPingTime >= 20000) {
            // lastPingTime starts at 0, so the first timing packet goes out once getTime() reaches
            // 20000.
            this.owner.pingAnswered = false;
            this.owner.lastPingTime = now;
            byte[] timing = new byte[] {
              1, 28, (byte)(now >> 56), (byte)(now >> 48),
              (byte)(now >> 40), (byte)(now >> 32),
              (byte)(now >> 24), (byte)(now >> 16), (byte)(now >> 8),
              (byte)now, (byte)(this.owner.getQuality() >> 24),
              (byte)(this.owner.getQuality() >> 16),
              (byte)(this.owner.getQuality() >> 8),
              (byte)this.owner.getQuality()
            };
            this.owner.send(timing);
          }
        }

        synchronized (this) {
          this.wait(10);
        }
      } catch (Exception e) {
        System.out.println("发送包错误");
        this.owner.close();
      }
    }

  }

  private SocketConnection owner;
  private Thread thread;
}
