package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Picks the icon drawn inside a callout; NONE keeps only the frame.
 */
public enum MarkdownCalloutIcons {
    /** No icon, just the colored frame. */
    NONE,
    /** Pixel icon. */
    PIXEL,
    /** Smooth icon. */
    SMOOTH
}
