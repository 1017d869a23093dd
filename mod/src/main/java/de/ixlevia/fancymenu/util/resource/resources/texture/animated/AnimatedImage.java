package de.ixlevia.fancymenu.util.resource.resources.texture.animated;

import org.jetbrains.annotations.NotNull;

/**
 * A decoded animated image.
 * <p>
 * It holds the animation metadata; frames are rendered through decoders created by {@link #createFrameDecoder()}.
 */
public interface AnimatedImage extends AutoCloseable {

    /**
     * Animation loop count meaning the animation plays forever.
     */
    int INFINITE_PLAYS = 0;

    /**
     * The maximum dimension (width or height) of an animation.
     */
    int MAX_DIMENSION = 1 << 14;

    /**
     * The maximum number of pixels (width * height) of an animation.
     */
    long MAX_PIXEL_COUNT = (long) MAX_DIMENSION * MAX_DIMENSION / 4;

    /**
     * Returns the format of this image.
     */
    @NotNull
    String getFormatName();

    /**
     * Returns the width of the image.
     */
    int getWidth();

    /**
     * Returns the height of the image.
     */
    int getHeight();

    /**
     * If this image is animated (otherwise just a static image).
     */
    boolean isAnimated();

    /**
     * The number of times the animation should play.
     * {@link #INFINITE_PLAYS} means an infinite amount of times.
     */
    int getNumPlays();

    /**
     * The amount of frames in this image.
     */
    int getFrameCount();

    /**
     * Returns the metadata for the frame at the given index.
     */
    @NotNull
    AnimatedImageFrame getFrame(int index);

    /**
     * Creates a new decoder for the frames of this image.
     */
    @NotNull
    AnimatedFrameDecoder createFrameDecoder();

    /**
     * Closes this image.
     */
    @Override
    void close();

}
