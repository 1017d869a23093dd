package de.ixlevia.fancymenu.util.resource.resources.texture.apng;

import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedFrameDecoder;
import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImage;
import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageSource;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parsed content of an APNG (Animated PNG) stream.
 * <p>
 * The image itself holds the chunk metadata of all frames, the actual image frame pixel data
 * is decoded on demand per frame using its {@link AnimatedFrameDecoder}.
 */
public final class ApngImage implements AnimatedImage {

    public static final @NotNull String FORMAT_NAME = "APNG";

    public static final int COLOR_TYPE_GRAYSCALE = 0;
    public static final int COLOR_TYPE_RGB = 2;
    public static final int COLOR_TYPE_PALETTE = 3;
    public static final int COLOR_TYPE_GRAYSCALE_ALPHA = 4;
    public static final int COLOR_TYPE_RGBA = 6;

    /** The value of {@link #getTransparentRed()} and its variants when the image has no tRNS transparency. */
    public static final int NO_TRANSPARENT_SAMPLE = -1;

    private final int width;
    private final int height;
    private final int bitDepth;
    private final int colorType;
    private final boolean interlaced;

    /** Palette entries as pixel ints, {@code null} for all other color types. */
    private final @Nullable int[] palette;

    /**
     * For RGB, these three form one tRNS color together. Each is NO_TRANSPARENT_SAMPLE when no
     * color is given.
     */
    private final int transparentGray;
    private final int transparentRed;
    private final int transparentGreen;
    private final int transparentBlue;

    private final boolean animated;
    private final int numPlays;

    /** All frames in animation order. */
    private final @NotNull ApngFrame[] frames;

    private final @NotNull AnimatedImageSource source;

    /**
     * Arrays are stored as passed, not copied, so the caller must not change frames or palette
     * afterwards.
     */
    ApngImage(int width, int height, int bitDepth, int colorType, boolean interlaced, @Nullable int[] palette,
              int transparentGray, int transparentRed, int transparentGreen, int transparentBlue,
              boolean animated, int numPlays, @NotNull ApngFrame[] frames, @NotNull AnimatedImageSource source) {

        // This guarantees that getFrame(0) is always valid.
        if (frames.length == 0) {
            throw new IllegalArgumentException("An image needs at least one frame");
        }

        this.width = width;
        this.height = height;
        this.bitDepth = bitDepth;
        this.colorType = colorType;
        this.interlaced = interlaced;
        this.palette = palette;
        this.transparentGray = transparentGray;
        this.transparentRed = transparentRed;
        this.transparentGreen = transparentGreen;
        this.transparentBlue = transparentBlue;
        this.animated = animated;
        this.numPlays = numPlays;
        this.frames = Objects.requireNonNull(frames);
        this.source = Objects.requireNonNull(source);

    }

    @Override
    public @NotNull String getFormatName() {
        return FORMAT_NAME;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    /**
     * The bit depth of the samples (1, 2, 4, 8 or 16).
     */
    public int getBitDepth() {
        return this.bitDepth;
    }

    /**
     * The PNG color type (0 = grayscale, 2 = RGB, 3 = paletted, 4 = grayscale + alpha, 6 = RGBA).
     */
    public int getColorType() {
        return this.colorType;
    }

    public boolean isInterlaced() {
        return this.interlaced;
    }

    @Override
    public boolean isAnimated() {
        return this.animated;
    }

    @Override
    public int getNumPlays() {
        return this.numPlays;
    }

    @Override
    public int getFrameCount() {
        return this.frames.length;
    }

    @Override
    public @NotNull ApngFrame getFrame(int index) {
        // An index outside 0 to getFrameCount() - 1 throws ArrayIndexOutOfBoundsException.
        return this.frames[index];
    }

    /**
     * The number of bits per pixel, including all channels but without rounding to full bytes.
     */
    public int getBitsPerPixel() {
        // Example: RGB at 16 bit gives 48 and RGBA at 8 bit gives 32. Grayscale and palette have
        // one sample per pixel, so a 4-bit palette gives 4.
        return switch (this.colorType) {
            case COLOR_TYPE_RGB -> 3 * this.bitDepth;
            case COLOR_TYPE_GRAYSCALE_ALPHA -> 2 * this.bitDepth;
            case COLOR_TYPE_RGBA -> 4 * this.bitDepth;
            default -> this.bitDepth;
        };
    }

    @Override
    public @NotNull AnimatedFrameDecoder createFrameDecoder() {
        // Every call returns a new decoder with its own Inflater and read state, and the caller
        // has to close it.
        return new ApngFrameDecoder(this);
    }

    /**
     * The palette entries as pixel ints, only given for paletted (3) color types.
     */
    @Nullable int[] getPalette() {
        // Returned without copying, and the decoder uses it directly as its lookup table.
        return this.palette;
    }

    /**
     * The gray tRNS sample, {@link #NO_TRANSPARENT_SAMPLE} when not given. For grayscale color types.
     */
    int getTransparentGray() {
        return this.transparentGray;
    }

    int getTransparentRed() {
        return this.transparentRed;
    }

    int getTransparentGreen() {
        return this.transparentGreen;
    }

    int getTransparentBlue() {
        return this.transparentBlue;
    }

    @NotNull AnimatedImageSource getSource() {
        return this.source;
    }

    /**
     * The total size of the IDAT/fdAT frame data chunks of all frames.
     */
    public long getCompressedDataSize() {
        // The sum is kept as a long so that many frames cannot overflow it.
        long size = 0L;
        for (ApngFrame frame : this.frames) {
            size += frame.dataChunks().dataSize();
        }
        return size;
    }

    @Override
    public void close() {
        // Closes the source the frame data is read from.
        this.source.close();
    }

}
