package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Picks how a blank line between two paragraphs turns into vertical space.
 */
public enum MarkdownBlankLineMode {
    /** Keeps the empty line.  Markdown rule:
     * a blank line splits paragraphs and is rendered in between. */
    EMPTY_LINE,
    /** Paragraph breaks with larger line spacing instead of an empty line. */
    PARAGRAPH_GAP
}
