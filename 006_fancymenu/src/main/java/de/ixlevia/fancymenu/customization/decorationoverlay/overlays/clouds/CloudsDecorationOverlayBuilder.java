/*
 * Supplies the "clouds" decoration overlay type: its identifier for the base builder, a new
 * overlay for each default request, and translated name and description texts. The serialize and
 * deserialize hooks hold no code, so this builder writes and reads no field of the overlay.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.clouds;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CloudsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<CloudsDecorationOverlay> {

    public CloudsDecorationOverlayBuilder() {
        super("clouds");
    }

    @Override
    @NotNull
    public CloudsDecorationOverlay buildDefaultInstance() {
        // Each call returns a separate instance, so overlays never share state through this
        // builder.
        return new CloudsDecorationOverlay();
    }

    @Override
    protected void deserialize(@NotNull CloudsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull CloudsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull class_2561 getDisplayName() {
        return class_2561.method_43471("fancymenu.decoration_overlays.clouds");
    }

    @Override
    public @Nullable class_2561 getDescription() {
        return class_2561.method_43471("fancymenu.decoration_overlays.clouds.desc");
    }

}
