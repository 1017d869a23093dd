/*
 * Lets an object register its settings as keyed properties and write them all to, or read them all
 * from, one container. Serialization and deserialization visit the registered properties in the
 * map's iteration order and delegate each entry to the property itself. The properties must be
 * registered before either call, or they are skipped.
 */
package de.ixlevia.fancymenu.util.properties;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Something that keeps its settings as {@link Property} instances, registered by key with
 * {@link #putProperty(Property)} (usually in its field initializers).
 */
public interface PropertyHolder {

    /**
     * The registered properties by key, in the order they were put in.
     */
    @NotNull
    Map<String, Property<?>> getPropertyMap();

    /**
     * Registers the property under its key, replacing a property with the same key.
     *
     * @return The given property
     */
    @NotNull
    default <P extends Property<?>> P putProperty(@NotNull P property) {
        // The key comes from the property itself, so two properties with the same key cannot both
        // be registered. The later one wins.
        this.getPropertyMap().put(property.getKey(), property);
        return property;
    }

    @Nullable
    default Property<?> getProperty(@NotNull String key) {
        return this.getPropertyMap().get(key);
    }

    /**
     * Writes every registered property to the container.
     */
    default void serializeProperties(@NotNull PropertyContainer serializeTo) {
        // Each property writes its own entries, so the container's entry order follows this map's
        // iteration order.
        for (Property<?> property : this.getPropertyMap().values()) {
            property.serialize(serializeTo);
        }
    }

    /**
     * Reads every registered property from the container.
     */
    default void deserializeProperties(@NotNull PropertyContainer deserializeFrom) {
        for (Property<?> property : this.getPropertyMap().values()) {
            // Every registered property gets the same container and reads its own key from it.
            property.deserialize(deserializeFrom);
        }
    }

}
