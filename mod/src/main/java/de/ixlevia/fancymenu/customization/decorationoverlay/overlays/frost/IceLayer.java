package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.frost;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * One growth surface made of two pixel sets: glaze and crystals. Adding a pixel that already
 * exists keeps its earliest birth time and merges its value (glaze keeps the higher level,
 * crystals the lower tone). Each pixel's phase follows from its age, see {@link #stateOf}.
 */
final class IceLayer {

    /** Pixel phases: not yet born, freshly grown, settled. */
    static final int HIDDEN = 0;
    static final int FRESH = 1;
    static final int SETTLED = 2;

    /** Age until which a glaze pixel counts as fresh. */
    private static final float FRESH_GLAZE_AGE = 0.5f;

    /** Age until which a crystal pixel counts as fresh. */
    private static final float FRESH_CRYSTAL_AGE = 0.3f;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Glaze and crystals have separate indices, so one screen pixel can be in both.
     */
    final IceLayer.Pixels glaze = new IceLayer.Pixels();
    final IceLayer.Pixels crystals = new IceLayer.Pixels();
    /** Offset added to the birth time of every pixel added from now on. */
    private double birthDelay = 0;

    IceLayer(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    void glaze(int x, int y, double birth, int level) {
        add(glaze, x, y, birth, level, true);
    }

    void crystal(int x, int y, double birth, int tone) {
        add(crystals, x, y, birth, tone, false);
    }

    void setBirthDelay(double delay) {
        this.birthDelay = delay;
    }

    private void add(@NotNull IceLayer.Pixels pixels, int x, int y, double birth, int value, boolean maxLevel) {
        // Off-screen pixels are dropped, so shapes may be drawn partly outside.
        if (x < 0 || y < 0 || x >= screenWidth || y >= screenHeight) {
            return;
        }
        // The delay is added before the earlier-birth comparison.
        birth += birthDelay;
        // Same key as pixelIndex, unique because x < screenWidth. Width 320: (5, 2) gives 645.
        int key = y * screenWidth + x;
        int index = pixels.at.get(key);
        if (index >= 0) {
            if (pixels.birth[index] > birth) {
                pixels.birth[index] = (float) birth;
            }
            int current = pixels.value[index];
            pixels.value[index] = (byte) (maxLevel ? Math.max(current, value) : Math.min(current, value));
            return;
        }
        // Grain depends only on position, so glaze and crystal at one pixel share it. New pixels
        // start with shown HIDDEN and are not pending until marked.
        pixels.append(x, y, (float) birth, value, PixelMath.hash(x, y + 90));
        pixels.at.put(key, pixels.count - 1);
    }

    /**
     * No bounds check. Only in-screen coordinates match stored keys.
     */
    int pixelIndex(int x, int y) {
        return y * screenWidth + x;
    }

    /**
     * -1 when absent, from the map's default return value.
     */
    int glazeAt(int pixelIndex) {
        return glaze.at.get(pixelIndex);
    }

    int crystalAt(int pixelIndex) {
        return crystals.at.get(pixelIndex);
    }

    /** Pixel phase from its age (negative = not yet born), using the fresh-age cutoff of
     *  the glaze or crystal surface. */
    static int stateOf(float age, boolean crystal) {
        // Example: age 0.4 is SETTLED for a crystal but FRESH for glaze.
        if (age < 0) {
            return HIDDEN;
        } else return age < (crystal ? FRESH_CRYSTAL_AGE : FRESH_GLAZE_AGE) ? FRESH : SETTLED;
    }

    /** Updates the shown phase of the pending pixels of both surfaces. */
    void settle(float clock, @NotNull IceLayer.PixelListener changed) {
        glaze.settle(clock, false, changed);
        crystals.settle(clock, true, changed);
    }

    /** Callback for {@link Pixels#settle}, one call per pixel whose phase just changed. */
    @FunctionalInterface
    interface PixelListener {
        void changed(int pixelX, int pixelY);
    }

    static final class Pixels {
        int count = 0;
        int[] x = new int[256];
        int[] y = new int[256];
        float[] birth = new float[256];
        byte[] value = new byte[256];
        float[] grain = new float[256];
        /** Extra age subtracted from a pixel after it was knocked off. */
        float[] knocked = new float[256];
        /** Phase the pixel was last reported in. */
        byte[] shown = new byte[256];
        /** Indices of pixels whose phase may still change. */
        int[] pending = new int[256];
        int pendingCount = 0;
        boolean[] isPending = new boolean[256];
        final Int2IntOpenHashMap at = new Int2IntOpenHashMap();

        Pixels() {
            this.at.defaultReturnValue(-1);
        }

        void append(int px, int py, float pixelBirth, int pixelValue, float pixelGrain) {
            // Every per-pixel array grows together, doubling from 256. pending grows separately in
            // markPending.
            if (this.count == this.x.length) {
                int size = this.count * 2;
                this.x = Arrays.copyOf(this.x, size);
                this.y = Arrays.copyOf(this.y, size);
                this.birth = Arrays.copyOf(this.birth, size);
                this.value = Arrays.copyOf(this.value, size);
                this.grain = Arrays.copyOf(this.grain, size);
                this.knocked = Arrays.copyOf(this.knocked, size);
                this.shown = Arrays.copyOf(this.shown, size);
                this.isPending = Arrays.copyOf(this.isPending, size);
            }

            this.x[this.count] = px;
            this.y[this.count] = py;
            this.birth[this.count] = pixelBirth;
            this.value[this.count] = (byte) pixelValue;
            this.grain[this.count] = pixelGrain;
            this.count++;
        }

        float age(int index, float clock) {
            return clock - this.birth[index] - this.knocked[index];
        }

        /** Knocks a born pixel back so it regrows later (the closer to the limit, the sooner)
         *  and marks it pending. Returns false for a missing index or a pixel not yet born. */
        boolean knock(int index, float clock, double distance, double limit) {
            if (index >= 0 && !(this.age(index, clock) < 0.0F)) {
                // Right after a knock, age is -(6 + (limit - distance) * 0.16 + grain * 1.5).
                // Distance equal to limit and grain 0.5 gives -6.75, so the pixel is HIDDEN until
                // that much time passes.
                this.knocked[index] = (float) ((double) (clock - this.birth[index]) + 6.0 + (limit - distance) * 0.16 + this.grain[index] * 1.5);
                this.markPending(index);
                return true;
            } else {
                return false;
            }
        }

        /** Reports every pending pixel whose phase changed and drops those that have settled.
         *  The loop runs descending so that dropping a pixel only moves an already visited entry. */
        void settle(float clock, boolean crystal, @NotNull IceLayer.PixelListener changed) {
            for (int p = this.pendingCount - 1; p >= 0; p--) {
                int i = this.pending[p];
                int state = IceLayer.stateOf(this.age(i, clock), crystal);
                if (state != this.shown[i]) {
                    this.shown[i] = (byte) state;
                    changed.changed(this.x[i], this.y[i]);
                }

                // Only SETTLED pixels leave the list; HIDDEN and FRESH ones are checked again on
                // the next clock.
                if (state == SETTLED) {
                    this.dropPending(p);
                }
            }
        }

        /** Adds the pixel to the pending list unless it is already in it. */
        void markPending(int index) {
            if (this.isPending[index]) {
                return;
            }
            if (this.pendingCount == this.pending.length) {
                this.pending = Arrays.copyOf(this.pending, this.pendingCount * 2);
            }
            this.pending[this.pendingCount++] = index;
            this.isPending[index] = true;
        }

        /**
         * Forces every pixel to be re-evaluated on the next settle.
         */
        void markAllPending() {
            for (int i = 0; i < this.count; i++) {
                this.markPending(i);
            }
        }

        /** O(1): swap the removed slot with the list's tail and shrink. Callers scan descending, so
         *  the pixel swapped into the hole is one already visited. */
        void dropPending(int position) {
            // isPending is cleared before the slot is overwritten by the tail.
            this.isPending[this.pending[position]] = false;
            this.pending[position] = this.pending[--this.pendingCount];
        }

        /**
         * shown is left as last reported.
         */
        void clearPending() {
            for (int i = 0; i < this.pendingCount; i++) {
                this.isPending[this.pending[i]] = false;
            }

            this.pendingCount = 0;
        }
    }
}
