/*
 * Keeps one full-size canvas per animated image and turns each frame's rows, taken from a decoder,
 * into canvas pixels plus a list of changed rectangles; writePixels then copies just those
 * rectangles out. composeFrame depends on lastFrameIndex and previousContent left by the call
 * before, so frames must come in order, starting with frame 0 or following restoreFirstFrame.
 * release drops all of that state, so the next compose must again begin at frame 0 or after
 * restoreFirstFrame. The changed-bounds fields are scratch state shared by dispose, the row
 * callback and addChanged within one step.
 */
package de.ixlevia.fancymenu.util.resource.resources.texture.animated;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Composes the frames of an {@link AnimatedImage} on a full-size canvas: applies the dispose op of
 * the previous frame, then blends the decoded rows of the next frame onto the canvas, and records
 * the changed area in the frame's {@link AnimatedFrameUpdate}.
 * <p>
 * The canvas holds pixels in the decoders' {@code 0xAABBGGRR} format, so written to memory they
 * are RGBA bytes. Used by one decoding task at a time.
 */
final class AnimatedFrameCompositor {

    @NotNull
    private final AnimatedImage image;
    private final int width;
    private final int height;
    /**
     * Row-major, width times height pixels, created lazily by canvas() and dropped by release.
     */
    @Nullable
    private int[] canvas;
    /** Canvas content under the last frame, kept when that frame gets disposed to its previous content. */
    @Nullable
    private int[] previousContent;
    /** The frame composed last, whose dispose op runs before the next frame; -1 for none. */
    private int lastFrameIndex = -1;

    /** Bounds of the pixels changed by the current step, as left, top, right and bottom. */
    private int changedLeft;
    /**
     * The four bounds start as an empty box with left past right, so addChanged can tell when
     * nothing was marked.
     */
    private int changedTop;
    private int changedRight;
    private int changedBottom;

    AnimatedFrameCompositor(@NotNull AnimatedImage image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    /**
     * Puts the composed first frame (full canvas, RGBA) back on the canvas, so the next frame can
     * get composed on top of it.
     */
    void restoreFirstFrame(@NotNull ByteBuffer firstFrame) {
        int[] pixels = this.canvas();
        // Pixel i sits at byte i * 4 of the buffer; the offset is computed as a long before it is
        // added to the address.
        long address = MemoryUtil.memAddress(firstFrame);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = MemoryUtil.memGetInt(address + ((long) i << 2));
        }
        // Frame 0 was drawn on an empty canvas, so that is its previous content.
        this.previousContent = null;
        // Marks frame 0 as composed, so the next composeFrame runs frame 0's dispose op before
        // drawing.
        this.lastFrameIndex = 0;
    }

    /**
     * Composes the frame at the given index onto the canvas and adds the changed area to the update.
     * Frame 0 starts a new play on an empty canvas and always updates the full canvas.
     */
    void composeFrame(int frameIndex, @NotNull AnimatedFrameDecoder decoder, @NotNull AnimatedFrameUpdate update) throws IOException {
        int[] pixels = this.canvas();
        AnimatedImageFrame frame = this.image.getFrame(frameIndex);
        // Frame 0 clears the whole canvas and marks all of it changed, so the last frame of the
        // earlier loop needs no dispose.
        if (frameIndex == 0) {
            Arrays.fill(pixels, 0);
            this.previousContent = null;
            update.setFullCanvas(this.width, this.height);
        } else if (this.lastFrameIndex >= 0) {
            // The dispose area is recorded as its own rectangle, ahead of the frame's own
            // rectangle.
            this.resetChanged();
            this.dispose(this.image.getFrame(this.lastFrameIndex), pixels);
            this.addChanged(update);
        }
        // The frame is about to change the canvas, so the state before it counts as "previous".
        this.lastFrameIndex = -1;
        // The copy is taken after the last frame was disposed but before this frame draws, so a
        // later dispose-to-previous restores exactly what lay under this frame.
        this.previousContent = (frame.disposeOp() == AnimatedImageFrame.DISPOSE_OP_PREVIOUS) ? pixels.clone() : null;

        this.resetChanged();
        // Source blending overwrites pixels, transparent ones included; any other blend op draws
        // the row over the canvas.
        boolean replace = frame.blendOp() == AnimatedImageFrame.BLEND_OP_SOURCE;
        decoder.decode(frameIndex, (y, xStart, xStep, row, count) -> {
            int canvasY = frame.y() + y;
            // Rows above or below the canvas, or past the frame's own height, are skipped, so a
            // frame that reaches over an edge is clipped.
            if (canvasY < 0 || canvasY >= this.height || y >= frame.height()) {
                return;
            }
            for (int i = 0; i < count; i++) {
                // For interlaced rows, xStart 1, xStep 2 and count 3 give frame columns 1, 3 and
                // 5; with frame x at 10 they land on canvas columns 11, 13 and 15.
                int frameX = xStart + (i * xStep);
                int canvasX = frame.x() + frameX;
                if (frameX >= frame.width() || canvasX < 0 || canvasX >= this.width) {
                    continue;
                }
                // Row-major index, e.g. width 100, canvasY 2 and canvasX 5 give 205.
                int index = (canvasY * this.width) + canvasX;
                // All three color channels blend alike, so ABGR pixels blend as ARGB ones do.
                int color = replace ? row[i] : PixelMath.blendOver(pixels[index], row[i]);
                // Only pixels that really change grow the changed box, so an area that stays the
                // same gives a smaller rectangle or none.
                if (color != pixels[index]) {
                    pixels[index] = color;
                    this.markChanged(canvasX, canvasY);
                }
            }
        });
        this.addChanged(update);
        // Set only after decoding finished, so the next frame disposes this one.
        this.lastFrameIndex = frameIndex;
    }

