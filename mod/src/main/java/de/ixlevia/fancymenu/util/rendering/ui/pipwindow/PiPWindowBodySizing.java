package de.ixlevia.fancymenu.util.rendering.ui.pipwindow;

final class PiPWindowBodySizing {

    private PiPWindowBodySizing() {
    }

    /** Body size divided by the render scale, rounded up and never below 1. */
    static int screenSize(int bodySize, double renderScale) {
        double scaledSize = (double) bodySize / renderScale;
        int result = (int) scaledSize;
        if (scaledSize > result) result++;
        return Math.max(1, result);
    }

    /** Smallest body size (at least 1) whose screen size reaches the given screen size. */
    static int bodySizeForScreenSize(int screenSize, double renderScale) {
        // Estimate from the inverse: screen 10 at scale 2 gives floor(9*2)+1 = 19, and 19/2 rounds
        // up to 10.
        int bodySize = Math.max(1, (int) Math.floor((double) (screenSize - 1) * renderScale) + 1);
        // Rounding can push the estimate off by one either way, so these loops settle on the
        // smallest fitting size.
        while ((bodySize > 1) && (screenSize(bodySize - 1, renderScale) >= screenSize)) {
            bodySize--;
        }
        while (screenSize(bodySize, renderScale) < screenSize) {
            bodySize++;
        }
        return bodySize;
    }

}
