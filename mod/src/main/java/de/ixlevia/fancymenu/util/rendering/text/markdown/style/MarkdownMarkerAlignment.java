package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Picks the vertical reference that list markers and bullets are centered on.
 */
public enum MarkdownMarkerAlignment {
    /** Markers and bullets are centered on the text line. */
    LINE_CENTER,
    /** Markers and bullets are centered on the x-height of the text. */
    X_HEIGHT
}
