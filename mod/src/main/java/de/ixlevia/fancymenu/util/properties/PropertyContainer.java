/*
 * Stores one object's settings as ordered key-to-text entries under a type name. Values are turned
 * into text when put and read back as plain strings or as a read-only map. An invulnerable flag
 * switches puts from overwriting to add-only, so a caller can set it before writing defaults that
 * must not replace entries already there.
 */
package de.ixlevia.fancymenu.util.properties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A typed block of {@code key = value} text entries, the serialized form of one object (an overlay, an element, ...).
 * Entries keep the order they were put in.
 */
public class PropertyContainer {

    @NotNull
    private final String type;
    /**
     * LinkedHashMap keeps first-insertion order, and overwriting a key does not move it, so
     * serialized output stays in a stable order.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    private boolean invulnerableProperties = false;

    public PropertyContainer(@NotNull String type) {
        this.type = type;
    }

    @NotNull
    public String getType() {
        return this.type;
    }

    /**
     * Puts the value (as text) under the key. While the properties are invulnerable, an entry that is already there
     * is kept and the new value ignored. A null value puts nothing.
     */
    public void putProperty(@NotNull String key, @Nullable Object value) {
        if (value == null) return;
        // The value is dropped only when the key already exists, so new keys still get added while
        // invulnerable.
        if (this.invulnerableProperties && this.properties.containsKey(key)) return;
        // String.valueOf turns any object into text, for example 5 becomes "5" and true becomes
        // "true".
        this.properties.put(key, String.valueOf(value));
    }

    @Nullable
    public String getValue(@NotNull String key) {
        return this.properties.get(key);
    }

    public boolean hasProperty(@NotNull String key) {
        return this.properties.containsKey(key);
    }

    /**
     * All entries, in the order they were put in (read-only).
     */
    @NotNull
    public Map<String, String> getProperties() {
        // This is a live view, so later puts show up in a map that was returned earlier.
        return Collections.unmodifiableMap(this.properties);
    }

    /**
     * While true, {@link #putProperty(String, Object)} can add entries but can't overwrite existing ones.
     */
    public void setInvulnerableProperties(boolean invulnerableProperties) {
        this.invulnerableProperties = invulnerableProperties;
    }

}
