package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Only TEXT keeps the image inline; the others give it its own line.
 */
public enum MarkdownImageAlignment {
    /** The image sits in the text flow. */
    TEXT,
    /** The image sits on its own line, pushed to the left. */
    LEFT,
    /** The image sits on its own line, centered. */
    CENTER,
    /** The image sits on its own line, pushed to the right. */
    RIGHT
}
