/*
 * Registers the embers overlay type. It builds new EmbersDecorationOverlay instances with their
 * default settings and supplies the translatable display name and description. The overlay's
 * settings are registered properties, so the serialize and deserialize hooks have nothing extra to
 * read or write and are left empty.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.embers;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder registered under the id "embers".
 */
public class EmbersDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<EmbersDecorationOverlay> {

    public EmbersDecorationOverlayBuilder() {
        // The id passed to the base builder; the class comment names it as the id the builder is
        // registered under.
        super("embers");
    }

    @Override
    public @NotNull EmbersDecorationOverlay buildDefaultInstance() {
        return new EmbersDecorationOverlay();
    }

    /**
     * Nothing beyond the registered properties is read here.
     */
    @Override
    protected void deserialize(@NotNull EmbersDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    /**
     * Nothing beyond the registered properties is written here.
     */
    @Override
    protected void serialize(@NotNull EmbersDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull Component getDisplayName() {
        // The translation keys end in the same name as the builder id; the description key adds a
        // .desc suffix.
        return Component.translatable("fancymenu.decoration_overlays.embers");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.embers.desc");
    }

}
