package de.ixlevia.fancymenu.util.rendering.overlay;

/**
 * The screen area of something the overlays collide with (an element or a widget), in GUI pixels.
 */
public record CollisionAreaBounds(int x, int y, int width, int height) {
}
