/*
 * Holds the containers of one serialized file in insertion order under a set type, and filters
 * them by their container type on request.
 */
package de.ixlevia.fancymenu.util.properties;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A typed list of {@link PropertyContainer}s, the serialized form of a whole file (a layout, ...).
 */
public class PropertyContainerSet {

    @NotNull
    private final String type;
    private final List<PropertyContainer> containers = new ArrayList<>();

    public PropertyContainerSet(@NotNull String type) {
        this.type = type;
    }

    @NotNull
    public String getType() {
        return this.type;
    }

    public void putContainer(@NotNull PropertyContainer container) {
        this.containers.add(container);
    }

    /**
     * The containers of the given type, in the order they were put in.
     */
    @NotNull
    public List<PropertyContainer> getContainersOfType(@NotNull String type) {
        // A new list is built on each call, so changing the result does not affect the set. No
        // match gives an empty list.
        List<PropertyContainer> ofType = new ArrayList<>();
        for (PropertyContainer container : this.containers) {
            // Type matching uses exact equals, so it is case-sensitive.
            if (container.getType().equals(type)) ofType.add(container);
        }
        return ofType;
    }

}
