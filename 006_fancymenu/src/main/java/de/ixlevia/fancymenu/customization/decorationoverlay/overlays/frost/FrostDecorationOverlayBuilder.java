/*
 * Describes the frost overlay type to the builder base class under the identifier "frost". It
 * creates new FrostDecorationOverlay instances and supplies a display name and a description built
 * by method_43471 from keys under fancymenu.decoration_overlays.frost. Serialize and deserialize
 * have empty bodies, so no overlay-specific values are written or read here.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.frost;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FrostDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<FrostDecorationOverlay> {

    public FrostDecorationOverlayBuilder() {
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
    public class_2561 getDisplayName() {
        return class_2561.method_43471("fancymenu.decoration_overlays.frost");
    }

    @Override
    @Nullable
    public class_2561 getDescription() {
        // The description key is the display-name key with ".desc" appended.
        return class_2561.method_43471("fancymenu.decoration_overlays.frost.desc");
    }

}
