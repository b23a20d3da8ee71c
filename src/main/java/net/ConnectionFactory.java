/*
 * Builds a connection chosen by the URL's first letter, keeping one datagram and one socket
 * connection and closing the earlier one of the same kind; other prefixes give null.
 */
package net;

public final class ConnectionFactory {

  public static ConnectionBase create(String url) {
    if (url.startsWith("d")) {
      if (datagram != null) {
        datagram.close();
      }

      datagram = new DatagramConnection(url);
      return datagram.getState() == 3 ? null : datagram;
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

  private static DatagramConnection datagram = null;
  private static SocketConnection socket = null;
}
