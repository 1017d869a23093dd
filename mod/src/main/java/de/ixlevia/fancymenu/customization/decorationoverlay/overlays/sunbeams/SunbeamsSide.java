/*
 * Lists the four screen sides the sun can sit beyond, each with a unit vector pointing from the
 * screen center outward through that side; SunbeamsRig.placeSun rotates this vector to position
 * the sun.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.sunbeams;

import org.jetbrains.annotations.NotNull;

public enum SunbeamsSide {
    TOP("top", 0.0F, -1.0F),
    RIGHT("right", 1.0F, 0.0F),
    BOTTOM("bottom", 0.0F, 1.0F),
    LEFT("left", -1.0F, 0.0F);

    @NotNull private final String name;
    /**
     * Screen y grows downward here, so TOP points along negative y.
     */
    final float outwardX;
    final float outwardY;

    SunbeamsSide(@NotNull final String name, final float outwardX, final float outwardY) {
        this.name = name;
        this.outwardX = outwardX;
        this.outwardY = outwardY;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    @NotNull
    public String getLocalizationKey() {
        // For example, LEFT yields the key ending in "sun_side.left".
        return "fancymenu.decoration_overlays.sunbeams.sun_side." + this.name;
    }

}
