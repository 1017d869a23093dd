/*
 * Lets each decoration overlay pass, and one shared update, run at most once per render frame.
 * Frame numbers come from an injectable counter and times from an injectable nanosecond clock. The
 * no-argument constructor supplies the render frame counter and System.nanoTime. Callers use
 * beginPass to decide whether a pass runs. They check isUpdatePending and then call consumeUpdate
 * to get the update's clamped time delta.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay;

import de.ixlevia.fancymenu.util.rendering.RenderFrameCounter;

import java.util.Arrays;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.NotNull;

final class DecorationOverlayFrameTracker {

    /**
     * Upper bound on the delta from consumeUpdate, so a long stall between updates counts as at
     * most 0.1 seconds.
     */
    static final float MAX_DELTA_SECONDS = 0.1F;
    /**
     * Sentinel meaning a pass or the update has not run yet.
     */
    private static final long NEVER = Long.MIN_VALUE;

    @NotNull
    private final LongSupplier frameCounter;
    @NotNull
    private final LongSupplier nanoClock;
    private final long[] passFrames = new long[DecorationOverlayPass.values().length];
    private final long[] passCounts = new long[DecorationOverlayPass.values().length];
    private long updateFrame = NEVER;
    private long updateNanos = NEVER;
    private long updateCount = 0L;

    DecorationOverlayFrameTracker() {
        this(RenderFrameCounter::getFrame, System::nanoTime);
    }

    DecorationOverlayFrameTracker(@NotNull LongSupplier frameCounter, @NotNull LongSupplier nanoClock) {
        this.frameCounter = frameCounter;
        this.nanoClock = nanoClock;
        // Only the frame slots need the sentinel; the per-pass counts start at zero.
        Arrays.fill(this.passFrames, NEVER);
    }

    /**
     * Returns true only on the first call for a pass in a given frame, recording that frame and
     * counting the run; repeated calls in the same frame return false.
     */
    boolean beginPass(@NotNull DecorationOverlayPass pass) {
        long frame = this.frameCounter.getAsLong();
        int index = pass.ordinal();
        if (this.passFrames[index] == frame) {
            return false;
        }
        this.passFrames[index] = frame;
        this.passCounts[index]++;
        return true;
    }

    boolean isUpdatePending() {
        return this.updateFrame != this.frameCounter.getAsLong();
    }

    float consumeUpdate() {
        // Marks this frame as updated, so isUpdatePending returns false until the frame counter
        // changes.
        this.updateFrame = this.frameCounter.getAsLong();
        long now = this.nanoClock.getAsLong();
        long last = this.updateNanos;
        this.updateNanos = now;
        this.updateCount++;
        // Example: updates 50 ms apart give 0.05, and 300 ms apart give 0.1. The first call, or a
        // clock that went backwards, gives 0.
        if (last == NEVER) {
            return 0.0F;
        }
        float seconds = (now - last) / 1_000_000_000F;
        if (seconds < 0.0F) {
            return 0.0F;
        }
        return Math.min(seconds, MAX_DELTA_SECONDS);
    }

    long getUpdateCount() {
        return this.updateCount;
    }

    long getPassCount(@NotNull DecorationOverlayPass pass) {
        return this.passCounts[pass.ordinal()];
    }

}
