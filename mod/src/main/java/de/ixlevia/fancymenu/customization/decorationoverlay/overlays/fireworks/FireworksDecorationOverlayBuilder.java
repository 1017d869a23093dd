/*
 * Supplies fireworks decoration overlays through the base builder under its id. It makes each new
 * overlay with its default settings, and names and describes the overlay type with translatable
 * keys looked up in the language files. Serialize and deserialize have empty bodies, so nothing is
 * stored in or taken from the property container.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.fireworks;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder registered under the id "fireworks".
 */
public class FireworksDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<FireworksDecorationOverlay> {

    public FireworksDecorationOverlayBuilder() {
        super("fireworks");
    }

    @Override
    public @NotNull FireworksDecorationOverlay buildDefaultInstance() {
        return new FireworksDecorationOverlay();
    }

    @Override
    protected void deserialize(@NotNull FireworksDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull FireworksDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull Component getDisplayName() {
        // A key missing from the language files shows as the key text itself.
        return Component.translatable("fancymenu.decoration_overlays.fireworks");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.fireworks.desc");
    }

}
