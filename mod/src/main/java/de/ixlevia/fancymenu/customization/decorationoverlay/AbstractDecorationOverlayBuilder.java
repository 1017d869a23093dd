/*
 * Turns overlays of one type into PropertyContainers and back, and is found in the registry by its
 * identifier. Saving writes the instance identifier and the type, then the overlay's registered
 * properties, locks those entries, and only then lets the subclass add its own. Loading starts
 * from a default instance and applies the stored identifier, the properties and the subclass data
 * in that order. _deserializeAll picks this builder's overlays out of a set that mixes types.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay;

import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.properties.PropertyContainerSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds, saves and loads one type of decoration overlay. Registered in the {@link DecorationOverlayRegistry}
 * under its identifier, which is stored with every saved overlay as {@code overlay_type}.
 */
public abstract class AbstractDecorationOverlayBuilder<O extends AbstractDecorationOverlay<?>> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The type of the containers overlays are saved in.
     */
    public static final String CONTAINER_TYPE = "decoration_overlay";

    /**
     * Also the overlay_type value of every saved container, which _deserializeAll matches on;
     * changing it leaves saved overlays of this type unloaded.
     */
    @NotNull
    private final String identifier;

    protected AbstractDecorationOverlayBuilder(@NotNull String identifier) {
        this.identifier = identifier;
    }

    @NotNull
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * A new overlay with default settings.
     */
    @NotNull
    public abstract O buildDefaultInstance();

    /**
     * Reads what is not a registered property of the overlay. The registered properties are read before.
     */
    protected abstract void deserialize(@NotNull O instanceToWrite, @NotNull PropertyContainer deserializeFrom);

    /**
     * Writes what is not a registered property of the overlay. The registered properties are written before and
     * can't be overwritten here.
     */
    protected abstract void serialize(@NotNull O instanceToSerialize, @NotNull PropertyContainer serializeTo);

    @NotNull
    public abstract Component getDisplayName();

    @Nullable
    public abstract Component getDescription();

    /**
     * Saves the overlay, which must be of this builder's type: its identifier, type, registered properties and
     * whatever {@link #serialize} adds. The returned container's entries are invulnerable.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public PropertyContainer _serialize(@NotNull AbstractDecorationOverlay<?> overlay) {
        PropertyContainer container = new PropertyContainer(CONTAINER_TYPE);
        container.putProperty("instance_identifier", overlay.instanceIdentifier);
        container.putProperty("overlay_type", this.identifier);
        overlay.serializeProperties(container);
        // The lock comes after the fixed entries and properties and before serialize, so a
        // subclass key that matches one of them can't overwrite it.
        container.setInvulnerableProperties(true);
        // The cast is unchecked, so an overlay of another type only fails once serialize uses it
        // as O.
        this.serialize((O) overlay, container);
        return container;
    }

    /**
     * Loads an overlay from its container: a default instance with the stored settings.
     */
    @NotNull
    public O _deserialize(@NotNull PropertyContainer container) {
        O overlay = this.buildDefaultInstance();
        // A container without this key keeps the random UUID the new instance got, so it still
        // loads, just under a new identifier.
        String identifier = container.getValue("instance_identifier");
        if (identifier != null) overlay.instanceIdentifier = identifier;
        // Properties come first, so the subclass's deserialize already sees the stored property
        // values on the instance.
        overlay.deserializeProperties(container);
        this.deserialize(overlay, container);
        return overlay;
    }

    /**
     * Loads every overlay of this builder's type from the set, in the order they are stored.
     */
    @NotNull
    public List<O> _deserializeAll(@NotNull PropertyContainerSet set) {
        List<O> overlays = new ArrayList<>();
        for (PropertyContainer container : set.getContainersOfType(CONTAINER_TYPE)) {
            // Containers of another overlay type, or with no overlay_type value, are skipped;
            // calling equals on the builder's identifier copes with the null.
            if (!this.identifier.equals(container.getValue("overlay_type"))) continue;
            // A container that fails to load is logged and left out, so one bad overlay doesn't
            // stop the others from loading.
            try {
                overlays.add(this._deserialize(container));
            } catch (Exception ex) {
                LOGGER.error("[FANCYMENU] Failed to load decoration overlay of type '" + this.identifier + "'", ex);
            }
        }
        return overlays;
    }

}
