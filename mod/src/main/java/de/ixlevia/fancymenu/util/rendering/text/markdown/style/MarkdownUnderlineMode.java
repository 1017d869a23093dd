package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Picks when link text is underlined; ON_HOVER depends on the hover state.
 */
public enum MarkdownUnderlineMode {
    /** Never underlined. */
    NEVER,
    /** Only underlined while hovered. */
    ON_HOVER,
    /** Always underlined. */
    ALWAYS
}
