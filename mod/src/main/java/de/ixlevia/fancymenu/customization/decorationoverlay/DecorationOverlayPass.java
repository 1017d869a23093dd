/*
 * Names the two passes of a frame; the overlay base class runs each one at most once a frame.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay;

/**
 * The two points of a screen frame where decoration overlays are drawn: behind the screen's
 * content (after its background) and in front of it.
 */
public enum DecorationOverlayPass {

    BACKGROUND,
    FOREGROUND

}
