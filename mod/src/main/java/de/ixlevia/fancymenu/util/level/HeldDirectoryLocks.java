/*
 * Keeps a process-wide registry of level directories whose DirectoryLock is held, keyed by
 * absolute normalized path, so that "a/../b" and "b" share one entry. Each lock is held only
 * weakly, so the registry does not keep it reachable. add drops entries whose lock was collected
 * or is no longer valid before storing the new one. isHeld reports true only for a still-valid
 * lock and removes any stale entry it finds.
 */
package de.ixlevia.fancymenu.util.level;

import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.DirectoryLock;

import org.jetbrains.annotations.NotNull;

public final class HeldDirectoryLocks {

    private static final Map<Path, WeakReference<DirectoryLock>> LOCKS = new ConcurrentHashMap<>();

    private HeldDirectoryLocks() {
    }

    public static void add(@NotNull Path levelDirectory, @NotNull DirectoryLock lock) {
        LOCKS.values().removeIf(reference -> !isValid(reference));
        LOCKS.put(normalize(levelDirectory), new WeakReference<>(lock));
    }

    public static boolean isHeld(@NotNull Path levelDirectory) {
        Path key = normalize(levelDirectory);
        WeakReference<DirectoryLock> reference = LOCKS.get(key);
        if (reference == null) {
            return false;
        }
        if (isValid(reference)) {
            return true;
        }
        // The two-argument remove deletes the key only while it still maps to this reference, so a
        // lock registered concurrently by add stays in place.
        LOCKS.remove(key, reference);
        return false;
    }

    private static boolean isValid(@NotNull WeakReference<DirectoryLock> reference) {
        DirectoryLock lock = reference.get();
        return lock != null && lock.isValid();
    }

    @NotNull
    private static Path normalize(@NotNull Path levelDirectory) {
        return levelDirectory.toAbsolutePath().normalize();
    }

}
