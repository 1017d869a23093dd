package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Picks when the removed marker is shown; AUTOMATIC depends on strikethrough.
 */
public enum MarkdownRemovedMarkerMode {
    /** Shown on strikethrough texts, hidden otherwise. */
    AUTOMATIC,
    /** Never shown. */
    NEVER,
    /** Always shown. */
    ALWAYS
}
