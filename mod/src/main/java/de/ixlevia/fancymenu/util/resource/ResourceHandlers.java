/*
 * Tracks every ResourceSupplier ever built so reloadAll can make each one drop its loaded
 * resource. Suppliers register themselves from their constructor, and the set holds them weakly,
 * so registration alone does not keep a supplier alive.
 */
package de.ixlevia.fancymenu.util.resource;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Knows the resource suppliers in use, so their loaded resources can be read again (e.g. after
 * the active profile changed the files behind them).
 */
public class ResourceHandlers {

    /**
     * Weak keys: a supplier nobody else references can be garbage collected and then leaves the
     * set on its own.
     */
    private static final Set<ResourceSupplier<?>> SUPPLIERS = Collections.newSetFromMap(new WeakHashMap<>());

    static synchronized void register(@NotNull ResourceSupplier<?> supplier) {
        SUPPLIERS.add(supplier);
    }

    /** Every supplier forgets its loaded resource and reads its source again when next asked. */
    public static synchronized void reloadAll() {
        // Iterates a copy, because the weak set can drop entries while being iterated and because
        // reload runs outside the set.
        for (ResourceSupplier<?> supplier : new ArrayList<>(SUPPLIERS)) {
            supplier.reload();
        }
    }

}
