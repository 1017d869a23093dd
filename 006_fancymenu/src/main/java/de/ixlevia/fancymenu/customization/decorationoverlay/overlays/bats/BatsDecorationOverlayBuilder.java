/*
 * Provides the bats decoration overlay type by passing the identifier "bats" to the base builder,
 * creating new BatsDecorationOverlay instances, and returning class_2561 name and description
 * values built from keys under fancymenu.decoration_overlays.bats. Its serialize and deserialize
 * hooks neither write nor read any property.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.bats;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BatsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<BatsDecorationOverlay> {

    public BatsDecorationOverlayBuilder() {
        super("bats");
    }

    @NotNull
    @Override
    public BatsDecorationOverlay buildDefaultInstance() {
        // Each call returns a separate new instance, so no overlay state is shared between
        // callers.
        return new BatsDecorationOverlay();
    }

    @Override
    protected void deserialize(@NotNull BatsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull BatsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull class_2561 getDisplayName() {
        return class_2561.method_43471("fancymenu.decoration_overlays.bats");
    }

    @Override
    public @Nullable class_2561 getDescription() {
        // Declared nullable, but this builder always returns a value.
        return class_2561.method_43471("fancymenu.decoration_overlays.bats.desc");
    }

}
