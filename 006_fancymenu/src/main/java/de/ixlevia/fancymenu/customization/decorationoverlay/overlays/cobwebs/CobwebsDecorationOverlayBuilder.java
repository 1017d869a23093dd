/*
 * Supplies the "cobwebs" decoration overlay type: its identifier, a new overlay for each default
 * request, and translated name and description texts. The serialize and deserialize hooks hold no
 * code, so this builder writes and reads no field of the overlay.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cobwebs;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CobwebsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<CobwebsDecorationOverlay> {

    public CobwebsDecorationOverlayBuilder() {
        super("cobwebs");
    }

    @Override
    @NotNull
    public CobwebsDecorationOverlay buildDefaultInstance() {
        // The constructor rolls dew positions, phases and speeds, plus spider values, from the
        // overlay's random source, so each new instance may lay them out differently.
        return new CobwebsDecorationOverlay();
    }

    @Override
    protected void deserialize(@NotNull CobwebsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull CobwebsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull class_2561 getDisplayName() {
        return class_2561.method_43471("fancymenu.decoration_overlays.cobwebs");
    }

    @Override
    public @Nullable class_2561 getDescription() {
        return class_2561.method_43471("fancymenu.decoration_overlays.cobwebs.desc");
    }

}
