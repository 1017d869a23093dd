package de.ixlevia.fancymenu.customization.profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.CopyOption;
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

/**
 * File system helpers for the profile operations (cancellable sizing/copying and all the moves,
 * renames and deletions that build up the profile store).
 */
public final class ProfileFiles {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * 64 KiB per read, so cancellation is checked and progress reported once per 64 KiB chunk.
     */
    static final int BUFFER_SIZE = 65536;

    /**
     * Every move, rename and delete below goes through this hook before the real operation runs.
     * {@code null} keeps the plain behavior.
     */
    @Nullable
    static volatile OperationHook operationHook;

    private ProfileFiles() {
    }

    /**
     * Hook for {@link #move}/{@link #delete}. See {@link #operationHook}.
     */
    interface OperationHook {
        /** Called directly before {@code source} is moved to {@code target}. Throw to fail the operation. */
        void beforeMove(@NotNull Path source, @NotNull Path target) throws IOException;
        /** Called directly before {@code path} is deleted. Throw to fail the operation. */
        void beforeDelete(@NotNull Path path) throws IOException;
    }

    /**
     * Resolves a name conflict when an entry is moved into a directory that already contains an entry with the same name.
     */
    @FunctionalInterface
    public interface ConflictHandler {
        /**
         * Called for every entry that collides with an existing target.
         *
         * @return {@code true} the target has been removed (deleted or moved away) and the entry should be moved
         * as usual. {@code false} the conflicting entry has been dealt with (merged into the target), in that
         * case nothing is moved for this entry.
         */
        boolean resolveConflict(@NotNull Path sourceEntry, @NotNull Path targetEntry) throws IOException;
    }

