package net;

public final class ConnectionFactory {

  public static ConnectionBase create(String url) {
    if (url.startsWith("d")) {
      if (dcon != null) {
        dcon.close();
      }

      dcon = new DatagramConnection(url);
      return dcon.getState() == 3 ? null : dcon;
    } else if (url.startsWith("s")) {
      if (socket != null) {
        socket.close();
      }

      socket = new SocketConnection(url);
      return socket.getState() == 3 ? null : socket;
    } else {
      return null;
    }
  }

  private static DatagramConnection dcon = null;
  private static SocketConnection socket = null;
}
