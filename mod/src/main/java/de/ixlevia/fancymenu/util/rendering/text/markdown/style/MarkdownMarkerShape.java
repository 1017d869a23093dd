package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * List marker shapes; NONE leaves the list level blank. If an EnumOption holds this type, its
 * getValues lists these in declaration order, so reordering changes that order.
 */
public enum MarkdownMarkerShape {
    /** No marker, the list level is kept blank. */
    NONE,
    /** Filled square. */
    SQUARE,
    /** Editor-cursor style bar. */
    CURSOR,
    /** The small variant of the editor-cursor bar. */
    CURSOR_SMALL,
    /** Small filled dot. */
    DOT,
    /** Small plus cross. */
    PLUS,
    /** Small minus mark. */
    MINUS,
    /** Small wave mark. */
    WAVE,
    /** Small star. */
    STAR,
    /** Diamond. */
    DIAMOND,
    /** Filled disc. */
    DISC,
    /** Ring. */
    RING,
    /** Tiny plus icon. */
    ICON_ADD,
    /** Tiny minus icon. */
    ICON_REMOVE,
    /** Tiny pencil icon. */
    ICON_EDIT,
    /** Tiny star icon. */
    ICON_STAR
}
