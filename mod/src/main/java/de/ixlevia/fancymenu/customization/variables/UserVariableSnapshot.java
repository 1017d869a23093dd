/*
 * Immutable record of one user variable: name, serialized value, reset flag, type and, for lists,
 * its entries. The compact constructor checks the fields and freezes the entry list. ofList builds
 * a list snapshot whose value is serialized from the entries, while the three-argument constructor
 * builds a text snapshot with no entries.
 */
package de.ixlevia.fancymenu.customization.variables;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A name, value (the serialized storage representation), reset flag and type. List values are
 * also stored serialized in {@code value}.
 */
public record UserVariableSnapshot(@NotNull String name, @NotNull String value, boolean resetOnLaunch, @NotNull VariableType type, @NotNull List<String> listEntries) {

    public UserVariableSnapshot {
        Objects.requireNonNull(name);
        Objects.requireNonNull(value);
        Objects.requireNonNull(type);
        // List.copyOf makes the entries immutable and throws on a null list or element; a LIST
        // snapshot may still have no entries.
        listEntries = List.copyOf(listEntries);
        if ((type == VariableType.TEXT) && !listEntries.isEmpty()) {
            throw new IllegalArgumentException("Text variable snapshots can't have list entries: " + name);
        }
    }

    /** Text variable convenience constructor. */
    public UserVariableSnapshot(@NotNull String name, @NotNull String value, boolean resetOnLaunch) {
        this(name, value, resetOnLaunch, VariableType.TEXT, List.of());
    }

    @NotNull
    public static UserVariableSnapshot ofList(@NotNull String name, @NotNull List<String> entries, boolean resetOnLaunch) {
        List<String> immutableEntries = List.copyOf(entries);
        return new UserVariableSnapshot(name, VariableLists.toText(immutableEntries), resetOnLaunch, VariableType.LIST, immutableEntries);
    }

    public boolean isList() {
        return this.type == VariableType.LIST;
    }

}
