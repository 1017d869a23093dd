package de.ixlevia.fancymenu.util.rendering.text.smooth;

/** The size of rendered text in GUI units: its widest line and the height of all its lines. */
public record TextDimensions(float width, float height) {
}
