package de.ixlevia.fancymenu.util.resource.resources.texture.animated;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One composed animation frame. Decoded frames only contain the changed region, so the update
 * records that rectangle together with the freshly composed pixels of the region.
 */
final class AnimatedFrameUpdate {

    /** The changed region is tracked as at most this many rectangles. */
    private static final int MAX_RECTANGLES = 2;
    /** Unions of up to this many pixels are always merged into one rectangle. */
    private static final long ALWAYS_MERGED_PIXELS = 4096L;

    private final int frameIndex;
    private final int play;
    private final long delayNanos;

    /**
     * Holds x, y, width and height for each rectangle in order.
     */
    private final int[] rectangles = new int[MAX_RECTANGLES * 4];
    private int rectangleCount;

    @Nullable
    private ByteBuffer pixels;
    private boolean sharedPixels;
    private boolean contentUnchanged;

    AnimatedFrameUpdate(int frameIndex, int play, long delayNanos) {
        this.frameIndex = frameIndex;
        this.play = play;
        this.delayNanos = delayNanos;
    }

    int getFrameIndex() {
        return this.frameIndex;
    }

    int getPlay() {
        return this.play;
    }

    long getDelayNanos() {
        return this.delayNanos;
    }

    /** Replaces the region with the whole canvas. */
    void setFullCanvas(int canvasWidth, int canvasHeight) {
        setRectangle(0, 0, 0, canvasWidth, canvasHeight);
        // Any second rectangle is dropped.
        this.rectangleCount = 1;
    }

    /** Marks one changed rectangle for the region to include. */
    void addRectangle(int x, int y, int width, int height) {
        // Empty or negative sizes add nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (this.rectangleCount == 0) {
            setRectangle(0, x, y, width, height);
            this.rectangleCount = 1;
            return;
        }

        int unionLeft = Math.min(x, this.rectangles[0]);
        int unionTop = Math.min(y, this.rectangles[1]);
        int unionRight = Math.max(x + width, this.rectangles[0] + this.rectangles[2]);
        int unionBottom = Math.max(y + height, this.rectangles[1] + this.rectangles[3]);

        // A third rectangle collapses everything into one bounding box, so the count never exceeds
        // two.
        if (this.rectangleCount == 2) {
            unionLeft = Math.min(unionLeft, this.rectangles[4]);
            unionTop = Math.min(unionTop, this.rectangles[5]);
            unionRight = Math.max(unionRight, this.rectangles[4] + this.rectangles[6]);
            unionBottom = Math.max(unionBottom, this.rectangles[5] + this.rectangles[7]);
            setRectangle(0, unionLeft, unionTop, unionRight - unionLeft, unionBottom - unionTop);
            this.rectangleCount = 1;
            return;
        }

        long unionPixels = (long) (unionRight - unionLeft) * (unionBottom - unionTop);
        long separatePixels = (long) width * height + (long) this.rectangles[2] * this.rectangles[3];
        // Merges when the union is at most 4096 pixels or at most 25% larger than both areas
        // added, since 4u <= 5s means u <= 1.25s. Example: two 100x100 rectangles in opposite
        // corners of 1000x1000 give a union of 1,000,000 against 20,000, so they stay separate.
        if (unionPixels <= ALWAYS_MERGED_PIXELS || unionPixels * 4L <= separatePixels * 5L) {
            setRectangle(0, unionLeft, unionTop, unionRight - unionLeft, unionBottom - unionTop);
        } else {
            setRectangle(1, x, y, width, height);
            this.rectangleCount = 2;
        }
    }

    private void setRectangle(int rectangle, int x, int y, int width, int height) {
        int offset = rectangle * 4;
        this.rectangles[offset] = x;
        this.rectangles[offset + 1] = y;
        this.rectangles[offset + 2] = width;
        this.rectangles[offset + 3] = height;
    }

    int getRectangleCount() {
        return this.rectangleCount;
    }

    int getRectangleX(int rectangle) {
        return this.rectangles[rectangle * 4];
    }

    int getRectangleY(int rectangle) {
        return this.rectangles[rectangle * 4 + 1];
    }

    int getRectangleWidth(int rectangle) {
        return this.rectangles[rectangle * 4 + 2];
    }

    int getRectangleHeight(int rectangle) {
        return this.rectangles[rectangle * 4 + 3];
    }

    long getPixelCount() {
        long pixelCount = 0L;
        for (int rectangle = 0; rectangle < this.rectangleCount; rectangle++) {
            // Counted in long so large regions cannot overflow int.
            pixelCount += (long) this.getRectangleWidth(rectangle) * this.getRectangleHeight(rectangle);
        }
        return pixelCount;
    }

    /** Whether the changed region is the entire canvas. */
    boolean replacesCanvas(int canvasWidth, int canvasHeight) {
        // Unchanged content never counts as a full replacement, even with a full-canvas region.
        return !this.contentUnchanged
                && this.rectangleCount == 1
                && this.rectangles[0] == 0
                && this.rectangles[1] == 0
                && this.rectangles[2] == canvasWidth
                && this.rectangles[3] == canvasHeight;
    }

    @Nullable
    ByteBuffer getPixels() {
        return this.pixels;
    }

    void setPixels(@NotNull ByteBuffer pixels, boolean sharedPixels) {
        this.pixels = pixels;
        this.sharedPixels = sharedPixels;
    }

    /** Shared pixels stay owned by the stream and must never be returned to its pool. */
    boolean hasSharedPixels() {
        return this.sharedPixels;
    }

    @Nullable
    ByteBuffer takeOwnedPixels() {
        // Shared pixels are not handed out, but the reference is cleared either way.
        ByteBuffer ownedPixels = this.sharedPixels ? null : this.pixels;
        this.pixels = null;
        return ownedPixels;
    }

    /** The frame draws nothing new, but it still has its delay to wait and counts toward the loop. */
    boolean isContentUnchanged() {
        return this.contentUnchanged;
    }

    void setContentUnchanged(boolean contentUnchanged) {
        this.contentUnchanged = contentUnchanged;
    }

}
