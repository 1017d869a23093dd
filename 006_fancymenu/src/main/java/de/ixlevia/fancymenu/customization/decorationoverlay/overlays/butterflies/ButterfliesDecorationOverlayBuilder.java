/*
 * Builds "butterflies" decoration overlays: it creates default instances and supplies translatable
 * keys for the display name and description. Its serialize and deserialize hooks are empty, so
 * this builder reads and writes no properties of its own.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.butterflies;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ButterfliesDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<ButterfliesDecorationOverlay> {

    public ButterfliesDecorationOverlayBuilder() {
        super("butterflies");
    }

    @NotNull
    @Override
    public ButterfliesDecorationOverlay buildDefaultInstance() {
        return new ButterfliesDecorationOverlay();
    }

    /**
     * Empty, so a deserialized instance keeps whatever its constructor set.
     */
    @Override
    protected void deserialize(@NotNull ButterfliesDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull ButterfliesDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @NotNull
    @Override
    public class_2561 getDisplayName() {
        return class_2561.method_43471("fancymenu.decoration_overlays.butterflies");
    }

    @Nullable
    @Override
    public class_2561 getDescription() {
        // The description key is the display-name key with ".desc" appended.
        return class_2561.method_43471("fancymenu.decoration_overlays.butterflies.desc");
    }

}
