/*
 * Keeps entries in an access-ordered LinkedHashMap and tracks their summed weight from the
 * weigher. After each put it evicts from the least recently used end until both the count limit
 * and the weight limit hold. All methods synchronize on the cache, so the weight stays in step
 * with the map.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A thread-safe cache bounded by its entry count and the summed weight of its entries. The least
 * recently used entries are dropped first.
 */
final class BoundedConcurrentCache<K, V> {

    private final int maxEntries;
    private final long maxWeight;
    @NotNull
    private final BiFunction<K, V, Long> weigher;
    /**
     * The access order flag makes get and put move an entry to the end, so iteration starts at the
     * least recently used entry.
     */
    private final LinkedHashMap<K, V> entries = new LinkedHashMap<>(16, 0.75F, true);
    private long weight = 0;

    BoundedConcurrentCache(int maxEntries, long maxWeight, @NotNull BiFunction<K, V, Long> weigher) {
        this.maxEntries = maxEntries;
        this.maxWeight = maxWeight;
        this.weigher = weigher;
    }

    @Nullable
    synchronized V get(@NotNull K key) {
        return this.entries.get(key);
    }

    synchronized void put(@NotNull K key, @NotNull V value) {
        V old = this.entries.put(key, value);
        // On a replace, the old value's weight is taken off so it isn't counted twice.
        if (old != null) this.weight -= this.weigher.apply(key, old);
        this.weight += this.weigher.apply(key, value);
        Iterator<Map.Entry<K, V>> eldest = this.entries.entrySet().iterator();
        // Example: with maxEntries 2, putting A, B and then C drops A. The entry just put can
        // itself be evicted if its weight alone exceeds maxWeight.
        while (((this.entries.size() > this.maxEntries) || (this.weight > this.maxWeight)) && eldest.hasNext()) {
            Map.Entry<K, V> entry = eldest.next();
            this.weight -= this.weigher.apply(entry.getKey(), entry.getValue());
            eldest.remove();
        }
    }

    synchronized void clear() {
        this.entries.clear();
        this.weight = 0;
    }

}
