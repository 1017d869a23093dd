/*
 * Stores resolved texts keyed by the source text and a flag, each with an expiry time fixed when
 * it is put. The cache is bounded both by entry count and by an estimated size. The controller
 * snapshot hands out suppliers that read the mod options on every call, so option changes reach
 * later puts without rebuilding anything.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import de.ixlevia.fancymenu.FancyMenu;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the results of replaced texts for the caching duration. Whether results are cached and
 * for how long comes from the mod's options.
 */
final class PlaceholderResultCache {

    private static final int MAX_ENTRIES = 4096;
    private static final long MAX_WEIGHT = 8L * 1024 * 1024;
    private static final CachingControllerSnapshot CONTROLLER = new CachingControllerSnapshot(new CachingController(
            () -> FancyMenu.getOptions().cachePlaceholders.getValue(),
            () -> FancyMenu.getOptions().placeholderCachingDurationMs.getValue()), 0);

    private static final BoundedConcurrentCache<Key, Entry> CACHE = new BoundedConcurrentCache<>(MAX_ENTRIES, MAX_WEIGHT,
            (key, entry) -> 64L + key.text().length() + entry.result().length());

    private PlaceholderResultCache() {
    }

    @NotNull
    static CachingControllerSnapshot cachingControllerSnapshot() {
        return CONTROLLER;
    }

    /**
     * Returns the cached result of {@code text} or {@code null} when there is none that is still
     * fresh.
     */
    @Nullable
    static String get(@NotNull String text, boolean value, @NotNull PlaceholderEvaluator.ParsingContext context) {
        Entry entry = CACHE.get(new Key(text, value));
        // An entry counts as stale from its expiry millisecond on, and stale entries are only
        // ignored here, not removed.
        if ((entry == null) || (System.currentTimeMillis() >= entry.expiresAtMillis())) return null;
        return entry.result();
    }

    static void put(@NotNull String text, @NotNull String result, boolean value, @NotNull PlaceholderEvaluator.ParsingContext context) {
        // The duration is added at put time, so a duration of 0 makes the entry stale at once.
        CACHE.put(new Key(text, value), new Entry(result, System.currentTimeMillis() + context.cachingDurationMillis()));
    }

    /**
     * Whether placeholder results get cached and for how many milliseconds.
     */
    record CachingController(@NotNull Supplier<Boolean> shouldCachePlaceholders, @NotNull Supplier<Long> cachingDurationMillis) {
    }

    record CachingControllerSnapshot(@NotNull CachingController controller, long revision) {
    }

    /**
     * The flag is part of the key, so one text can hold two separate results.
     */
    private record Key(@NotNull String text, boolean value) {
    }

    private record Entry(@NotNull String result, long expiresAtMillis) {
    }

}
