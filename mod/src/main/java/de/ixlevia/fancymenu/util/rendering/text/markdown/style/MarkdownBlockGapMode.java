package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Picks how a block gap combines with the normal line spacing.
 */
public enum MarkdownBlockGapMode {
    /** The gap is added on top of the line spacing (airy). */
    ADD,
    /** The gap only takes the place of the line spacing; the larger one wins (tight). */
    LARGEST
}
