/*
 * Computes the vertical gaps the markdown renderer puts above the first line, below the last line
 * and between neighbouring lines, always scaled through renderer.scaling. between first asks
 * isSameBlock whether the two lines continue one block; if so, only the line, list item or callout
 * header spacing applies. Otherwise the lower line's space above competes with the upper line's
 * space below. The larger one combines with the line spacing by the gap mode, and both lines'
 * paddings are added. Only the renderer's style and scaling are read, and nothing is stored.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownBlankLineMode;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownBlockGapMode;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;

import org.jetbrains.annotations.NotNull;

/**
 * The vertical space between lines. Lines of one block are apart by the line spacing (list items
 * by the item spacing). Between blocks, the larger of the space below the upper block and the
 * space above the lower one is added to the line spacing or replaces it, as the block gap mode
 * says. The inner paddings of code blocks, quotes and callouts and the line padding of headlines
 * always add up.
 */
final class MarkdownBlockSpacing {

    private MarkdownBlockSpacing() {
    }

    /**
     * With the paragraph gap mode every blank line collapses; with collapsing blank lines, every
     * blank line after the first one of a row.
     */
    static boolean isCollapsedBlankLine(@NotNull MarkdownRenderer renderer, int blankLineRow) {
        MarkdownStyle style = renderer.style;
        // blankLineRow counts blank lines in a row; with collapsing on, row 1 stays and rows 2 and
        // up collapse, whatever the row in paragraph gap mode.
        return (style.blankLineMode.get() == MarkdownBlankLineMode.PARAGRAPH_GAP) || (style.collapseBlankLines.get() && (blankLineRow > 1));
    }

    /**
     * At the text's edges only the inner padding counts; block spaces above and below are left
     * out.
     */
    static float aboveFirst(@NotNull MarkdownRenderer renderer, @NotNull MarkdownTextLine line) {
        return paddingAbove(renderer, line);
    }

    static float belowLast(@NotNull MarkdownRenderer renderer, @NotNull MarkdownTextLine line) {
        return paddingBelow(renderer, line);
    }

    static float between(@NotNull MarkdownRenderer renderer, @NotNull MarkdownTextLine previous, @NotNull MarkdownTextLine line, boolean collapsedBlankLineBetween) {
        MarkdownStyle style = renderer.style;
        MarkdownScaling scaling = renderer.scaling;
        // A collapsed blank line between two lines always makes them separate blocks, even two
        // paragraphs.
        if (!collapsedBlankLineBetween && isSameBlock(previous, line)) {
            MarkdownTextFragment first = line.fragments.get(0);
            // Only a line that starts a new bullet item on a fresh render line gets the item
            // spacing; wrapped continuation lines of an item fall through to the line spacing.
            if ((line.blockType == MarkdownBlockType.LIST) && first.bulletListItemStart && first.startOfRenderLine) {
                return scaling.sized(style.listItemSpacing.get());
            }
            // The line right after a callout's marker line is set apart by the header gap.
            if ((line.blockType == MarkdownBlockType.CALLOUT) && previous.fragments.get(0).calloutMarker) {
                return scaling.sized(style.calloutHeaderGap.get());
            }
            return scaling.lineSpacing();
        }
        float above = spaceAbove(renderer, line);
        float below = spaceBelow(renderer, previous);
        // In paragraph gap mode, a collapsed blank line counts at least as a paragraph break: each
        // side is raised to the paragraph spaces.
        if (collapsedBlankLineBetween && (style.blankLineMode.get() == MarkdownBlankLineMode.PARAGRAPH_GAP)) {
            above = Math.max(above, scaling.sized(style.paragraphSpaceAbove.get()));
            below = Math.max(below, scaling.sized(style.paragraphSpaceBelow.get()));
        }
        float gap = Math.max(above, below);
        float lineSpacing = scaling.lineSpacing();
        // Example: line spacing 2, above 6 and below 4 give gap 6; ADD yields 8, the other mode
        // max(2, 6) = 6. Paddings are added afterwards in both modes.
        float space = (style.blockGapMode.get() == MarkdownBlockGapMode.ADD) ? (lineSpacing + gap) : Math.max(lineSpacing, gap);
        return space + paddingBelow(renderer, previous) + paddingAbove(renderer, line);
    }

