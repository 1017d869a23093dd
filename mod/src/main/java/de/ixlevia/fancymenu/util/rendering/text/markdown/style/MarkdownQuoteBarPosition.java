package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Picks where the quote bar sits within the reserved quote space.
 */
public enum MarkdownQuoteBarPosition {
    /** The bar sits a little bit inside the reserved quote space. */
    INSIDE,
    /** The bar sits right on the quote border. */
    BORDER
}
