package de.ixlevia.fancymenu.util.resource.resources.texture.gif;

import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageFrame;

/**
 * Describes a single GIF frame: its drawing bounds on the GIF canvas, its delay, how it gets treated, and where its
 * image data lies within the source.
 */
public record GifFrame(
        int x,
        int y,
        int width,
        int height,
        long delayNanos,
        int disposeOp,
        int blendOp,
        int imageX,
        int imageY,
        int imageWidth,
        int imageHeight,
        boolean interlaced,
        int transparentIndex,
        int localColorTableSize,
        int lzwMinimumCodeSize,
        long dataPosition,
        long dataEnd,
        int dataCrc
) implements AnimatedImageFrame {

    public static final int NO_TRANSPARENT_INDEX = -1;

    /**
     * Frames with a zero width or height are skipped by decoding and ignored when sizing the
     * decoder's buffers.
     */
    public boolean hasVisiblePixels() {
        return (this.width > 0) && (this.height > 0);
    }

    /**
     * Covers the whole stored region: local color table, LZW minimum code size byte, sub-blocks
     * and terminator.
     */
    public long dataLength() {
        return this.dataEnd - this.dataPosition;
    }

}
