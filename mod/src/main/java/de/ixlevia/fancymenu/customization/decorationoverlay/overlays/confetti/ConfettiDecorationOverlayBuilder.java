/*
 * Registers the confetti overlay type under the id "confetti". buildDefaultInstance supplies new
 * overlays, and the name and description are given as translation keys. The serialize and
 * deserialize hooks add nothing, so persistence relies wholly on the properties the overlay
 * registers itself.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.confetti;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder registered under the id "confetti".
 */
public class ConfettiDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<ConfettiDecorationOverlay> {

    public ConfettiDecorationOverlayBuilder() {
        super("confetti");
    }

    @Override
    public @NotNull ConfettiDecorationOverlay buildDefaultInstance() {
        // Every call creates a separate overlay instance with its default settings.
        return new ConfettiDecorationOverlay();
    }

    /**
     * Nothing beyond the registered properties is read here.
     */
    @Override
    protected void deserialize(@NotNull ConfettiDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    /**
     * Nothing beyond the registered properties is written here.
     */
    @Override
    protected void serialize(@NotNull ConfettiDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    public @NotNull Component getDisplayName() {
        // Translatable components are resolved in the client's current language when they are
        // shown.
        return Component.translatable("fancymenu.decoration_overlays.confetti");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.confetti.desc");
    }

}
