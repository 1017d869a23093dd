/*
 * Wraps a FileInputStream so that every read, skip and availability query runs under one private
 * lock and first checks a closed flag. close takes the same lock, marks the stream closed and
 * closes the underlying file only once. Bulk reads are cut to at most MAX_READ_BYTES, so a close
 * from another thread waits for at most one such chunk, and later calls fail with an IOException.
 */
package de.ixlevia.fancymenu.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class ReleasableFileInputStream extends InputStream {

    public static final int MAX_READ_BYTES = 64 * 1024;

    private final Object lock = new Object();
    @NotNull
    private final FileInputStream in;
    private boolean closed;

    public ReleasableFileInputStream(@NotNull File file) throws FileNotFoundException {
        this.in = new FileInputStream(Objects.requireNonNull(file));
    }

    @Override
    public int read() throws IOException {
        synchronized (this.lock) {
            this.ensureOpenLocked();
            return this.in.read();
        }
    }

    @Override
    public int read(@NotNull byte[] buffer, int offset, int length) throws IOException {
        Objects.checkFromIndexSize(offset, length, buffer.length);
        if (length == 0) {
            return 0;
        }
        synchronized (this.lock) {
            this.ensureOpenLocked();
            // A larger request gets at most 65536 bytes per call, so a 100000-byte request returns
            // at most 65536; the InputStream contract allows read to return fewer bytes than
            // asked.
            return this.in.read(buffer, offset, Math.min(length, MAX_READ_BYTES));
        }
    }

    @Override
    public long skip(long count) throws IOException {
        synchronized (this.lock) {
            this.ensureOpenLocked();
            return this.in.skip(count);
        }
    }

    @Override
    public int available() throws IOException {
        synchronized (this.lock) {
            this.ensureOpenLocked();
            return this.in.available();
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            this.in.close();
        }
    }

    private void ensureOpenLocked() throws IOException {
        if (this.closed) {
            throw new IOException("The stream got closed");
        }
    }

}
