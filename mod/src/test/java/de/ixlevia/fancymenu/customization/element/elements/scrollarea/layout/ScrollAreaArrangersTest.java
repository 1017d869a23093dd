/*
 * Checks the three arrangers directly on a hand-filled ScrollAreaArrangement: natural sizes go in,
 * and each arranger writes positions, sizes and the content extent back into the same object. The
 * helper sets up a 100 x 50 vertical viewport with padding 4 and spacing 2, which leaves 92 across
 * for the children.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ScrollAreaArrangersTest {

    /** A vertical area of 100 x 50 with padding 4, spacing 2 and the given children (width, height). */
    private static ScrollAreaArrangement arrange(ScrollAreaLayoutMode mode, ScrollAreaAlignment alignment, int... sizes) {
        ScrollAreaArrangement state = new ScrollAreaArrangement();
        // prepare sizes the arrays for the child count, which must happen before the natural sizes
        // are written into them.
        state.prepare(sizes.length / 2);
        for (int i = 0; i < state.count; i++) {
            state.naturalWidth[i] = sizes[i * 2];
            state.naturalHeight[i] = sizes[i * 2 + 1];
        }
        state.viewportWidth = 100;
        state.viewportHeight = 50;
        state.padding = 4;
        state.spacing = 2;
        state.alignment = alignment;
        state.gridLines = 2;
        mode.getArranger().arrange(state);
        return state;
    }

    @Test
    void stackPlacesChildrenAfterEachOtherAndAlignsOrFillsAcross() {
        ScrollAreaArrangement state = arrange(ScrollAreaLayoutMode.STACK, ScrollAreaAlignment.END, 20, 10, 30, 15);
        // END pushes each child to the far side, giving 4 + 92 - 20 = 76 and 4 + 92 - 30 = 66, and
        // the second child starts at 4 + 10 + 2 = 16.
        assertArrayEquals(new int[] {4 + 72, 4 + 62}, state.x);
        assertArrayEquals(new int[] {4, 16}, state.y);
        assertEquals(4 + 10 + 2 + 15 + 4, state.contentHeight);
        state = arrange(ScrollAreaLayoutMode.STACK, ScrollAreaAlignment.FILL, 20, 10);
        assertEquals(4, state.x[0]);
        // FILL stretches the child across the whole 92.
        assertEquals(92, state.width[0]);
    }

    @Test
    void gridFillsLinesAndRowsTakeTheLongestChild() {
        ScrollAreaArrangement state = arrange(ScrollAreaLayoutMode.GRID, ScrollAreaAlignment.CENTER, 20, 10, 20, 30, 20, 10);
        // Two cells of (92 - 2) / 2 = 45 across; the first row is 30 high.
        assertArrayEquals(new int[] {4 + 12, 4 + 47 + 12, 4 + 12}, state.x);
        // The third child wraps to the second row at 4 + 30 + 2 = 36, because the first row is as
        // tall as its tallest child.
        assertArrayEquals(new int[] {4, 4, 36}, state.y);
        assertEquals(4 + 30 + 2 + 10 + 4, state.contentHeight);
        // The same state is arranged again in place, and with auto fit the cell count follows the
        // minimum cell size instead of the gridLines value of 2.
        state.gridAutoFit = true;
        state.gridMinCellSize = 20;
        state.alignment = ScrollAreaAlignment.FILL;
        ScrollAreaLayoutMode.GRID.getArranger().arrange(state);
        // (92 + 2) / 22 = 4 cells of (92 - 6) / 4 = 21 across: all three children fit one row.
        assertArrayEquals(new int[] {4, 27, 50}, state.x);
        assertEquals(21, state.width[2]);
    }

    @Test
    void flowWrapsWhenTheLineIsFullAndAlignsEachLine() {
        ScrollAreaArrangement state = arrange(ScrollAreaLayoutMode.FLOW, ScrollAreaAlignment.START, 40, 10, 40, 20, 40, 10, 200, 5);
        // The third child would end at 86 + 2 + 40 = 128, past 96, so it wraps to y 4 + 20 + 2 =
        // 26. The 200-wide child is wider than any line, so it gets a line of its own at 26 + 10 +
        // 2 = 38.
        assertArrayEquals(new int[] {4, 46, 4, 4}, state.x);
        assertArrayEquals(new int[] {4, 4, 26, 38}, state.y);
        assertEquals(38 + 5 + 4, state.contentHeight);
        state = arrange(ScrollAreaLayoutMode.FLOW, ScrollAreaAlignment.CENTER, 40, 10);
        // CENTER places a 40-wide line in the middle of 92, at an offset of (92 - 40) / 2 = 26.
        assertEquals(4 + 26, state.x[0]);
    }

    @Test
    void horizontalAreasArrangeAlongX() {
        ScrollAreaArrangement state = new ScrollAreaArrangement();
        state.prepare(2);
        state.naturalWidth = new int[] {20, 30};
        state.naturalHeight = new int[] {10, 10};
        state.viewportWidth = 100;
        state.viewportHeight = 50;
        state.horizontal = true;
        state.spacing = 5;
        // Padding is left unset, and the result shows it as 0. The second child starts at 20 + 5 =
        // 25, the content runs 55 along x, and it takes the full viewport height of 50 across.
        ScrollAreaLayoutMode.STACK.getArranger().arrange(state);
        assertArrayEquals(new int[] {0, 25}, state.x);
        assertEquals(55, state.contentWidth);
        assertEquals(50, state.contentHeight);
    }

}
