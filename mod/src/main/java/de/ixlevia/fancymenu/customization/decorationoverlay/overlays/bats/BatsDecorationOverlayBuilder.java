/*
 * Registers the bat overlay under the identifier "bats", builds new default instances and supplies
 * translated name and description keys. Serialize and deserialize are empty, so this builder reads
 * and writes no bat-specific properties.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.bats;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BatsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<BatsDecorationOverlay> {

    public BatsDecorationOverlayBuilder() {
        super("bats");
    }

    @Override
    public @NotNull BatsDecorationOverlay buildDefaultInstance() {
        return new BatsDecorationOverlay();
    }

    @Override
    protected void deserialize(@NotNull BatsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull BatsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.bats");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.bats.desc");
    }

}
