package de.ixlevia.fancymenu.util.resource.resources.texture.animated;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * An {@link AnimatedImageSource} backed by a local file.
 * <p>
 * The file is opened for the lifetime of the source. {@link #open open} references a file without
 * taking ownership of it, while {@link #copyToTempFile copyToTempFile} copies a stream into a
 * temporary file that is deleted once the source is closed. Positional reads use the same
 * open {@link FileChannel}.
 */
public final class AnimatedImageFileSource implements AnimatedImageSource {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final int COPY_BUFFER_SIZE = 64 * 1024;
    private static final int MAX_TEMP_FILE_ATTEMPTS = 16;

    @NotNull
    private final FileChannel channel;
    @NotNull
    private final Path path;

    private AnimatedImageFileSource(@NotNull FileChannel channel, @NotNull Path path) {
        this.channel = channel;
        this.path = path;
    }

    /**
     * References a local file in-place. The file is not taken ownership of, so it is not deleted when
     * the returned source is closed.
     */
    @NotNull
    public static AnimatedImageFileSource open(@NotNull Path file) throws IOException {
        return new AnimatedImageFileSource(FileChannel.open(file, StandardOpenOption.READ), file);
    }

    /**
     * Copies a stream into a temporary file in the given directory and returns a source backed
     * by that file. The file name gets a random suffix; on a name clash a new name is tried. The temporary
     * file is deleted once the source is closed.
     */
    @NotNull
    public static AnimatedImageFileSource copyToTempFile(@NotNull InputStream in, @NotNull Path directory, @NotNull String filePrefix) throws IOException {
        Path path = null;
        FileChannel channel = null;
        // Loops until a channel opens. Only a name clash is retried; any other open failure
        // propagates at once, leaving nothing to clean up.
        for (int attempt = 1; channel == null; attempt++) {
            path = directory.resolve(filePrefix + "_" + Long.toHexString(ThreadLocalRandom.current().nextLong()) + ".tmp");
            try {
                channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.DELETE_ON_CLOSE);
            } catch (FileAlreadyExistsException ex) {
                // After 16 clashes the last exception is rethrown instead of retrying forever.
                if (attempt >= MAX_TEMP_FILE_ATTEMPTS) throw ex;
            }
        }
        try {
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            ByteBuffer view = ByteBuffer.wrap(buffer);
            int read;
            while ((read = in.read(buffer)) >= 0) {
                // The buffer is reused, so limit and position are reset each pass. Only the bytes
                // actually read are written, and a read of 0 writes nothing.
                view.limit(read).position(0);
                // A single channel write may take only part of the buffer, so this loops until all
                // of it is written.
                while (view.hasRemaining()) {
                    channel.write(view);
                }
            }
        } catch (Throwable e) {
            // Closing here deletes the partly written temp file (DELETE_ON_CLOSE) before the
            // failure is rethrown.
            closeChannel(channel, path);
            throw e;
        }
        // The channel position is left at the end of the file. That is harmless because all reads
        // are positional.
        return new AnimatedImageFileSource(channel, path);
    }

    @Override
    public int read(@NotNull ByteBuffer target, long position) throws IOException {
        // A positional read leaves the channel position unchanged and returns -1 when the position
        // is at or past the end.
        return this.channel.read(target, position);
    }

    @Override
    public long size() throws IOException {
        return this.channel.size();
    }

    @Override
    public void close() {
        closeChannel(this.channel, this.path);
    }

    private static void closeChannel(@NotNull FileChannel channel, @NotNull Path path) {
        // Temp file channels are opened with DELETE_ON_CLOSE, so closing them also removes the file.
        // For referenced files closing only releases the handle, leaving the file untouched.
        try {
            channel.close();
        } catch (IOException e) {
            LOGGER.warn("[FANCYMENU] Failed to close the file of an animated image: {}", path, e);
        }
    }

}
