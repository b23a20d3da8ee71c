/*
 * Defines a handler for one packet group: it takes incoming bodies by packet type, builds outgoing
 * bodies by type, and names its group byte.
 */
package net;

import java.io.IOException;

public interface PacketGroupHandler {

  public void handlePacket(short type, byte[] data) throws IOException;

  public byte[] buildBody(short type)
      throws IOException;

  public byte getGroup();

}
