/*
 * Describes the overgrowth overlay type to the builder base class under the identifier
 * "overgrowth". It creates new OvergrowthDecorationOverlay instances and provides a translatable
 * display name and description. Serialize and deserialize have empty bodies: the overlay declares
 * its toggles through putProperty and its flower amount as an options field on itself, and this
 * builder never reads or writes them.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.overgrowth;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OvergrowthDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<OvergrowthDecorationOverlay> {

    public OvergrowthDecorationOverlayBuilder() {
        super("overgrowth");
    }

    @Override
    @NotNull
    public OvergrowthDecorationOverlay buildDefaultInstance() {
        return new OvergrowthDecorationOverlay();
    }

    @Override
    protected void deserialize(@NotNull OvergrowthDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull OvergrowthDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    @NotNull
    public Component getDisplayName() {
        // This key is the overlay's KEY prefix without the trailing dot, so option labels sit
        // under the name key.
        return Component.translatable("fancymenu.decoration_overlays.overgrowth");
    }

    @Override
    @Nullable
    public Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.overgrowth.desc");
    }

}
