/*
 * Registers the cobwebs overlay under the identifier "cobwebs", builds fresh default instances and
 * supplies its translated name and description. Serialization hooks write nothing; the overlay's
 * four toggles are Property objects it registers itself through putProperty.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cobwebs;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CobwebsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<CobwebsDecorationOverlay> {

    public CobwebsDecorationOverlayBuilder() {
        super("cobwebs");
    }

    @Override
    @NotNull
    public CobwebsDecorationOverlay buildDefaultInstance() {
        return new CobwebsDecorationOverlay();
    }

    /**
     * Left empty because the overlay has no settings outside its registered properties.
     */
    @Override
    protected void deserialize(@NotNull CobwebsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {}

    @Override
    protected void serialize(@NotNull CobwebsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {}

    @Override
    @NotNull
    public Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.cobwebs");
    }

    @Override
    @Nullable
    public Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.cobwebs.desc");
    }

}
