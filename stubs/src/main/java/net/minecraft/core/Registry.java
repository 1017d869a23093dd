/*
 * Stand-in for one of the game's registries: values by identifier.
 */
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public class Registry<T> {

    private final Map<Identifier, T> values = new HashMap<>();

    public <V extends T> V register(Identifier id, V value) {
        // A duplicate id silently replaces the value here, unlike the game's registry, which
        // throws.
        this.values.put(id, value);
        return value;
    }

    @Nullable
    public T getValue(Identifier id) {
        return this.values.get(id);
    }

}
