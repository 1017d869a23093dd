/*
 * Supplies the snow decoration overlay type under the id "snow": each build gives a new
 * SnowDecorationOverlay, and the type's name and description come from translation keys. The
 * serialize and deserialize hooks are empty, so an overlay's settings are saved and loaded only
 * through the properties it registers.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.snow;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder registered under the id "snow".
 */
public class SnowDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<SnowDecorationOverlay> {

    public SnowDecorationOverlayBuilder() {
        super("snow");
    }

    @Override
    public @NotNull SnowDecorationOverlay buildDefaultInstance() {
        // Each call makes a new overlay with its default settings; no instance is shared between
        // calls.
        return new SnowDecorationOverlay();
    }

    /**
     * Nothing beyond the registered properties is read here.
     */
    @Override
    protected void deserialize(@NotNull SnowDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    /**
     * Nothing beyond the registered properties is written here.
     */
    @Override
    protected void serialize(@NotNull SnowDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.snow");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.snow.desc");
    }

}
