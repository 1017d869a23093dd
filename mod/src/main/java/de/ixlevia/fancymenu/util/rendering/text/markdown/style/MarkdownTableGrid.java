package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * FRAME drops the inner separating lines and keeps only the outer border.
 */
public enum MarkdownTableGrid {
    /** Frame around the table plus every separating line. */
    FULL,
    /** Only the frame around the table. */
    FRAME
}
