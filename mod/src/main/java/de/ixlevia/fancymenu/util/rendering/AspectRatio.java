/*
 * Stores an input width and height and computes the height that matches a given width at the same
 * ratio.
 */
package de.ixlevia.fancymenu.util.rendering;

/**
 * The aspect ratio of an input size, to scale sizes that keep it.
 */
public class AspectRatio {

    private final int inputWidth;
    private final int inputHeight;

    public AspectRatio(int inputWidth, int inputHeight) {
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
    }

    public int getInputWidth() {
        return this.inputWidth;
    }

    public int getInputHeight() {
        return this.inputHeight;
    }

    /**
     * @return the height that keeps the ratio at the given width, rounded; 0 for an empty input.
     */
    public int getAspectRatioHeight(int width) {
        // This guards the division below against a zero or negative input width.
        if (this.inputWidth <= 0) return 0;
        // For an input of 16 x 9 and a width of 100, the result is round(100 * 0.5625) =
        // round(56.25) = 56.
        return Math.round(width * ((float) this.inputHeight / this.inputWidth));
    }

}