    private static boolean isSameBlock(@NotNull MarkdownTextLine previous, @NotNull MarkdownTextLine line) {
        // Lines of different types, or lines without fragments, never share a block. Quotes,
        // callouts and code blocks compare context instances, so two adjacent quotes with separate
        // contexts form two blocks.
        if ((previous.blockType != line.blockType) || previous.fragments.isEmpty() || line.fragments.isEmpty()) return false;
        MarkdownTextFragment upper = previous.fragments.get(0);
        MarkdownTextFragment lower = line.fragments.get(0);
        return switch (line.blockType) {
            case BLANK, PARAGRAPH, LIST -> true;
            case QUOTE, CALLOUT -> upper.quoteContext == lower.quoteContext;
            case CODE_BLOCK -> upper.codeBlockContext == lower.codeBlockContext;
            // A wrapped headline continues its block.
            case HEADLINE -> !previous.fragments.get(previous.fragments.size() - 1).naturalLineBreakAfter;
            // TABLE, IMAGE and SEPARATOR lines never continue a block, so each line gets the full
            // block gap.
            default -> false;
        };
    }

    /**
     * The switch lists every block type without a default, so a new block type fails to compile
     * here until it gets a space. Headline space is read for the level of the first fragment.
     */
    private static float spaceAbove(@NotNull MarkdownRenderer renderer, @NotNull MarkdownTextLine line) {
        MarkdownStyle style = renderer.style;
        float space = switch (line.blockType) {
            case PARAGRAPH -> style.paragraphSpaceAbove.get();
            case HEADLINE -> style.headline(line.fragments.get(0).headlineType.level).spaceAbove.get();
            case LIST -> style.listSpaceAbove.get();
            case QUOTE, CALLOUT -> style.quoteSpaceAbove.get();
            case CODE_BLOCK -> style.codeBlockSpaceAbove.get();
            case TABLE -> style.tableSpaceAbove.get();
            case IMAGE -> style.imageSpaceAbove.get();
            case SEPARATOR -> style.separatorSpaceAbove.get();
            case BLANK -> 0.0F;
        };
        return renderer.scaling.sized(space);
    }

    /**
     * Mirrors spaceAbove, with BLANK adding no block space.
     */
    private static float spaceBelow(@NotNull MarkdownRenderer renderer, @NotNull MarkdownTextLine line) {
        MarkdownStyle style = renderer.style;
        float space = switch (line.blockType) {
            case PARAGRAPH -> style.paragraphSpaceBelow.get();
            case HEADLINE -> style.headline(line.fragments.get(0).headlineType.level).spaceBelow.get();
            case LIST -> style.listSpaceBelow.get();
            case QUOTE, CALLOUT -> style.quoteSpaceBelow.get();
            case CODE_BLOCK -> style.codeBlockSpaceBelow.get();
            case TABLE -> style.tableSpaceBelow.get();
            case IMAGE -> style.imageSpaceBelow.get();
            case SEPARATOR -> style.separatorSpaceBelow.get();
            case BLANK -> 0.0F;
        };
        return renderer.scaling.sized(space);
    }

    /**
     * Inner space at the top of a block: the vertical padding of code blocks and quotes.
     */
    static float paddingAbove(@NotNull MarkdownRenderer renderer, @NotNull MarkdownTextLine line) {
        MarkdownStyle style = renderer.style;
        return switch (line.blockType) {
            // Code blocks use the same vertical padding at top and bottom.
            case CODE_BLOCK -> renderer.scaling.sized(style.codeBlockPaddingVertical.get());
            case QUOTE, CALLOUT -> renderer.scaling.sized(style.quotePaddingTop.get());
            default -> 0.0F;
        };
    }

    /**
     * Inner space at the bottom of a block: the vertical padding of code blocks and quotes and the
     * line padding of headlines.
     */
    static float paddingBelow(@NotNull MarkdownRenderer renderer, @NotNull MarkdownTextLine line) {
        MarkdownStyle style = renderer.style;
        return switch (line.blockType) {
            case CODE_BLOCK -> renderer.scaling.sized(style.codeBlockPaddingVertical.get());
            case QUOTE, CALLOUT -> renderer.scaling.sized(style.quotePaddingBottom.get());
            // Headlines pad only below, so their line padding sits between the text and whatever
            // follows.
            case HEADLINE -> renderer.scaling.sized(style.headline(line.fragments.get(0).headlineType.level).linePadding.get());
            default -> 0.0F;
        };
    }

}
