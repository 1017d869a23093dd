package de.ixlevia.fancymenu.util.level;

import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_5125;

import org.jetbrains.annotations.NotNull;

/**
 * Remembers directory locks that are currently held, so other code can check
 * whether a directory is locked. Locks are only weakly referenced.
 */
public final class HeldDirectoryLocks {

    /**
     * Keys are absolute, normalized paths, so different spellings of the same directory share one
     * entry. Values are weak, so a lock can be collected while still listed here.
     */
    private static final Map<Path, WeakReference<class_5125>> LOCKS = new ConcurrentHashMap<>();

    private HeldDirectoryLocks() {
    }

    /**
     * Registers the lock held for the given directory.
     */
    public static void add(@NotNull Path directory, @NotNull class_5125 lock) {
        // Drop all locks that were released or garbage collected
        LOCKS.values().removeIf(ref -> !isValid(ref));
        // Replaces any earlier lock registered for the same directory.
        LOCKS.put(normalize(directory), new WeakReference<>(lock));
    }

    /**
     * Returns if the given directory is held by a valid lock.
     */
    public static boolean isHeld(@NotNull Path directory) {
        Path key = normalize(directory);
        WeakReference<class_5125> ref = LOCKS.get(key);
        if (ref == null) return false;
        if (isValid(ref)) return true;
        // The lock was released or garbage collected, so drop the stale reference
        LOCKS.remove(key, ref);
        return false;
    }

    private static boolean isValid(@NotNull WeakReference<class_5125> ref) {
        class_5125 lock = ref.get();
        return (lock != null) && lock.method_26802();
    }

    @NotNull
    private static Path normalize(@NotNull Path directory) {
        // Example: with working directory /game, "saves/../saves/w" and "/game/saves/w" both
        // become "/game/saves/w".
        return directory.toAbsolutePath().normalize();
    }

}
