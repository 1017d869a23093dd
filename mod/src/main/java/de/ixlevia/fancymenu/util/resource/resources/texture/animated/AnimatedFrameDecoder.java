/*
 * Connects format readers to the compositor: a decoder hands out one frame's rows through a
 * callback instead of a whole image, so the caller places, clips and blends them itself. The row
 * coordinates are relative to the frame, and the consumer adds the frame's offset on the canvas.
 */
package de.ixlevia.fancymenu.util.resource.resources.texture.animated;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * Decodes the frames of an {@link AnimatedImage}, one at a time, handing the pixels out row by row.
 * A decoder instance must only be used by one thread at a time.
 */
public interface AnimatedFrameDecoder extends AutoCloseable {

    /**
     * Decodes the frame at the given index and hands its rows to the consumer, in the frame's own
     * coordinates.
     */
    void decode(int frameIndex, @NotNull RowConsumer consumer) throws IOException;

    /** Releases what the decoder holds. */
    @Override
    void close();

    /**
     * The compositor adds the frame's x and y to these values and drops pixels outside the frame
     * or the canvas, so a decoder need not clip. A frame may be handed out as several passes of
     * rows.
     */
    @FunctionalInterface
    interface RowConsumer {

        /**
         * Takes one decoded row of a frame.
         *
         * @param y      the row within the frame
         * @param xStart the column of the first pixel
         * @param xStep  the distance between two pixels of the row (more than 1 for interlaced passes)
         * @param pixels the pixels in {@code 0xAABBGGRR} format, only valid within this call
         * @param count  how many pixels of the buffer belong to the row
         */
        void acceptRow(int y, int xStart, int xStep, @NotNull int[] pixels, int count);

    }

}
