/*
 * Registers the cherry blossom overlay under the id "cherry_blossoms" with the base builder: it
 * creates new overlays with default settings, names the overlay through a translation key and
 * gives no description.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cherryblossoms;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes the id "cherry_blossoms" to the base builder.
 */
public class CherryBlossomsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<CherryBlossomsDecorationOverlay> {

    public CherryBlossomsDecorationOverlayBuilder() {
        super("cherry_blossoms");
    }

    @NotNull
    @Override
    public CherryBlossomsDecorationOverlay buildDefaultInstance() {
        // Each call returns a new overlay whose petal pools and carpets start empty and whose
        // branches are marked for rebuilding, so everything is filled on its first update.
        return new CherryBlossomsDecorationOverlay();
    }

    /**
     * Empty, like serialize: this builder moves no values of its own.
     */
    @Override
    protected void deserialize(@NotNull CherryBlossomsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull CherryBlossomsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @NotNull
    @Override
    public Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.cherry_blossoms");
    }

    @Nullable
    @Override
    public Component getDescription() {
        // Null here means the overlay shows no description text.
        return null;
    }

}
