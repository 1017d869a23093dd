/*
 * Works in one pass: it fills a line while the children fit on the cross axis, places that line,
 * then moves along the main axis by the line's length.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout;

import org.jetbrains.annotations.NotNull;

/**
 * Places the children side by side across the padded viewport and wraps into a new line along
 * the main axis when the next child doesn't fit. A child wider than the line gets a line of its
 * own. Each line is aligned as a whole; a line is as long as its longest child.
 */
public class ScrollAreaFlowArranger implements ScrollAreaArranger {

    @Override
    public void arrange(@NotNull ScrollAreaArrangement state) {
        int available = state.availableCross();
        int main = state.padding;
        int lineStart = 0;
        while (lineStart < state.count) {
            int lineEnd = lineStart;
            int lineCross = 0;
            int lineMain = 0;
            while (lineEnd < state.count) {
                int needed = ((lineEnd > lineStart) ? state.spacing : 0) + state.naturalCross(lineEnd);
                // The first child of a line is always taken, even when too wide, so the loop
                // always advances. For example, with available 100, spacing 5 and widths 40, 40,
                // 30, the totals run 40, then 85, then 120, which breaks, so 30 starts the next
                // line.
                if ((lineEnd > lineStart) && (lineCross + needed > available)) break;
                lineCross += needed;
                lineMain = Math.max(lineMain, state.naturalMain(lineEnd));
                lineEnd++;
            }
            // The line is aligned as one block over its total cross size; FILL falls to the
            // default case in align and acts as START.
            int cross = state.padding + state.align(available, lineCross);
            for (int i = lineStart; i < lineEnd; i++) {
                state.place(i, main, cross, state.naturalMain(i), state.naturalCross(i));
                cross += state.naturalCross(i) + state.spacing;
            }
            main += lineMain + state.spacing;
            lineStart = lineEnd;
        }
        // Removes the spacing added after the last line; with no children, the content is just the
        // two paddings.
        if (state.count > 0) main -= state.spacing;
        // The cross size is always the full padded viewport, never the widest line.
        state.setContentSize(main + state.padding, available + (2 * state.padding));
    }

}
