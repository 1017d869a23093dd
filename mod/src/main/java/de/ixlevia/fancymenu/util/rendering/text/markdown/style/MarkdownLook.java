package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Each option keeps one value per constant, and any constant other than PIXEL or NEUTRAL resolves
 * to the CLASSIC value.
 */
public enum MarkdownLook {
    /** The default look. */
    CLASSIC,
    /** Crisp pixel-art look. */
    PIXEL,
    /** Close to raw Markdown: plain text markers, no frames or decorations. */
    NEUTRAL
}
