/*
 * Paints the rounded backgrounds behind code. Inline spans are boxed around their fragments' text,
 * and code blocks are painted line by line so each slice joins the one above. The singleLine flag
 * of a code context tells the two apart. A span or block is recognised by the identity of its
 * context object. Sizes go through renderer.scaling, colors through renderer.getRenderColor and
 * shapes through MarkdownPaint.box.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.NotNull;

/**
 * Backgrounds of inline code and code blocks.
 */
final class MarkdownCodePainter {

    private MarkdownCodePainter() {
    }

    /**
     * Draws the background behind a run of inline code fragments on one line, from start to end.
     * The paddings only apply where the code span really starts and ends.
     */
    static void renderInline(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownTextFragment start, @NotNull MarkdownTextFragment end) {
        MarkdownRenderer renderer = start.parent;
        MarkdownStyle style = renderer.style;
        MarkdownScaling scaling = renderer.scaling;
        // The left padding applies only when start is the context's first fragment, so a span
        // continued from an earlier line begins flush with its text. The right edge takes no
        // padding.
        float left = start.getTextX() - ((start.codeBlockContext.start == start) ? scaling.sized(style.inlineCodePaddingLeft.get()) : 0.0F);
        float right = end.x + end.getRenderWidth();
        // Top and bottom come from start alone, so the box height follows start's text even if
        // later fragments of the run differ.
        float top = start.getTextY() - scaling.sized(style.inlineCodePaddingTop.get());
        float bottom = start.getTextY() + start.getTextRenderHeight() + scaling.sized(style.inlineCodePaddingBottom.get());
        MarkdownPaint.box(graphics, renderer, left, top, right, bottom, MarkdownPaint.cornerRadius(renderer, style.codeCornerRadius.get()), renderer.getRenderColor(style.inlineCodeBackgroundColor));
    }

    /**
     * Draws the inline code backgrounds of a line, one per run of fragments sharing a code span.
     */
    static void renderInlineRuns(@NotNull GuiGraphicsExtractor graphics, @NotNull List<MarkdownTextFragment> fragments) {
        MarkdownTextFragment runStart = null;
        for (int i = 0; i < fragments.size(); i++) {
            MarkdownTextFragment fragment = fragments.get(i);
            // runStart changes only when a fragment with a different context appears. A run is
            // drawn when the next fragment's context differs or the list ends: fragments A, A, B
            // of two inline contexts draw A over 0..1 and B at 2.
            if ((fragment.codeBlockContext == null) || !fragment.codeBlockContext.singleLine) continue;
            if ((runStart == null) || (runStart.codeBlockContext != fragment.codeBlockContext)) runStart = fragment;
            if ((i == (fragments.size() - 1)) || (fragments.get(i + 1).codeBlockContext != fragment.codeBlockContext)) {
                renderInline(graphics, runStart, fragment);
            }
        }
    }

    /**
     * Draws the part of a code block's background behind one of its lines, with the frame lines and
     * the inner shadow at the top and bottom of the block.
     */
    static void renderBlock(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownTextLine line) {
        if (line.blockType != MarkdownBlockType.CODE_BLOCK) return;
        MarkdownRenderer renderer = line.parent;
        MarkdownStyle style = renderer.style;
        MarkdownScaling scaling = renderer.scaling;
        MarkdownTextFragment.CodeBlockContext context = line.fragments.get(0).codeBlockContext;
        MarkdownTextLine previous = line.getNeighbour(-1);
        MarkdownTextLine next = line.getNeighbour(1);
        // A line opens the block when the line above is missing, empty or in another context;
        // blockEnd checks the line below the same way.
        boolean blockStart = (previous == null) || previous.fragments.isEmpty() || (previous.fragments.get(0).codeBlockContext != context);
        boolean blockEnd = (next == null) || next.fragments.isEmpty() || (next.fragments.get(0).codeBlockContext != context);
        MarkdownTextFragment first = line.fragments.get(0);
        // A code block inside a quote is shifted right by the quote indent and side padding, so it
        // stays inside the quote.
        float indent = (first.quoteContext != null) ? scaling.sized(style.quoteIndent.get() + style.quotePaddingSide.get()) : 0.0F;
        float left = MarkdownPaint.blockLeft(renderer) + indent;
        float right = MarkdownPaint.blockRight(renderer);
        // Inner slices start at the previous line's bottom, so neighbouring slices touch without
        // gaps. The first line reaches up by the top padding, and the last reaches down by the
        // bottom padding.
        float top = blockStart ? (renderer.y + line.offsetY - MarkdownBlockSpacing.paddingAbove(renderer, line)) : MarkdownPaint.lineBottom(previous);
        float bottom = renderer.y + line.offsetY + line.lineHeight + (blockEnd ? MarkdownBlockSpacing.paddingBelow(renderer, line) : 0.0F);
        float radius = MarkdownPaint.cornerRadius(renderer, style.codeCornerRadius.get());
        // The radius is passed for the top corners only on the first slice and for the bottom
        // corners only on the last, so the stack reads as one rounded box.
        MarkdownPaint.box(graphics, renderer, left, top, right, bottom, blockStart ? radius : 0.0F, blockEnd ? radius : 0.0F, renderer.getRenderColor(style.codeBlockBackgroundColor));
        // unit is one scaled pixel. The frame line and the shadow line under it are each one unit
        // thick and inset by the radius, so they stay off the rounded corners.
        float unit = scaling.sized(1.0F);
        if (blockStart) {
            RenderingUtils.fillF(graphics, left + radius, top, right - radius, top + unit, renderer.getRenderColor(style.codeBlockFrameTopColor));
            RenderingUtils.fillF(graphics, left + radius, top + unit, right - radius, top + (2.0F * unit), renderer.getRenderColor(style.codeBlockInnerShadowColor));
        }
        if (blockEnd) {
            RenderingUtils.fillF(graphics, left + radius, bottom - unit, right - radius, bottom, renderer.getRenderColor(style.codeBlockFrameBottomColor));
        }
    }

}
