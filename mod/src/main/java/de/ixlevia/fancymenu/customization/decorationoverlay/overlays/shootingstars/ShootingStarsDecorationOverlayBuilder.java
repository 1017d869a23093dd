/*
 * Supplies the shooting stars overlay to the decoration overlay system. It builds a default
 * instance and names and describes it through translation keys. Both property hooks are empty,
 * since the overlay keeps no settings.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.shootingstars;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShootingStarsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<ShootingStarsDecorationOverlay> {

    public ShootingStarsDecorationOverlayBuilder() {
        // This identifier is the same string the overlay uses to name its star canvas.
        super("shooting_stars");
    }

    @Override
    @NotNull
    public ShootingStarsDecorationOverlay buildDefaultInstance() {
        // Returns a new overlay on each call. Its stars are only rolled later, in onResize, so
        // nothing here depends on the screen size.
        return new ShootingStarsDecorationOverlay();
    }

    @Override
    protected void deserialize(@NotNull ShootingStarsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
        // The overlay has no settings to read.
    }

    @Override
    protected void serialize(@NotNull ShootingStarsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
        // The overlay has no settings to write.
    }

    @Override
    @NotNull
    public Component getDisplayName() {
        return Component.translatable("fancymenu.decoration_overlays.shooting_stars");
    }

    @Override
    @Nullable
    public Component getDescription() {
        return Component.translatable("fancymenu.decoration_overlays.shooting_stars.desc");
    }

}
