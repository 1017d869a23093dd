package de.ixlevia.fancymenu.util.resource.resources.texture.animated;

/**
 * Describes one frame as a sub-rectangle at x, y of the full image, with its delay and compositing
 * rules.
 */
public interface AnimatedImageFrame {

    /**
     * The area of the current frame stays as it is for the next frame.
     */
    int DISPOSE_OP_NONE = 0;

    /**
     * The area of the current frame is cleared to transparent before the next frame.
     */
    int DISPOSE_OP_BACKGROUND = 1;

    /**
     * The area of the current frame is reverted to its content before the current frame.
     */
    int DISPOSE_OP_PREVIOUS = 2;

    /**
     * Every pixel inside the frame replaces the existing pixel, including its alpha.
     */
    int BLEND_OP_SOURCE = 0;

    /**
     * The pixels will be applied to the image while considering their transparency (their alpha channel).
     */
    int BLEND_OP_OVER = 1;

    /**
     * The X coordinate the frame should be placed at.
     */
    int x();

    /**
     * The Y coordinate the frame should be placed at.
     */
    int y();

    /**
     * The width of the frame.
     */
    int width();

    /**
     * The height of the frame.
     */
    int height();

    /**
     * The delay of the frame in nanoseconds.
     */
    long delayNanos();

    /**
     * Expected to be one of the DISPOSE_OP_ constants, applied after this frame is shown.
     */
    int disposeOp();

    /**
     * Expected to be one of the BLEND_OP_ constants, deciding how this frame combines with
     * existing pixels.
     */
    int blendOp();

}