    /**
     * Returns 0 when the directory is missing or is not a real directory. The root is always
     * entered, even if include rejects it.
     */
    public static long measureSize(@NotNull Path directory, @NotNull Predicate<Path> include, @NotNull ProfileTaskProgress progress) throws IOException {
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return 0;
        }
        AtomicLong total = new AtomicLong();
        Files.walkFileTree(directory, new SimpleFileVisitor<>() {
            @Override
            public @NotNull FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attributes) {
                progress.throwIfCancelled();
                return (dir.equals(directory) || include.test(dir)) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
            }
            @Override
            public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attributes) {
                progress.throwIfCancelled();
                // Only regular files count. The walk does not follow links, so linked content adds
                // nothing.
                if (attributes.isRegularFile() && include.test(file)) {
                    total.addAndGet(attributes.size());
                }
                return FileVisitResult.CONTINUE;
            }
            @Override
            public @NotNull FileVisitResult visitFileFailed(@NotNull Path file, @NotNull IOException ex) {
                // Unreadable entries are skipped instead of failing, so the total can be lower
                // than the real size.
                return FileVisitResult.CONTINUE;
            }
        });
        return total.get();
    }

    public static void copyDirectoryContent(@NotNull Path sourceDirectory, @NotNull Path targetDirectory, @NotNull Predicate<Path> include, @NotNull ProfileTaskProgress progress) throws IOException {
        // The target is created up front, so an empty or fully excluded source still yields a
        // target directory.
        Files.createDirectories(targetDirectory);
        Files.walkFileTree(sourceDirectory, new SimpleFileVisitor<>() {
            @Override
            public @NotNull FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attributes) throws IOException {
                progress.throwIfCancelled();
                if (dir.equals(sourceDirectory)) {
                    return FileVisitResult.CONTINUE;
                }
                if (!include.test(dir)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // Resolving by string instead of by Path lets source and target sit on different
                // file systems.
                Files.createDirectories(targetDirectory.resolve(sourceDirectory.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }
            @Override
            public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attributes) throws IOException {
                if (attributes.isRegularFile() && include.test(file)) {
                    // Existing target files are overwritten. Cancellation is checked per chunk
                    // inside copyFile, so an empty file is copied without a check.
                    copyFile(file, targetDirectory.resolve(sourceDirectory.relativize(file).toString()), progress);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void copyFile(@NotNull Path sourceFile, @NotNull Path targetFile, @NotNull ProfileTaskProgress progress) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = Files.newInputStream(sourceFile);
             OutputStream out = Files.newOutputStream(targetFile)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                progress.throwIfCancelled();
                out.write(buffer, 0, read);
                // Progress counts only bytes already written.
                progress.addProcessedBytes(read);
            }
        }
        try {
            // The timestamp is copied on a best-effort basis. A failure here does not fail the
            // copy.
            Files.setLastModifiedTime(targetFile, Files.getLastModifiedTime(sourceFile));
        } catch (IOException ignore) {
        }
    }

    /**
     * Hooked {@link Files#move}.
     */
    static void move(@NotNull Path source, @NotNull Path target, @NotNull CopyOption... options) throws IOException {
        OperationHook hook = operationHook;
        if (hook != null) hook.beforeMove(source, target);
        Files.move(source, target, options);
    }

    /**
     * Hooked {@link Files#deleteIfExists}.
     */
    static void delete(@NotNull Path path) throws IOException {
        OperationHook hook = operationHook;
        if (hook != null) hook.beforeDelete(path);
        // A missing path is not an error. A non-empty directory still throws, which
        // deleteEmptyDirectory relies on.
        Files.deleteIfExists(path);
    }

    public static void deleteRecursively(@NotNull Path path) throws IOException {
        // A symbolic link is deleted as a link and never followed.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            delete(path);
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attributes) throws IOException {
                delete(file);
                return FileVisitResult.CONTINUE;
            }
            @Override
            public @NotNull FileVisitResult postVisitDirectory(@NotNull Path dir, @Nullable IOException ex) throws IOException {
                // The directory could not be fully listed. Throwing stops the deletion and leaves
                // the rest in place.
                if (ex != null) {
                    throw ex;
                }
                delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Null is accepted. Failures are only logged as warnings.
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
     * All or nothing: if any entry fails, every entry already moved is moved back and the original
     * exception is rethrown.
     */
    public static void moveEntries(@NotNull List<Path> sourceEntries, @NotNull Path targetDirectory, @Nullable ConflictHandler conflictHandler) throws IOException {
        Files.createDirectories(targetDirectory);
        List<Path[]> completedMoves = new ArrayList<>();
        try {
            for (Path sourceEntry : sourceEntries) {
                Path targetEntry = targetDirectory.resolve(sourceEntry.getFileName().toString());
                if (Files.exists(targetEntry, LinkOption.NOFOLLOW_LINKS)) {
                    if (conflictHandler == null) {
                        throw new IOException("Can't move " + sourceEntry + ", because the target already exists: " + targetEntry);
                    }
                    // An entry the handler merged is not recorded, so a rollback does not undo the
                    // merge.
                    if (!conflictHandler.resolveConflict(sourceEntry, targetEntry)) {
                        // The conflict has been dealt with (the entry is now merged into the target)
                        continue;
                    }
                }
                move(sourceEntry, targetEntry);
                // An entry is recorded only after its move succeeded, so rollback never tries to
                // move back an entry that was never moved.
                completedMoves.add(new Path[]{ sourceEntry, targetEntry });
            }
        } catch (IOException | RuntimeException ex) {
            // Roll back all completed moves in reverse order
            for (int i = completedMoves.size() - 1; i >= 0; i--) {
                Path[] entryMove = completedMoves.get(i);
                try {
                    move(entryMove[1], entryMove[0]);
                } catch (Exception rollbackEx) {
                    LOGGER.error("[FANCYMENU] Failed to move profile entry back while rolling back a failed move: " + entryMove[1] + " -> " + entryMove[0], rollbackEx);
                    // Rollback failures are attached to the original exception instead of
                    // replacing it.
                    ex.addSuppressed(rollbackEx);
                }
            }
            throw ex;
        }
    }

    /**
     * Like {@link #moveEntries} but best effort: an entry that can't be moved is skipped and the
     * remaining entries are moved anyway. The failures are reported after all entries have been handled.
     */
    public static void moveEntriesBestEffort(@NotNull List<Path> sourceEntries, @NotNull Path targetDirectory, @Nullable ConflictHandler conflictHandler) throws IOException {
        Files.createDirectories(targetDirectory);
        // The first failure is thrown, and later ones are attached as suppressed. Only IOException
        // and RuntimeException are collected, so failure is always one of those two.
        Exception failure = null;
        for (Path sourceEntry : sourceEntries) {
            try {
                Path targetEntry = targetDirectory.resolve(sourceEntry.getFileName().toString());
                if (Files.exists(targetEntry, LinkOption.NOFOLLOW_LINKS)) {
                    if (conflictHandler == null) {
                        throw new IOException("Can't move " + sourceEntry + ", because the target already exists: " + targetEntry);
                    }
                    if (!conflictHandler.resolveConflict(sourceEntry, targetEntry)) {
                        continue;
                    }
                }
                move(sourceEntry, targetEntry);
            } catch (IOException | RuntimeException ex) {
                if (failure == null) {
                    failure = ex;
                } else {
                    failure.addSuppressed(ex);
                }
            }
        }
        if (failure instanceof IOException) {
            throw (IOException) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
    }

    public static void moveDirectoryContent(@NotNull Path fromDirectory, @NotNull Path toDirectory, @Nullable ConflictHandler conflictHandler) throws IOException {
        if (Files.isDirectory(fromDirectory, LinkOption.NOFOLLOW_LINKS)) {
            moveEntriesBestEffort(listEntries(fromDirectory), toDirectory, conflictHandler);
        }
        // Only reached when every entry was moved. If the directory is not empty it throws, so a
        // skipped entry keeps its source directory.
        deleteEmptyDirectory(fromDirectory);
    }

    /**
     * Moves {@code source} to {@code target}. If {@code target} already exists, both directories are merged
     * recursively. On a non-directory conflict, the whole {@code source} tree is deleted, except for
     * {@code sourceWins}, in which case {@code target} is deleted and replaced by {@code source}.
     */
    public static void moveMerging(@NotNull Path source, @NotNull Path target, boolean sourceWins) throws IOException {
        // Without a conflict the whole subtree moves at once.
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            move(source, target);
            return;
        }
        if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            for (Path sourceEntry : listEntries(source)) {
                moveMerging(sourceEntry, target.resolve(sourceEntry.getFileName().toString()), sourceWins);
            }
            // By now every child was either moved or deleted, so the source directory is empty.
            delete(source);
        } else if (sourceWins) {
            deleteRecursively(target);
            move(source, target);
        } else {
            // Example: with source a/x.txt, target a/x.txt and sourceWins false, the source file
            // is deleted and the target is kept. A file-versus-directory clash is handled the same
            // way.
            deleteRecursively(source);
        }
    }

    public static void deleteEmptyDirectory(@NotNull Path directory) throws IOException {
        try {
            delete(directory);
        } catch (DirectoryNotEmptyException ex) {
            // Rethrown as a plain IOException with a readable message. A directory that is already
            // gone counts as success.
            throw new IOException("Directory is not empty: " + directory, ex);
        } catch (NoSuchFileException ignore) {
            // The directory doesn't exist anymore, that's fine
        }
    }

    public static void renameDirectory(@NotNull Path source, @NotNull Path target) throws IOException {
        // Checked first because ATOMIC_MOVE may replace an existing target on some platforms.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Can't rename " + source + ", because the target already exists: " + target);
        }
        move(source, target, StandardCopyOption.ATOMIC_MOVE);
    }

    @NotNull
    static List<Path> listEntries(@NotNull Path directory) throws IOException {
        try (Stream<Path> entries = Files.list(directory)) {
            // The stream is closed before returning, and the copy gives callers a mutable list.
            return new ArrayList<>(entries.toList());
        }
    }

}
