package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.sunbeams;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SunbeamsDecorationOverlayBuilder extends AbstractDecorationOverlayBuilder<SunbeamsDecorationOverlay> {

    public SunbeamsDecorationOverlayBuilder() {
        // The identifier of this overlay type.
        super("sunbeams");
    }

    @NotNull
    @Override
    public SunbeamsDecorationOverlay buildDefaultInstance() {
        return new SunbeamsDecorationOverlay();
    }

    /**
     * Left empty: every setting of this overlay is a Property declared on the overlay itself, with
     * nothing stored outside those properties.
     */
    @Override
    protected void deserialize(@NotNull SunbeamsDecorationOverlay instanceToWrite, @NotNull PropertyContainer deserializeFrom) {
    }

    /**
     * Empty for the same reason as deserialize.
     */
    @Override
    protected void serialize(@NotNull SunbeamsDecorationOverlay instanceToSerialize, @NotNull PropertyContainer serializeTo) {
    }

    @NotNull
    @Override
    public class_2561 getDisplayName() {
        return class_2561.method_43471("fancymenu.decoration_overlays.sunbeams");
    }

    @Nullable
    @Override
    public class_2561 getDescription() {
        return class_2561.method_43471("fancymenu.decoration_overlays.sunbeams.desc");
    }

}
