/*
 * Declares a source of named input streams that also posts Runnables and exposes an Android
 * Handler.
 */
package app.stream;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;

public interface StreamSource {

    int getSize();

    int getLimit();

    Handler getHandler();

    InputStream openStream(String name) throws IOException;

    void post(Runnable runnable);
}
