/*
 * Stand-in for the game's lock of a world folder: a file lock on its "session.lock" file, held
 * while the world is open.
 */
package net.minecraft.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class DirectoryLock implements AutoCloseable {

    private final FileChannel channel;
    private final FileLock lock;

    private DirectoryLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    public static DirectoryLock create(Path directory) throws IOException {
        FileChannel channel = FileChannel.open(directory.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock = channel.tryLock();
        if (lock == null) {
            channel.close();
            throw new IOException("The world folder is locked: " + directory);
        }
        return new DirectoryLock(channel, lock);
    }

    public boolean isValid() {
        return this.lock.isValid();
    }

    @Override
    public void close() throws IOException {
        this.channel.close();
    }

}
