/*
 * Registers the aurora overlay type under the id "aurora". It builds a fresh overlay with default
 * property values and supplies the translated display name and description for the editor.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.aurora;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuroraDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<AuroraDecorationOverlay> {

    public AuroraDecorationOverlayBuilder() {
        // The id passed here is the type key; the translation keys below reuse it as their prefix.
        super("aurora");
    }

    @Override
    public @NotNull AuroraDecorationOverlay buildDefaultInstance() {
        // Each call returns a new overlay, so no canvases or palette state are shared between
        // instances.
        return new AuroraDecorationOverlay();
    }

    @Override
    protected void deserialize(@NotNull AuroraDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull AuroraDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.aurora");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.aurora.desc");
    }

}
