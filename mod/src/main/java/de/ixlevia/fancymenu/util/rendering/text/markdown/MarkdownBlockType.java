/*
 * Classifies a rendered line by checking its first fragment in a fixed order, with images and
 * plain text checked last. The order decides overlaps: a first fragment that is both quoted and a
 * list item counts as QUOTE.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of block a line belongs to, which decides the spacing around it.
 */
enum MarkdownBlockType {

    /** A line without visible content. */
    BLANK,
    PARAGRAPH,
    HEADLINE,
    LIST,
    QUOTE,
    CALLOUT,
    CODE_BLOCK,
    TABLE,
    IMAGE,
    SEPARATOR;

    /**
     * Reads the block type from the line's first fragment.
     */
    @NotNull
    static MarkdownBlockType of(@NotNull MarkdownTextLine line) {
        if (line.fragments.isEmpty()) return BLANK;
        MarkdownTextFragment first = line.fragments.get(0);
        if (first.isTable()) return TABLE;
        if (first.separationLine) return SEPARATOR;
        // Single-line contexts are inline code, which does not make a code block, so those lines
        // fall through to the later checks.
        if ((first.codeBlockContext != null) && !first.codeBlockContext.singleLine) return CODE_BLOCK;
        if ((first.quoteContext != null) && (first.quoteContext.calloutType != null)) return CALLOUT;
        if (first.quoteContext != null) return QUOTE;
        if (first.bulletListLevel > 0) return LIST;
        if (first.headlineType != MarkdownTextFragment.HeadlineType.NONE) return HEADLINE;
        if (line.containsImages) return IMAGE;
        // A line whose fragments are all whitespace stays BLANK.
        for (MarkdownTextFragment fragment : line.fragments) {
            if (!fragment.text.isBlank()) return PARAGRAPH;
        }
        return BLANK;
    }

}
