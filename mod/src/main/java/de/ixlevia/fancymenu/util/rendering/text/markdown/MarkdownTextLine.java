/*
 * Groups the fragments, or fragment pieces, that share one rendered line. prepareLine runs once
 * the line is filled: it links the fragments back to the line, derives the block type and
 * alignment, prepares the list number and measures the line. onRender sets every fragment's
 * position each call, and when drawing it paints in a fixed order: block background, code block,
 * list marker, inline code runs, then the fragments on top.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownImageAlignment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One rendered line: the fragments (or fragment pieces) laid out side by side, with the line's
 * block type, alignment and size.
 */
final class MarkdownTextLine {

    final MarkdownRenderer parent;
    final List<MarkdownTextFragment> fragments = new ArrayList<>();
    /**
     * The position in the renderer's lines list; getNeighbour relies on it matching that list.
     */
    int index;
    @NotNull
    MarkdownRenderer.MarkdownLineAlignment alignment = MarkdownRenderer.MarkdownLineAlignment.LEFT;
    @NotNull
    MarkdownBlockType blockType = MarkdownBlockType.BLANK;
    boolean containsImages;
    /** Collapsed blank lines take no height and are not drawn. */
    boolean collapsed;
    /**
     * The sum of fragment render widths, and the tallest fragment's render height.
     */
    float lineWidth;
    float lineHeight;
    /** The x offset from the renderer's x, as the layout computed it. */
    float layoutOffsetX;
    /**
     * The offsets onRender adds to the renderer's x and y.
     */
    float offsetX;
    float offsetY;
    @Nullable
    Component listNumber;
    float listNumberWidth;

    MarkdownTextLine(@NotNull MarkdownRenderer parent) {
        this.parent = parent;
    }

    /**
     * Called once the line holds all its fragments.
     */
    void prepareLine() {
        this.containsImages = false;
        for (MarkdownTextFragment fragment : this.fragments) {
            // Back-reference, so each fragment can find its line.
            fragment.parentLine = this;
            if (fragment.imageSupplier != null) this.containsImages = true;
        }
        // The block type is derived only after the loop has refreshed containsImages.
        this.blockType = MarkdownBlockType.of(this);
        MarkdownTextFragment first = this.fragments.isEmpty() ? null : this.fragments.get(0);
        // The first fragment decides the alignment; an empty line is left-aligned.
        this.alignment = (first != null) ? first.alignment : MarkdownRenderer.MarkdownLineAlignment.LEFT;
        MarkdownImageAlignment imageAlignment = this.parent.style.imageAlignment.get();
        // Image lines follow the style's image alignment unless it is TEXT, which keeps the text
        // alignment. CENTER maps to CENTERED.
        if ((this.blockType == MarkdownBlockType.IMAGE) && (imageAlignment != MarkdownImageAlignment.TEXT)) {
            this.alignment = (imageAlignment == MarkdownImageAlignment.CENTER) ? MarkdownRenderer.MarkdownLineAlignment.CENTERED
                    : ((imageAlignment == MarkdownImageAlignment.RIGHT) ? MarkdownRenderer.MarkdownLineAlignment.RIGHT : MarkdownRenderer.MarkdownLineAlignment.LEFT);
        }
        MarkdownListMarkerPainter.prepareNumber(this);
        this.updateSize();
    }

    /**
     * Measures the line again; image captions follow the current width first.
     */
    void updateSize() {
        this.lineWidth = 0.0F;
        this.lineHeight = 0.0F;
        for (MarkdownTextFragment fragment : this.fragments) {
            if (fragment.imageSupplier != null) MarkdownImagePainter.updateCaption(fragment);
            this.lineWidth += fragment.getRenderWidth();
            this.lineHeight = Math.max(this.lineHeight, fragment.getRenderHeight());
        }
        // An empty line still takes one body-text line of height. For example, a font line of 9 at
        // body scale 1.5 gives 13.5.
        if (this.fragments.isEmpty()) this.lineHeight = this.parent.textFont.lineHeight() * this.parent.scaling.bodyScale();
    }

    /**
     * Code blocks stay where their block starts.
     */
    boolean isAlignmentAllowed(@NotNull MarkdownRenderer.MarkdownLineAlignment alignment) {
        // Code block lines allow only LEFT; every other block type accepts any alignment.
        return (this.blockType != MarkdownBlockType.CODE_BLOCK) || (alignment == MarkdownRenderer.MarkdownLineAlignment.LEFT);
    }

    /**
     * Places the fragments at the renderer's current position and, if render is set, draws the
     * line with its block decorations.
     */
    void onRender(@Nullable GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, boolean render) {
        MarkdownRenderer renderer = this.parent;
        float fragmentX = renderer.x + this.offsetX;
        float lineY = renderer.y + this.offsetY;
        for (MarkdownTextFragment fragment : this.fragments) {
            // Each fragment starts where the previous one ended after snapping, so rounding never
            // leaves gaps between them.
            fragment.x = renderer.scaling.snapX(fragmentX);
            fragment.y = lineY;
            fragmentX = fragment.x + fragment.getRenderWidth();
        }
        // Positions are set even when nothing is drawn, so hit tests stay current for collapsed
        // lines and passes with render off.
        if (!render || (graphics == null) || this.collapsed || this.fragments.isEmpty()) return;
        MarkdownPaint.renderBlock(graphics, this);
        MarkdownCodePainter.renderBlock(graphics, this);
        MarkdownTextFragment first = this.fragments.get(0);
        // The list marker draws only on the line where the item begins, not on its wrapped lines.
        if ((first.bulletListLevel > 0) && first.bulletListItemStart && first.startOfRenderLine) {
            MarkdownListMarkerPainter.render(graphics, this);
        }
        MarkdownCodePainter.renderInlineRuns(graphics, this.fragments);
        for (MarkdownTextFragment fragment : this.fragments) {
            // Fragments draw last, so text sits on top of all block decorations.
            fragment.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * @return the neighbouring line, or null at the ends.
     */
    @Nullable
    MarkdownTextLine getNeighbour(int offset) {
        // The offset is relative to this line. For example, index 0 with offset -1 gives null.
        int i = this.index + offset;
        return ((i >= 0) && (i < this.parent.lines.size())) ? this.parent.lines.get(i) : null;
    }

}
