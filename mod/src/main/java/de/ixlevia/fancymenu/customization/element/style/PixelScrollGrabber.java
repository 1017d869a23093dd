/*
 * Resolves the four pixel-art grabber textures once, when the class loads, and picks one by bar
 * axis and hover state for ScrollBarGrabberStyle.
 */
package de.ixlevia.fancymenu.customization.element.style;

import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.NotNull;

/**
 * The pixel-art textures of scroll bar grabbers.
 */
public class PixelScrollGrabber {

    private static final Identifier VERTICAL = texture("vertical");
    private static final Identifier VERTICAL_HOVER = texture("vertical_hover");
    private static final Identifier HORIZONTAL = texture("horizontal");
    private static final Identifier HORIZONTAL_HOVER = texture("horizontal_hover");

    /** The grabber texture of a vertical or horizontal bar, normal or hovered. */
    @NotNull
    public static Identifier getTexture(boolean vertical, boolean hovered) {
        if (vertical) return hovered ? VERTICAL_HOVER : VERTICAL;
        return hovered ? HORIZONTAL_HOVER : HORIZONTAL;
    }

    @NotNull
    private static Identifier texture(@NotNull String name) {
        // Every name maps into the fancymenu namespace; for example "vertical_hover" gives
        // textures/scroll/pixel_grabber_vertical_hover.png.
        return Identifier.fromNamespaceAndPath("fancymenu", "textures/scroll/pixel_grabber_" + name + ".png");
    }

}
