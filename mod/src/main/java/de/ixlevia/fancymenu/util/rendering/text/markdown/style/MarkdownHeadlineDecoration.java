package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

/**
 * Picks the extra line drawn with a headline; NONE draws nothing.
 */
public enum MarkdownHeadlineDecoration {
    /** No decoration. */
    NONE,
    /** A line under the headline. */
    UNDERLINE,
    /** A short rule in front of the headline. */
    RULE,
    /** A leader line in front of the headline. */
    LEADER
}
