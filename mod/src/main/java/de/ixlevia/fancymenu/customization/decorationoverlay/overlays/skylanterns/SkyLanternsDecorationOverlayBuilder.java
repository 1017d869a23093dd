/*
 * Builder that registers the sky lantern overlay under the identifier "sky_lanterns", creates its
 * default instance, and supplies display name and description as translatable components.
 * Serialize and deserialize are empty, so this builder reads and writes no properties of its own.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.skylanterns;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SkyLanternsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<SkyLanternsDecorationOverlay> {

    public SkyLanternsDecorationOverlayBuilder() {
        // The identifier passed here is the same key used in the translation keys below.
        super("sky_lanterns");
    }

    @Override
    @NotNull
    public SkyLanternsDecorationOverlay buildDefaultInstance() {
        return new SkyLanternsDecorationOverlay();
    }

    /**
     * Left empty because the overlay defines no extra settings to restore; serialize mirrors this.
     */
    @Override
    protected void deserialize(@NotNull SkyLanternsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull SkyLanternsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    @NotNull
    public Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.sky_lanterns");
    }

    @Nullable
    @Override
    public Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.sky_lanterns.desc");
    }

}
