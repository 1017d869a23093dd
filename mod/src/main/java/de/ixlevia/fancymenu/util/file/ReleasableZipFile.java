/*
 * Guards a Commons Compress ZipFile with a private lock and a closed flag, so that opening an
 * entry and each chunked read check the flag under the lock. close takes the same lock before
 * closing the archive once. readEntry and readEntryStart open an entry stream through openEntry,
 * then pull data through the readLocked helpers in chunks of at most MAX_LOCKED_READ_BYTES. The
 * lock is therefore never held for a whole entry: a concurrent close blocks for at most one chunk,
 * and later reads throw an IOException.
 */
package de.ixlevia.fancymenu.util.file;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Objects;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.jetbrains.annotations.NotNull;

public final class ReleasableZipFile implements Closeable {

    public static final int MAX_LOCKED_READ_BYTES = 64 * 1024;

    /**
     * A declared entry size of up to 64 MiB sizes the first buffer exactly; a larger or unknown
     * (negative) size starts with a 64 KiB buffer instead.
     */
    private static final long MAX_TRUSTED_ENTRY_BYTES = 64L * 1024 * 1024;
    private static final int MAX_ARRAY_BYTES = Integer.MAX_VALUE - 8;

    private final Object lock = new Object();
    @NotNull
    private final ZipFile zipFile;
    private boolean closed;

    public ReleasableZipFile(@NotNull ZipFile zipFile) {
        this.zipFile = Objects.requireNonNull(zipFile);
    }

    @NotNull
    public Enumeration<ZipArchiveEntry> getEntries() throws IOException {
        synchronized (this.lock) {
            this.ensureOpenLocked();
        }
        return this.zipFile.getEntries();
    }

    @NotNull
    public byte[] readEntry(@NotNull ZipArchiveEntry entry) throws IOException {
        try (InputStream in = this.openEntry(entry)) {
            long size = entry.getSize();
            byte[] data = new byte[size >= 0 && size <= MAX_TRUSTED_ENTRY_BYTES ? (int)size : MAX_LOCKED_READ_BYTES];
            int index = 0;
            while (true) {
                // When the buffer is full, a single byte is read to tell the end of the entry from
                // more data, so an exactly sized buffer is returned without a copy. An entry
                // declared as 0 bytes starts here and returns an empty array if nothing follows.
                if (index == data.length) {
                    int next = this.readLocked(in);
                    if (next < 0) {
                        return data;
                    }
                    if (data.length >= MAX_ARRAY_BYTES) {
                        throw new IOException("The ZIP entry is too big to read: " + entry.getName());
                    }
                    // Growth is the larger of doubling and adding 64 KiB, capped at
                    // MAX_ARRAY_BYTES: a full 65536-byte buffer becomes 131072, and one of 10
                    // bytes becomes 65546.
                    int length = (int)Math.min(MAX_ARRAY_BYTES, Math.max((long)data.length * 2, (long)data.length + MAX_LOCKED_READ_BYTES));
                    data = Arrays.copyOf(data, length);
                    data[index++] = (byte)next;
                    continue;
                }
                int read = this.readLocked(in, data, index, Math.min(MAX_LOCKED_READ_BYTES, data.length - index));
                if (read < 0) {
                    // Trims the array when the entry ended before the buffer filled, so a 70-byte
                    // entry of unknown size read into a 64 KiB buffer yields 70 bytes.
                    return index == data.length ? data : Arrays.copyOf(data, index);
                }
                index += read;
            }
        }
    }

    /**
     * Fills buffer from the start of the entry and returns how many bytes arrived before the entry
     * ended; an empty buffer returns 0 without reading.
     */
    public int readEntryStart(@NotNull ZipArchiveEntry entry, @NotNull byte[] buffer) throws IOException {
        try (InputStream in = this.openEntry(entry)) {
            int offset = 0;
            while (offset < buffer.length) {
                int read = this.readLocked(in, buffer, offset, Math.min(MAX_LOCKED_READ_BYTES, buffer.length - offset));
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            return offset;
        }
    }

    @NotNull
    private InputStream openEntry(@NotNull ZipArchiveEntry entry) throws IOException {
        Objects.requireNonNull(entry);
        InputStream in;
        synchronized (this.lock) {
            this.ensureOpenLocked();
            in = this.zipFile.getInputStream(entry);
        }
        // A null stream becomes an IOException naming the entry, so callers never receive null.
        if (in == null) {
            throw new IOException("The ZIP entry doesn't belong to the ZIP file: " + entry.getName());
        }
        return in;
    }

    private int readLocked(@NotNull InputStream in, @NotNull byte[] buffer, int offset, int length) throws IOException {
        synchronized (this.lock) {
            this.ensureOpenLocked();
            return in.read(buffer, offset, length);
        }
    }

    private int readLocked(@NotNull InputStream in) throws IOException {
        synchronized (this.lock) {
            this.ensureOpenLocked();
            return in.read();
        }
    }

    private void ensureOpenLocked() throws IOException {
        if (this.closed) {
            throw new IOException("The ZIP file got closed");
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            this.zipFile.close();
        }
    }

}
