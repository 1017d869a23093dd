/*
 * Holds two nullable values side by side, built through of() and read back with getFirst() for the
 * key and getSecond() for the value.
 */
package de.ixlevia.fancymenu.util;

import org.jetbrains.annotations.Nullable;

/**
 * Two values held together.
 */
public class Pair<L, R> {

    @Nullable
    protected L key;
    @Nullable
    protected R value;

    protected Pair(@Nullable L key, @Nullable R value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Makes a new pair on every call, even when the values are equal.
     */
    public static <L, R> Pair<L, R> of(@Nullable L key, @Nullable R value) {
        return new Pair<>(key, value);
    }

    @Nullable
    public L getFirst() {
        return this.key;
    }

    @Nullable
    public R getSecond() {
        return this.value;
    }

}