    /** Writes the canvas pixels of the update's rectangles to the target, one rectangle after the other, row by row. */
    void writePixels(@NotNull AnimatedFrameUpdate update, @NotNull ByteBuffer target) {
        int[] pixels = this.canvas();
        long address = MemoryUtil.memAddress(target);
        // The offset runs on across all rectangles, so their pixels lie back to back: a 2x3
        // rectangle then a 4x1 one take 24 and 16 bytes, and the second starts at byte 24. The
        // target needs the sum of width * height * 4 over all rectangles.
        long offset = 0L;
        for (int rectangle = 0; rectangle < update.getRectangleCount(); rectangle++) {
            int x = update.getRectangleX(rectangle);
            int y = update.getRectangleY(rectangle);
            int rectangleWidth = update.getRectangleWidth(rectangle);
            int rectangleHeight = update.getRectangleHeight(rectangle);
            for (int row = y; row < y + rectangleHeight; row++) {
                for (int column = x; column < x + rectangleWidth; column++) {
                    MemoryUtil.memPutInt(address + offset, pixels[(row * this.width) + column]);
                    offset += 4L;
                }
            }
        }
    }

    /** Drops the canvas; it gets created again when needed. */
    void release() {
        this.canvas = null;
        this.previousContent = null;
        this.lastFrameIndex = -1;
    }

    /**
     * Clears the frame's area to 0 for a background dispose, or copies back previousContent for a
     * previous dispose, clipped to the canvas. Only pixels that differ are marked changed; a none
     * dispose leaves the canvas and the bounds untouched.
     */
    private void dispose(@NotNull AnimatedImageFrame frame, int @NotNull [] pixels) {
        int disposeOp = frame.disposeOp();
        if (disposeOp == AnimatedImageFrame.DISPOSE_OP_NONE) {
            return;
        }
        // Clipping to the canvas keeps frames that reach past the right or bottom edge from
        // indexing outside the array.
        int right = Math.min(this.width, frame.x() + frame.width());
        int bottom = Math.min(this.height, frame.y() + frame.height());
        for (int y = Math.max(0, frame.y()); y < bottom; y++) {
            for (int x = Math.max(0, frame.x()); x < right; x++) {
                int index = (y * this.width) + x;
                // Without a kept previous content (the first frame), the previous canvas was empty.
                int color = ((disposeOp == AnimatedImageFrame.DISPOSE_OP_PREVIOUS) && (this.previousContent != null)) ? this.previousContent[index] : 0;
                if (color != pixels[index]) {
                    pixels[index] = color;
                    this.markChanged(x, y);
                }
            }
        }
    }

    private int @NotNull [] canvas() {
        // Created on first use, so a released compositor builds an all-zero canvas again.
        if (this.canvas == null) {
            this.canvas = new int[this.width * this.height];
        }
        return this.canvas;
    }

    private void resetChanged() {
        // Minimums start at MAX_VALUE and maximums at MIN_VALUE, so the first markChanged sets all
        // four bounds to that pixel.
        this.changedLeft = Integer.MAX_VALUE;
        this.changedTop = Integer.MAX_VALUE;
        this.changedRight = Integer.MIN_VALUE;
        this.changedBottom = Integer.MIN_VALUE;
    }

    private void markChanged(int x, int y) {
        this.changedLeft = Math.min(this.changedLeft, x);
        this.changedTop = Math.min(this.changedTop, y);
        this.changedRight = Math.max(this.changedRight, x);
        this.changedBottom = Math.max(this.changedBottom, y);
    }

    private void addChanged(@NotNull AnimatedFrameUpdate update) {
        // Right stays below left only when nothing was marked. Marks at (3,4) and (7,5) give a
        // rectangle at x 3, y 4 with width 5 and height 2.
        if (this.changedRight >= this.changedLeft) {
            update.addRectangle(this.changedLeft, this.changedTop, this.changedRight - this.changedLeft + 1, this.changedBottom - this.changedTop + 1);
        }
    }

}
