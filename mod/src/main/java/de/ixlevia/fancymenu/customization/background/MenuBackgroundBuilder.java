/*
 * Each background type has one builder that creates default instances and converts them to and
 * from property containers. _serializeBackground writes the type identifier, the instance
 * identifier and the background's properties into a container of type menu_background.
 * _deserializeBackground starts from a default instance, then applies the saved instance
 * identifier and properties. It never reads background_type, so the container must already have
 * been matched to this builder.
 */
package de.ixlevia.fancymenu.customization.background;

import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import net.minecraft.network.chat.Component;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds, saves and loads the menu backgrounds of one type.
 *
 * @param <B> The background type
 */
public abstract class MenuBackgroundBuilder<B extends MenuBackground<B>> {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The type of the blocks menu backgrounds are saved in. */
    public static final String CONTAINER_TYPE = "menu_background";

    @NotNull
    private final String identifier;

    public MenuBackgroundBuilder(@NotNull String identifier) {
        this.identifier = identifier;
    }

    @NotNull
    public String getIdentifier() {
        return this.identifier;
    }

    /** A new background of this type, as set by the user. */
    @NotNull
    public abstract B buildDefaultInstance();

    @NotNull
    public abstract Component getDisplayName();

    @Nullable
    public abstract Component getDescription();

    /** Deprecated types are kept for old layouts, but users should not add them anymore. */
    public boolean isDeprecated() {
        return false;
    }

    /** Saves the background: its type, identifier and properties. */
    @SuppressWarnings("unchecked")
    @NotNull
    public PropertyContainer _serializeBackground(@NotNull MenuBackground<?> background) {
        PropertyContainer serialized = new PropertyContainer(CONTAINER_TYPE);
        serialized.putProperty("background_type", this.identifier);
        // Saved so that loading restores the same instance identifier instead of the fresh UUID a
        // new instance gets.
        serialized.putProperty("instance_identifier", background.instanceIdentifier);
        background.serializeProperties(serialized);
        return serialized;
    }

    /** Builds the background from its saved values, or null if it failed to build. */
    @Nullable
    public B _deserializeBackground(@NotNull PropertyContainer serialized) {
        try {
            B background = this.buildDefaultInstance();
            String identifier = serialized.getValue("instance_identifier");
            // A container without instance_identifier keeps the random UUID the instance got at
            // construction.
            if (identifier != null) background.instanceIdentifier = identifier;
            background.deserializeProperties(serialized);
            return background;
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to build a menu background of type '" + this.identifier + "'!", ex);
            return null;
        }
    }

}
