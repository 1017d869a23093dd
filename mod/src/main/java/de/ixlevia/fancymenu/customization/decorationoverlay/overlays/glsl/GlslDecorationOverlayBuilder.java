/*
 * Ties the glsl overlay type into the decoration overlay system. The base builder keeps the id,
 * and this class makes fresh overlays and gives a translated name and description. Its serialize
 * and deserialize hooks are empty, so a saved glsl overlay holds only what its registered
 * properties carry.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.glsl;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder registered under the id "glsl".
 */
public class GlslDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<GlslDecorationOverlay> {

    /**
     * The id goes to the base class, which owns it; nothing else here sets the type apart.
     */
    public GlslDecorationOverlayBuilder() {
        super("glsl");
    }

    /**
     * Returns a new overlay on every call, so no two callers share one; its settings start at the
     * overlay's own field defaults.
     */
    @Override
    public @NotNull GlslDecorationOverlay buildDefaultInstance() {
        return new GlslDecorationOverlay();
    }

    /**
     * Nothing beyond the registered properties is read here.
     */
    @Override
    protected void deserialize(@NotNull GlslDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    /**
     * Nothing beyond the registered properties is written here.
     */
    @Override
    protected void serialize(@NotNull GlslDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    /**
     * Both texts are translation keys resolved in the active language; the description key is the
     * name key with ".desc" added.
     */
    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.glsl");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.glsl.desc");
    }

}
