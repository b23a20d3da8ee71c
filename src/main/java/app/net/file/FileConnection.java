/*
 * Adapts a local file, given as a file URI, to the stream-connection interface. Each open call
 * creates a fresh stream on that file, and close does nothing, so callers must close the streams
 * they get.
 */
package app.net.file;

import app.net.StreamConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public final class FileConnection implements StreamConnection {

    private File file;

    private FileConnection(File file) {
        this.file = file;
    }

    public FileConnection(String url) {
        // URI.create throws IllegalArgumentException for a malformed string, and new File(URI)
        // requires an absolute hierarchical file URI.
        this(new File(URI.create(url)));
    }

    @Override
    public final void close() {}

    @Override
    public final DataInputStream openInputStream() throws FileNotFoundException {
        return new DataInputStream(getInputStream());
    }

    @Override
    public final DataOutputStream openOutputStream() throws IOException {
        return new DataOutputStream(getOutputStream());
    }

    @Override
    public final InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        boolean append = false;
        long offset = 0;

        if (offset != 0) {
            if (offset < file.length()) {
                append = true;
            } else {
                throw new IOException("offsets not supported");
            }
        }

        // With append false, FileOutputStream truncates an existing file and writes from its
        // start.
        return new FileOutputStream(file, append);
    }
}
