/*
 * Keeps a nesting depth per thread. Opening a scope raises it, closing lowers it, and the scope
 * counts as active while the depth is above zero.
 */
package de.ixlevia.fancymenu.customization;

/**
 * While a scope is open on a thread, placeholders evaluated on that thread are not read from the
 * placeholder result cache, so they give fresh values. Scopes nest; use with try-with-resources.
 */
public final class FreshValuesScope implements AutoCloseable {

    /**
     * A one-element array is a mutable counter, so it can be changed in place without
     * ThreadLocal.set. Each thread starts at 0.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private FreshValuesScope() {
        // Opened twice, the depth is 2. After one close it is still 1, so the outer scope stays
        // active.
        DEPTH.get()[0]++;
    }

    public static FreshValuesScope open() {
        return new FreshValuesScope();
    }

    public static boolean isActive() {
        return DEPTH.get()[0] > 0;
    }

    @Override
    public void close() {
        // Every open needs exactly one close on the same thread. A missed close leaves fresh
        // values forced on that thread, and an extra close drives the depth below zero.
        DEPTH.get()[0]--;
    }

}
