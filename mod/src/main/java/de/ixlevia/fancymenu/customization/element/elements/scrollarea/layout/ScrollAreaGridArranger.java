/*
 * Computes the number of lines and one cell size first, then walks the children in rows of that
 * many. Each row is as long on the main axis as its longest child.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout;

import org.jetbrains.annotations.NotNull;

/**
 * Places the children in cells: a number of equal lines across the padded viewport (with auto
 * fit, as many as fit cells of the minimum size), filled one after the other. Each row along the
 * main axis is as long as its longest child. Children are aligned (or stretched, with FILL)
 * inside their cell.
 */
public class ScrollAreaGridArranger implements ScrollAreaArranger {

    @Override
    public void arrange(@NotNull ScrollAreaArrangement state) {
        int available = state.availableCross();
        // With auto fit, each cell needs its minimum size plus one spacing, and one spacing is
        // added back for the last cell. For example, available 200, spacing 10 and minimum 40 give
        // 210 / 50 = 4 lines. The result is never below 1.
        int lines = state.gridAutoFit ? Math.max(1, (available + state.spacing) / (state.gridMinCellSize + state.spacing)) : Math.max(1, state.gridLines);
        // The space left after the gaps is shared equally, rounded down: (200 - 30) / 4 = 42, and
        // the leftover pixels stay at the far end.
        int cell = Math.max(0, (available - ((lines - 1) * state.spacing)) / lines);
        int main = state.padding;
        for (int rowStart = 0; rowStart < state.count; rowStart += lines) {
            int rowEnd = Math.min(state.count, rowStart + lines);
            int rowSize = 0;
            for (int i = rowStart; i < rowEnd; i++) {
                rowSize = Math.max(rowSize, state.naturalMain(i));
            }
            for (int i = rowStart; i < rowEnd; i++) {
                int crossSize = (state.alignment == ScrollAreaAlignment.FILL) ? cell : state.naturalCross(i);
                // The cell's start plus the offset inside the cell; with FILL the offset is 0
                // because the child fills the cell.
                int cross = state.padding + ((i - rowStart) * (cell + state.spacing)) + state.align(cell, crossSize);
                state.place(i, main, cross, state.naturalMain(i), crossSize);
            }
            main += rowSize + state.spacing;
        }
        if (state.count > 0) main -= state.spacing;
        state.setContentSize(main + state.padding, available + (2 * state.padding));
    }

}
