/*
 * Supplies the shooting stars overlay under the identifier "shooting_stars" and builds each
 * default instance with the no-argument constructor. Serialize and deserialize write and read
 * nothing, so a saved layout stores no settings for this overlay, and a loaded one keeps whatever
 * its constructor set up. Its name and description come from two localization keys.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.shootingstars;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShootingStarsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<ShootingStarsDecorationOverlay> {

    public ShootingStarsDecorationOverlayBuilder() {
        super("shooting_stars");
    }

    @Override
    @NotNull
    public ShootingStarsDecorationOverlay buildDefaultInstance() {
        // A new overlay is returned on each call, so instances never share their star arrays,
        // canvas or meteor shower.
        return new ShootingStarsDecorationOverlay();
    }

    @Override
    protected void deserialize(@NotNull ShootingStarsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull ShootingStarsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    @NotNull
    public class_2561 getDisplayName() {
        return class_2561.method_43471("fancymenu.decoration_overlays.shooting_stars");
    }

    @Override
    @Nullable
    public class_2561 getDescription() {
        return class_2561.method_43471("fancymenu.decoration_overlays.shooting_stars.desc");
    }
}
