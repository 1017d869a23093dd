/*
 * Registers the butterflies overlay under the identifier "butterflies", builds fresh instances
 * with no settings of their own, and supplies translatable keys for the name and description.
 * Serialization and deserialization read and write nothing, so this builder adds no properties of
 * its own to the container.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.butterflies;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ButterfliesDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<ButterfliesDecorationOverlay> {

    public ButterfliesDecorationOverlayBuilder() {
        super("butterflies");
    }

    @Override
    public @NotNull ButterfliesDecorationOverlay buildDefaultInstance() {
        return new ButterfliesDecorationOverlay();
    }

    /**
     * Empty because the overlay has no builder-specific fields, so the instance passed in is left
     * exactly as it came.
     */
    @Override
    protected void deserialize(@NotNull ButterfliesDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull ButterfliesDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.butterflies");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.butterflies.desc");
    }

}
