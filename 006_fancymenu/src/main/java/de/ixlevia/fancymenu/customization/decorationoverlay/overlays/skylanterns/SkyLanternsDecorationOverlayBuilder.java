/*
 * Supplies the sky lanterns overlay under the identifier "sky_lanterns" and builds each default
 * instance with the no-argument constructor. Serialize and deserialize leave both the overlay and
 * the property container untouched, so nothing about this overlay is stored in a layout. The
 * display name and description are looked up from localization keys under
 * fancymenu.decoration_overlays.sky_lanterns.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.skylanterns;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SkyLanternsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<SkyLanternsDecorationOverlay> {

    public SkyLanternsDecorationOverlayBuilder() {
        super("sky_lanterns");
    }

    @Override
    @NotNull
    public SkyLanternsDecorationOverlay buildDefaultInstance() {
        return new SkyLanternsDecorationOverlay();
    }

    @Override
    protected void deserialize(@NotNull SkyLanternsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    @Override
    protected void serialize(@NotNull SkyLanternsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @Override
    @NotNull
    public class_2561 getDisplayName() {
        return class_2561.method_43471("fancymenu.decoration_overlays.sky_lanterns");
    }

    @Override
    @Nullable
    public class_2561 getDescription() {
        return class_2561.method_43471("fancymenu.decoration_overlays.sky_lanterns.desc");
    }
}
