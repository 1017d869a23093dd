/*
 * Names the three depths an overlay draws at; _renderPass calls the render method that matches
 * each part.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay;

/**
 * The parts an overlay draws: far behind everything, at the height of the screen's elements, and in front.
 * {@link DecorationOverlayLayers} decides which pass draws which part.
 */
public enum DecorationOverlayPart {

    BACK,
    ELEMENT,
    FRONT

}
