/*
 * Describes the "frost" decoration overlay type. It builds new default FrostDecorationOverlay
 * instances and supplies translatable display-name and description texts. Its serialize and
 * deserialize hooks are empty, so this builder writes and reads no overlay properties.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.frost;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FrostDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<FrostDecorationOverlay> {

    public FrostDecorationOverlayBuilder() {
        // Passes the fixed identifier "frost" to the base builder.
        super("frost");
    }

    @Override
    @NotNull
    public FrostDecorationOverlay buildDefaultInstance() {
        return new FrostDecorationOverlay();
    }

    @Override
    protected void deserialize(@NotNull FrostDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull FrostDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    @NotNull
    public Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.frost");
    }

    @Override
    @Nullable
    public Component getDescription() {
        // Uses the display-name translation key with ".desc" appended.
        return Component.translatable("fancymenu.decoration_overlays.frost.desc");
    }

}
