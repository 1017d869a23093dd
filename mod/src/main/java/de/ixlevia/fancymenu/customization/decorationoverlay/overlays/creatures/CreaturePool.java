/*
 * Keeps creatures in a list whose first size entries are live and whose tail holds removed
 * instances for reuse, so add allocates only when no removed instance is left. Callers index live
 * creatures from 0 to size-1. remove keeps their order, and truncate drops live ones from the end
 * at once without moving anything.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * An ordered list of live creatures whose removed instances are kept and handed out again by {@link #add()}, so a
 * simulation creates no garbage once it runs at its usual size. A recycled instance keeps its old field values;
 * the caller sets them up again.
 */
public final class CreaturePool<T> {

    @NotNull
    private final Supplier<T> factory;
    /**
     * The live creatures come first; the ones after {@link #size} are kept for reuse.
     */
    private final List<T> items = new ArrayList<>();
    private int size = 0;

    public CreaturePool(@NotNull Supplier<T> factory) {
        this.factory = factory;
    }

    /**
     * Appends a creature (a recycled one, or a new one) and returns it.
     */
    @NotNull
    public T add() {
        // The factory runs only when every stored instance is live; otherwise the first kept
        // instance is handed out.
        if (this.size == this.items.size()) this.items.add(this.factory.get());
        return this.items.get(this.size++);
    }

    @NotNull
    public T get(int index) {
        if ((index < 0) || (index >= this.size)) throw new IndexOutOfBoundsException("Index " + index + " out of bounds for size " + this.size);
        return this.items.get(index);
    }

    public int size() {
        return this.size;
    }

    /**
     * Removes the creature at the index; the ones after it move up by one.
     */
    public void remove(int index) {
        T removed = this.get(index);
        // The removed instance moves to the end of the list, behind the other kept ones, so the
        // live creatures stay first. This shifts the list, which takes time linear in its length.
        this.items.remove(index);
        this.items.add(removed);
        this.size--;
    }

    /**
     * Removes the creatures past the given count.
     */
    public void truncate(int count) {
        // Dropped creatures stay in the list for reuse. A count below 0 empties the pool, and a
        // count above size changes nothing.
        this.size = Math.max(0, Math.min(this.size, count));
    }

}
