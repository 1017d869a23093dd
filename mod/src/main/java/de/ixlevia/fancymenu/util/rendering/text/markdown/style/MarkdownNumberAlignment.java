package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Picks which edge of an ordered list number sits on the marker position.
 */
public enum MarkdownNumberAlignment {
    /** Numbers start at the marker position, longer numbers spill to the right. */
    LEFT,
    /** Numbers end at the marker position, so the numbers of a list line up on the right. */
    RIGHT
}
