package de.ixlevia.fancymenu.customization.profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfileFiles {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * 64 KiB per read; this is also the granularity of the progress and cancel checks.
     */
    static final int BUFFER_SIZE = 64 * 1024;

    private ProfileFiles() {
    }

    /**
     * Returns the summed size (in bytes) of all regular files below the given directory,
     * which are accepted by the given filter. Directories rejected by the filter are skipped.
     *
     * @return 0, when the path is not a directory.
     */
    public static long measureSize(@NotNull Path directory, @NotNull Predicate<Path> filter) throws IOException {
        // A symlink to a directory counts as no directory here and yields 0.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return 0L;
        }
        AtomicLong size = new AtomicLong();
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public @NotNull FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attrs) {
                // The start directory is always entered, even when the filter rejects it. The
                // filter only prunes subdirectories.
                return (dir.equals(directory) || filter.test(dir)) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
            }

            @Override
            public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) {
                // Links aren't followed by the walk, so a symlink's attributes never report a
                // regular file and symlinks add nothing.
                if (attrs.isRegularFile() && filter.test(file)) {
                    size.addAndGet(attrs.size());
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public @NotNull FileVisitResult visitFileFailed(@NotNull Path file, @NotNull IOException exc) {
                // Files that can't be inspected are skipped
                return FileVisitResult.CONTINUE;
            }
        });
        return size.get();
    }

    /**
     * Recursively copies the content of the source directory into the target directory (creates the
     * target when needed) and reports the processed bytes to the given progress.
     * <p>
     * Files and directories, for which the filter returns false, are skipped.
     */
    public static void copyDirectoryContent(@NotNull Path source, @NotNull Path target, @NotNull Predicate<Path> filter, @NotNull ProfileTaskProgress progress) throws IOException {
        Files.createDirectories(target);
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public @NotNull FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attrs) throws IOException {
                progress.throwIfCancelled();
                if (dir.equals(source)) {
                    return FileVisitResult.CONTINUE;
                }
                if (!filter.test(dir)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // The relative part is resolved as a string, so source and target may belong to
                // different file system providers; resolving the Path itself would fail across
                // providers.
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) throws IOException {
                if (attrs.isRegularFile() && filter.test(file)) {
                    // Files.newOutputStream truncates an existing target, so files already present
                    // in the target directory are overwritten.
                    copyFile(file, target.resolve(source.relativize(file).toString()), progress);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Copies a single file and reports the processed bytes to the given progress. The cancel state
     * is checked between buffer sized chunks.
     */
    public static void copyFile(@NotNull Path source, @NotNull Path target, @NotNull ProfileTaskProgress progress) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = Files.newInputStream(source);
             OutputStream out = Files.newOutputStream(target)
        ) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked before each write. Cancelling leaves the bytes written so far in the
                // target file.
                progress.throwIfCancelled();
                out.write(buffer, 0, read);
                progress.addProcessedBytes(read);
            }
        }
        // Set only after the output stream is closed, so no later write can change the timestamp
        // again.
        try {
            Files.setLastModifiedTime(target, Files.getLastModifiedTime(source));
        } catch (IOException ignore) {
            // The file timestamp isn't important enough to fail the whole copy
        }
    }

    /**
     * Deletes the given file or directory including all of its content.
     * When the given path doesn't exist, nothing is done.
     */
    public static void deleteRecursively(@NotNull Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // A symlink, even one pointing to a directory, is deleted as a link; its target is never
        // walked.
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(path);
            return;
        }
        // SimpleFileVisitor rethrows from visitFileFailed, so the first unreadable entry aborts
        // the whole deletion.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public @NotNull FileVisitResult postVisitDirectory(@NotNull Path dir, @Nullable IOException exc) throws IOException {
                if (exc != null) {
                    // Don't try to delete the directory, when walking its content failed
                    throw exc;
                }
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Like {@link #deleteRecursively(Path)}, but logs errors instead of throwing.
     */
    public static void deleteQuietly(@Nullable Path path) {
        if (path == null) {
            return;
        }
        try {
            deleteRecursively(path);
        } catch (Exception ex) {
            LOGGER.warn("[FANCYMENU] Failed to delete temporary profile data: " + path, ex);
        }
    }

    /**
     * Moves all given directory entries into the target directory (and creates the target directory
     * when needed). When an entry with the same file name exists in the target already,
     * the conflict handler is asked what to do:
     * <p>
     * true: the entry is moved to the target (the handler has to make room for it).<br>
     * false: the entry is skipped, it stays at its source location.
     * <p>
     * When the conflict handler is null, a conflicting entry is treated as error.
     * <p>
     * All previous moves are rolled back, when a move fails.
     */
    public static void moveEntries(@NotNull List<Path> entries, @NotNull Path targetDirectory, @Nullable ConflictHandler conflictHandler) throws IOException {
        Files.createDirectories(targetDirectory);
        List<Path[]> moved = new ArrayList<>();
        try {
            for (Path entry : entries) {
                // Conflicts are matched by plain file name inside the target directory.
                Path target = targetDirectory.resolve(entry.getFileName().toString());
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    if (conflictHandler == null) {
                        throw new IOException("Can't move " + entry + ", because the target already exists: " + target);
                    }
                    if (!conflictHandler.resolveConflict(entry, target)) {
                        continue;
                    }
                }
                // Without REPLACE_EXISTING, this fails when a handler returned true but left the
                // target in place. That failure triggers the rollback.
                Files.move(entry, target);
                moved.add(new Path[] {entry, target});
            }
        } catch (IOException | RuntimeException ex) {
            // Undo in reverse order. Only the moves recorded in the list are undone. Whatever the
            // conflict handler changed to make room stays as it is, and skipped entries were never
            // moved.
            for (int i = moved.size() - 1; i >= 0; i--) {
                Path[] pair = moved.get(i);
                try {
                    Files.move(pair[1], pair[0]);
                } catch (Exception rollbackEx) {
                    LOGGER.error("[FANCYMENU] Failed to move profile entry back while rolling back a failed move: " + pair[1] + " -> " + pair[0], rollbackEx);
                    // The rollback goes on with the remaining pairs. Failures are attached to the
                    // original error, which is rethrown afterwards.
                    ex.addSuppressed(rollbackEx);
                }
            }
            throw ex;
        }
    }

    /**
     * Moves the content of the source directory into the target directory (creates the target when needed)
     * and deletes the empty source directory afterwards. See {@link #moveEntries} for the conflict handling.
     */
    public static void moveDirectoryContent(@NotNull Path sourceDirectory, @NotNull Path targetDirectory, @Nullable ConflictHandler conflictHandler) throws IOException {
        List<Path> entries = new ArrayList<>();
        if (Files.isDirectory(sourceDirectory, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> stream = Files.list(sourceDirectory)) {
                stream.forEach(entries::add);
            }
        }
        moveEntries(entries, targetDirectory, conflictHandler);
        // Entries skipped by the conflict handler keep the source non-empty, so this throws after
        // the moves are already done. Those moves are not rolled back.
        deleteEmptyDirectory(sourceDirectory);
    }

    /**
     * Deletes the given directory, but only when it doesn't contain any entries. Does nothing,
     * when the directory doesn't exist.
     *
     * @throws IOException when the directory is not empty.
     */
    public static void deleteEmptyDirectory(@NotNull Path directory) throws IOException {
        try {
            Files.deleteIfExists(directory);
        } catch (DirectoryNotEmptyException ex) {
            throw new IOException("Directory is not empty: " + directory, ex);
        } catch (NoSuchFileException ignore) {
            // Already gone, nothing to do
        }
    }

    /**
     * Renames (= moves) the source directory. Fails, when the target already exists.
     */
    public static void renameDirectory(@NotNull Path source, @NotNull Path target) throws IOException {
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Can't rename " + source + ", because the target already exists: " + target);
        }
        // Files.move with ATOMIC_MOVE leaves it to the implementation whether an existing target
        // is replaced, hence the explicit check above. A move that can't be atomic fails instead
        // of falling back to copy and delete.
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Decides how a move handles target entries, which already exist in the target directory.
     */
    @FunctionalInterface
    public interface ConflictHandler {

        /**
         * @param source the entry which should be moved.
         * @param target the conflicting entry inside of the target directory.
         * @return true, when the source entry should be moved to the target, false to skip it.
         */
        boolean resolveConflict(@NotNull Path source, @NotNull Path target) throws IOException;

    }

}
