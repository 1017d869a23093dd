/*
 * Plays an animated GIF or PNG by pulling decoded frame updates from a background stream each time
 * the texture's location is asked for, and copying their changed rectangles into a registered GPU
 * texture. The constructor registers the texture and starts the stream, so a texture that is never
 * drawn never moves on to its next frame. Each draw calls markActive to tell the stream the
 * texture is still in use. Frame timing uses System.nanoTime with one deadline per shown frame.
 * close stops the stream and releases the registration, and does so only once.
 */
package de.ixlevia.fancymenu.util.resource.resources.texture.animated;

import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;
import de.ixlevia.fancymenu.util.resource.resources.texture.apng.ApngReader;
import de.ixlevia.fancymenu.util.resource.resources.texture.gif.GifImage;
import de.ixlevia.fancymenu.util.resource.resources.texture.gif.GifReader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A GIF or (A)PNG image that plays in a game texture: an {@link AnimatedFrameStream} decodes the
 * frames in the background, and every time the texture gets drawn the frames that are due get
 * written into its {@link AnimatedGpuTexture}.
 */
public class AnimatedTexture implements ITexture, AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Gives each texture its own path, starting at 0, e.g. "animated_texture/0".
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();

    @NotNull
    private final AnimatedFrameStream stream;
    @NotNull
    private final AnimatedGpuTexture texture;
    @NotNull
    private final Identifier location;
    /** When the shown frame's delay is over; only valid once a frame is shown. */
    private long nextFrameNanos;
    /**
     * Stays -1 until the first update is shown, which is what isReady and the first-frame timing
     * check.
     */
    private int frameIndex = -1;
    /**
     * Once set, drawing no longer touches the stream or the texture, but the location is still
     * returned.
     */
    private boolean closed = false;

    private AnimatedTexture(@NotNull AnimatedImage image, @NotNull String sourceName) {
        this.stream = new AnimatedFrameStream(image, sourceName);
        this.location = Identifier.fromNamespaceAndPath("fancymenu", "animated_texture/" + NEXT_ID.getAndIncrement());
        this.texture = new AnimatedGpuTexture(this.location.toString(), image.getWidth(), image.getHeight());
        Minecraft.getInstance().getTextureManager().register(this.location, this.texture);
        // The stream starts decoding only once the texture is registered.
        this.stream.start();
    }

    /**
     * Opens a GIF or APNG file now, told apart by its first bytes; a file that can't be read gives
     * {@code null}.
     */
    @Nullable
    public static AnimatedTexture local(@NotNull File file) {
        try {
            // Any failure while reading or setting up, checked or not, is logged and turned into
            // null.
            return new AnimatedTexture(read(file.toPath()), file.toString());
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to read animated image: " + file, ex);
            return null;
        }
    }

    /**
     * Whether the file is a GIF or an animated PNG. Files that can't be read are none.
     */
    public static boolean isAnimatedImage(@NotNull File file) {
        // The image is read only to check its type and is closed by try-with-resources. Any GIF
        // counts, even one with a single frame, while a PNG counts only when isAnimated says so.
        try (AnimatedImage image = read(file.toPath())) {
            return (image instanceof GifImage) || image.isAnimated();
        } catch (Exception ex) {
            return false;
        }
    }

    @NotNull
    private static AnimatedImage read(@NotNull Path file) throws IOException {
        AnimatedImageFileSource source = AnimatedImageFileSource.open(file);
        try {
            ByteBuffer signature = ByteBuffer.allocate(4);
            // Reads up to 4 bytes from offset 0; a shorter file leaves the position below 4 and
            // goes to the PNG reader.
            source.read(signature, 0L);
            // Only the three letters are compared; the fourth byte just has to be there.
            boolean gif = (signature.position() == 4) && (signature.get(0) == 'G') && (signature.get(1) == 'I') && (signature.get(2) == 'F');
            return gif ? GifReader.read(source, file.toString()) : ApngReader.read(source, file.toString());
        } catch (IOException | RuntimeException ex) {
            // The source is closed here only on failure; on success it stays open for the image
            // the reader returns.
            source.close();
            throw ex;
        }
    }

    /**
     * Shows the next frame when the current one's delay is over and returns the texture's location
     * for drawing it.
     */
    @Override
    @NotNull
    public Identifier getResourceLocation() {
        this.updateFrame();
        return this.location;
    }

    private void updateFrame() {
        if (this.closed) {
            return;
        }
        this.stream.markActive();
        long now = System.nanoTime();
        // Taking the difference and testing its sign is the overflow-safe way to compare nanoTime
        // values.
        if ((this.frameIndex >= 0) && ((now - this.nextFrameNanos) < 0L)) {
            return;
        }
        // Null means no decoded frame is ready yet; the next draw tries again with the deadline
        // unchanged.
        AnimatedFrameUpdate update = this.stream.poll();
        if (update == null) {
            return;
        }
        // An unchanged frame writes no pixels but still moves on the timing and the frame index.
        if (!update.isContentUnchanged()) {
            ByteBuffer pixels = update.getPixels();
            int offset = 0;
            // Slices are taken in order at a running offset, matching the back-to-back layout the
            // compositor writes.
            for (int rectangle = 0; (pixels != null) && (rectangle < update.getRectangleCount()); rectangle++) {
                int width = update.getRectangleWidth(rectangle);
                int height = update.getRectangleHeight(rectangle);
                this.texture.writePixels(pixels.slice(offset, width * height * 4), update.getRectangleX(rectangle), update.getRectangleY(rectangle), width, height);
                offset += width * height * 4;
            }
        }
        // A frame that is late by more than its own delay starts the timing anew, so a stalled
        // game doesn't rush through the frames it missed.
        boolean late = (this.frameIndex < 0) || ((now - this.nextFrameNanos) > update.getDelayNanos());
        // With a 100 ms delay and a deadline at 1000 ms, a draw at 1050 is not late and the next
        // deadline is 1100; a draw at 1250 is late, and the next deadline is 1350.
        this.nextFrameNanos = (late ? now : this.nextFrameNanos) + update.getDelayNanos();
        this.frameIndex = update.getFrameIndex();
        // Handed back only after its pixels were copied, so the stream can reuse the update.
        this.stream.recycle(update);
    }

    @Override
    public int getWidth() {
        return this.texture.getWidth();
    }

    @Override
    public int getHeight() {
        return this.texture.getHeight();
    }

    /** Whether the first frame is in the texture. */
    public boolean isReady() {
        // Overrides the interface default, which would always be true here because the location is
        // never null.
        return this.frameIndex >= 0;
    }

    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        // The stream is stopped before the texture is released, so decoding for it ends before the
        // texture goes away.
        this.stream.close();
        // Releasing closes the GPU texture.
        Minecraft.getInstance().getTextureManager().release(this.location);
    }

}
