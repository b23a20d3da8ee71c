package net;

import java.io.IOException;

public interface Connection {

  public void send(short type, byte[] data) throws IOException;

  public byte[] receive(short type)
      throws IOException;

  public byte getStatus();

}
