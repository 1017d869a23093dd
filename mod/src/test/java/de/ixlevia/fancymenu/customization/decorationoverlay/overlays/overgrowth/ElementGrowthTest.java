/*
 * Checks that ElementGrowth.mossHeights, given a PixelRandom seeded with 7, a width of 200 and
 * 4.0, returns no NaN height in any column.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.overgrowth;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ElementGrowthTest {

    @Test
    void everyColumnOfTheMossHasAHeight() {
        // A mound's first column lies inside its radius, so no column gets an undefined height.
        float[] heights = ElementGrowth.mossHeights(new PixelRandom(7), 200, 4.0F);
        for (int x = 0; x < heights.length; x++) {
            assertFalse(Float.isNaN(heights[x]), "column " + x);
        }
    }

}
