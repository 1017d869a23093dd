/*
 * Makes one pass over the children, moving the main position on by each child's natural size plus
 * the spacing.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout;

import org.jetbrains.annotations.NotNull;

/**
 * Places the children one after the other along the main axis, spaced apart and aligned (or
 * stretched, with FILL) across the padded viewport.
 */
public class ScrollAreaStackArranger implements ScrollAreaArranger {

    @Override
    public void arrange(@NotNull ScrollAreaArrangement state) {
        int available = state.availableCross();
        int main = state.padding;
        for (int i = 0; i < state.count; i++) {
            // With FILL every child gets the full padded cross size, and align then returns 0.
            int crossSize = (state.alignment == ScrollAreaAlignment.FILL) ? available : state.naturalCross(i);
            state.place(i, main, state.padding + state.align(available, crossSize), state.naturalMain(i), crossSize);
            main += state.naturalMain(i) + state.spacing;
        }
        // Drops the spacing after the last child; with no children, the content is just the two
        // paddings.
        if (state.count > 0) main -= state.spacing;
        state.setContentSize(main + state.padding, available + (2 * state.padding));
    }

}
