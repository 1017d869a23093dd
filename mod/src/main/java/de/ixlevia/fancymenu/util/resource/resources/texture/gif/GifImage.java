package de.ixlevia.fancymenu.util.resource.resources.texture.gif;

import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedFrameDecoder;
import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImage;
import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageSource;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * A parsed GIF image. Describes the global properties of the whole image and the {@link GifFrame GIF frames}, the per
 * frame decoding is done by a {@link GifFrameDecoder} that gets created from it.
 * <p>
 * The {@link AnimatedImageSource source} of the image gets closed alongside the image.
 */
public final class GifImage implements AnimatedImage {

    public static final String FORMAT_NAME = "GIF";

    private final int width;
    private final int height;
    private final int numPlays;
    @NotNull
    private final int[] globalPalette;
    @NotNull
    private final GifFrame[] frames;
    @NotNull
    private final AnimatedImageSource source;
    @NotNull
    private final String sourceName;

    /**
     * Set to {@code true} once broken frame data got reported for this image, to report it only once even when the
     * frames get decoded over and over again.
     */
    private final AtomicBoolean brokenFrameDataReported = new AtomicBoolean();

    GifImage(
            int width,
            int height,
            int numPlays,
            @NotNull int[] globalPalette,
            @NotNull GifFrame[] frames,
            @NotNull AnimatedImageSource source,
            @NotNull String sourceName
    ) {
        // Every image has at least one frame to get.
        if (frames.length == 0) {
            throw new IllegalArgumentException("An image needs at least one frame");
        }
        // The decoder copies exactly 256 entries from it into its own palette.
        if (globalPalette.length != 256) {
            throw new IllegalArgumentException("The global palette needs 256 entries");
        }
        this.width = width;
        this.height = height;
        this.numPlays = numPlays;
        // Stored without copying. The decoders only read it.
        this.globalPalette = globalPalette;
        this.frames = Objects.requireNonNull(frames);
        this.source = Objects.requireNonNull(source);
        this.sourceName = Objects.requireNonNull(sourceName);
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

    @Override
    public boolean isAnimated() {
        // A single frame image is not animated.
        return this.frames.length > 1;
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
    public @NotNull GifFrame getFrame(int index) {
        // There is no own bounds check, so an invalid index throws ArrayIndexOutOfBoundsException.
        return this.frames[index];
    }

    @Override
    public @NotNull AnimatedFrameDecoder createFrameDecoder() {
        // Each call creates a decoder with its own buffers, but all decoders read from the one
        // source of this image.
        return new GifFrameDecoder(this);
    }

    @NotNull
    int[] getGlobalPalette() {
        return this.globalPalette;
    }

    @NotNull
    AnimatedImageSource getSource() {
        return this.source;
    }

    @NotNull
    String getSourceName() {
        return this.sourceName;
    }

    /**
     * @return {@code true} only the first time it gets called, when broken frame data got detected.
     */
    boolean markBrokenFrameDataReported() {
        // getAndSet makes this true for exactly one caller, even across threads.
        return !this.brokenFrameDataReported.getAndSet(true);
    }

    @Override
    public void close() {
        // The decoders borrow this source, so they can't read frames after the image got closed.
        this.source.close();
    }

}
