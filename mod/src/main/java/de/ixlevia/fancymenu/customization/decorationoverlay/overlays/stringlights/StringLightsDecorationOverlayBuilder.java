/*
 * Supplies the string lights decoration overlay type under the id "string_lights": it builds new
 * StringLightsDecorationOverlay instances and gives the type its translated name and description.
 * The serialize and deserialize hooks are empty, so position, program, color, christmas, size and
 * look are stored only as the overlay's registered properties.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.stringlights;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder registered under the id "string_lights".
 */
public class StringLightsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<StringLightsDecorationOverlay> {

    public StringLightsDecorationOverlayBuilder() {
        super("string_lights");
    }

    @Override
    public @NotNull StringLightsDecorationOverlay buildDefaultInstance() {
        // A fresh overlay on each call; its wire is created on its first update, not here.
        return new StringLightsDecorationOverlay();
    }

    /**
     * Nothing beyond the registered properties is read here.
     */
    @Override
    protected void deserialize(@NotNull StringLightsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    /**
     * Nothing beyond the registered properties is written here.
     */
    @Override
    protected void serialize(@NotNull StringLightsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.string_lights");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.string_lights.desc");
    }

}
