package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Picks whether a horizontal separator is a plain line or an ornament.
 */
public enum MarkdownSeparatorStyle {
    /** A plain line. */
    LINE,
    /** An ornament divider. */
    ORNAMENT
}
