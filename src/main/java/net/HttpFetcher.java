/*
 * Background HTTP fetch. run() makes up to maxAttempts tries until a response is kept, then sets
 * status to 1 with a response or 2 without one (0 while running), for callers polling getStatus
 * and getResponse. Mode 0 routes through the configured gateway and names the real host in
 * X-Online-Host; other modes open the URL directly. requestMode picks the method and headers on
 * the gateway path, and also how a 200 or 302 reply becomes the response.
 */
package net;

import app.canvas.Connector;
import app.midlet.MidletActivity;
import app.net.HttpConnection;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class HttpFetcher extends Thread {

  public HttpFetcher(String url) {
    this(url, (byte) 0);
  }

  public HttpFetcher(String url, byte mode) {
    // The public constructors supply the marker string that a kept body must not contain.
    this(url, mode, "onenterforward");
  }

  private HttpFetcher(String url, byte mode, String marker) {
    this.status = 0;
    this.response = null;
    this.url = null;
    this.mode = 0;
    this.marker = marker;
    this.connection = null;
    this.checkMarker = true;
    this.requestMode = -1;
    this.status = 0;
    this.url = url;
    this.mode = mode;
  }

  public final byte getStatus() {
    return this.status;
  }

  public final byte[] getResponse() {
    return this.response;
  }

  public final void cancel() {
    try {
      // attempts 3 exceeds maxAttempts, so run() stops after its current try; an exception from
      // closing, such as a null connection, is only printed.
      this.attempts = 3;
      this.connection.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void run() {
    // A try that throws, gets an unhandled code, or reads a body containing the marker leaves
    // response null and is retried.
    while (this.attempts < this.maxAttempts && this.response == null) {
      InputStream input = null;
      try {
        ++this.attempts;
        String target = this.url;
        try {
          StringBuffer proxyUrl = new StringBuffer();
          if (this.mode == 0) {
            // go through the gateway (app property "gateway", host[:port]) and name the real host in a header
            proxyUrl.append("http://").append(MidletActivity.instance.getProperty("gateway"));
            target = target.substring(7);
            String host = target.indexOf('/') < 0 ? target
                                               : target.substring(0,
                                                   target.indexOf('/'));
            if (target.indexOf('/') >= 0) {
              target = target.substring(target.indexOf('/'));
            } else {
              target = "/";
            }

            proxyUrl.append(target);
            this.connection = (HttpConnection) Connector.openConnection(proxyUrl
                    .toString());
            this.connection.setRequestProperty("X-Online-Host", host);
            // The default requestMode of -1 sets no method or headers.
            if (this.requestMode == 0) {
              this.connection.setRequestMethod("GET");
              this.connection.setRequestProperty("connection", "close");
              this.connection.setRequestProperty("user-agent", UserAgents.userAgent());
            } else if (this.requestMode == 1) {
              this.connection.setRequestMethod("POST");
              this.connection.setRequestProperty("connection", "close");
              this.connection.setRequestProperty("user-agent", UserAgents.userAgent());
              this.connection.setRequestProperty("content-length", "" + "900 Success".length());
              this.connection.setRequestProperty("content-type", "text/plain");
              this.connection.setRequestProperty("accept", "*/*");
            } else if (this.requestMode == 2) {
              this.connection.setRequestMethod("GET");
              this.connection.setRequestProperty("user-agent", UserAgents.userAgent());
            }
          } else {
            this.connection = (HttpConnection)Connector.openConnection(
                target);
          }

          // The POST body is written on either path, before the response code is read.
          if (this.requestMode == 1) {
            byte[] body = "900 Success".getBytes();
            OutputStream output = this.connection.getOutputStream();
            output.write(body);
            output.close();
          }

          int code = this.connection.getResponseCode();
          if (code == 200) {
            // In mode 2 a 200 is enough: the body is not read, and a fixed byte string becomes the
            // response.
            if (this.requestMode == 2) {
              this.response = "jar sec".getBytes();
              if (this.connection != null) {
                this.connection.close();
              }
            } else {
              input = this.connection.getInputStream();
              ByteArrayOutputStream buffer = new ByteArrayOutputStream();
              int read;

              while ((read = input.read()) != -1) {
                buffer.write(read);
              }

              byte[] body = buffer.toByteArray();
              buffer.close();

              // the body is kept only if it does not contain the marker
              boolean found = false;
              if (this.checkMarker && this.marker != null) {
                int length = body.length;
                int start = 0;
                // At each start offset it counts how many marker characters match in a row, and a
                // full-length run sets found.
                while (start < length) {
                  int matched = 0;
                  while (matched < this.marker.length()
                      && matched + start < length
                      && body[matched + start] == this.marker
                          .charAt(matched)) {
                    ++matched;
                  }

                  found |= matched == this.marker.length();
                  ++start;
                }
              }

              if (!found) {
                this.response = body;
              }
            }
          } else {
            // In mode 0 a redirect's Location header becomes the response, or the bytes of Error
            // when it is blank, and requestMode becomes 3.
            if (code == 302 && this.requestMode == 0) {
              String location = this.connection.getHeader("Location");
              if (location != null && location.trim().length() > 0) {
                this.response = location.getBytes();
              } else {
                this.response = "Error".getBytes();
              }

              this.requestMode = 3;
            }

            input = null;
          }
        } finally {
          try {
            if (input != null) {
              input.close();
            }
          } catch (Exception e) {
            continue;
          }

          if (this.connection != null) {
            this.connection.close();
          }
        }
      } catch (Exception e) {
        // retry while attempts remain
        continue;
      }
    }

    if (this.response == null) {
      this.status = 2;
    } else {
      this.status = 1;
    }
  }

  private byte attempts;
  private byte status;
  private byte[] response;
  private String url;
  private byte mode;
  private String marker;
  private HttpConnection connection;
  private boolean checkMarker;
  public byte requestMode;
  /**
   * Two tries by default; cancel pushes attempts past this limit.
   */
  private byte maxAttempts = 2;
}
