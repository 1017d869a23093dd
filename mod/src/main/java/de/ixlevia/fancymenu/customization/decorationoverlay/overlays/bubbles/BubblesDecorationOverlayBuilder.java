/*
 * Builder for the bubbles overlay: it passes "bubbles" to the base builder, creates plain
 * instances, and supplies translated display texts.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.bubbles;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubblesDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<BubblesDecorationOverlay> {

    public BubblesDecorationOverlayBuilder() {
        super("bubbles");
    }

    @Override
    @NotNull
    public BubblesDecorationOverlay buildDefaultInstance() {
        return new BubblesDecorationOverlay();
    }

    /**
     * The overlay has no bubble-specific properties, so nothing is read here and serialize writes
     * nothing, keeping the two symmetric.
     */
    @Override
    protected void deserialize(@NotNull BubblesDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull BubblesDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    @NotNull
    public Component getDisplayName() {
        // Both texts are translation keys resolved through the game's language files.
        return Component.translatable("fancymenu.decoration_overlays.bubbles");
    }

    @Override
    @Nullable
    public Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.bubbles.desc");
    }

}
