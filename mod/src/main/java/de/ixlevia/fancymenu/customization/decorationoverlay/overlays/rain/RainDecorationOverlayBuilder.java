/*
 * Ties the rain overlay type into the decoration overlay system. The base builder keeps the id,
 * and this class makes fresh overlays and gives a translated name and description. Its serialize
 * and deserialize hooks are empty, so a saved rain overlay holds only what its registered
 * properties carry.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.rain;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder registered under the id "rain".
 */
public class RainDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<RainDecorationOverlay> {

    /**
     * The id goes to the base class, which owns it; nothing else here sets the type apart.
     */
    public RainDecorationOverlayBuilder() {
        super("rain");
    }

    /**
     * Returns a new overlay on every call, so no two callers share streak arrays or settings;
     * settings start at the field defaults.
     */
    @Override
    public @NotNull RainDecorationOverlay buildDefaultInstance() {
        return new RainDecorationOverlay();
    }

    /**
     * Nothing beyond the registered properties is read here.
     */
    @Override
    protected void deserialize(@NotNull RainDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    /**
     * Nothing beyond the registered properties is written here.
     */
    @Override
    protected void serialize(@NotNull RainDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    /**
     * Both texts are translation keys resolved in the active language; the description key is the
     * name key with ".desc" added.
     */
    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.rain");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.rain.desc");
    }

}
