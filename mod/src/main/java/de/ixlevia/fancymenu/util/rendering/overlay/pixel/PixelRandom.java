package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tiny deterministic random generator (mulberry32) for the pixel overlays.
 * <p>
 * A stream can be reseeded to reproduce a specific sequence ({@link #setSeed}).
 */
public final class PixelRandom {

    @Nullable
    private static Integer seedOverride = null;
    /**
     * Each create() under an override takes the next step, and setSeedOverride resets it. The same
     * override therefore replays the same series of streams.
     */
    private static int overrideCounter = 0;

    private int state;

    public PixelRandom(int seed) {
        this.state = seed;
    }

    @NotNull
    public static PixelRandom create() {
        Integer override = seedOverride;
        if (override != null) {
            //Spread every stream of the global override apart pseudo-randomly
            return new PixelRandom(override + (0x9E3779B9 * overrideCounter++));
        }
        long nanos = System.nanoTime();
        // Mixes the high and low halves of the timer with an identity hash, so two streams created
        // in the same nanosecond still tend to differ.
        int seed = (int)(nanos ^ (nanos >>> 32)) ^ System.identityHashCode(new Object());
        return new PixelRandom(seed);
    }

    /**
     * Forces every stream created from now on (until the override gets removed)
     * to start from a seed derived from the given one.<br>
     * Meant for debugging.
     */
    @ApiStatus.Internal
    public static void setSeedOverride(@Nullable Integer seed) {
        seedOverride = seed;
        overrideCounter = 0;
    }

    public void setSeed(int seed) {
        this.state = seed;
    }

    public int nextInt() {
        this.state += 0x6D2B79F5;
        int t = this.state;
        t = (t ^ (t >>> 15)) * (1 | t);
        t = t + ((t ^ (t >>> 7)) * (61 | t)) ^ t;
        return t ^ (t >>> 14);
    }

    /**
     * @return A random float in the range [0..1)
     */
    public float next() {
        // The top 24 bits are divided by 2^24 = 16777216, so the largest result is
        // 16777215/16777216 and the value never reaches 1.
        return (nextInt() >>> 8) / 16777216.0F;
    }

    /**
     * @return A random float in the range [min..max)
     */
    public float range(float min, float max) {
        return min + (next() * (max - min));
    }

    /**
     * @return A random int in the range [min..max]
     */
    public int rangeInt(int min, int max) {
        // An empty or inverted range returns min instead of throwing.
        if (max <= min) return min;
        return min + (int)(next() * ((max - min) + 1));
    }

    /**
     * Returns true with the given chance (e.g. 0.25 = 25% chance)
     */
    public boolean chance(float probability) {
        return next() < probability;
    }

    /**
     * @return Either -1 or 1
     */
    public int sign() {
        return (next() < 0.5F) ? -1 : 1;
    }

    /**
     * @return A random int in the range [0..size-1]
     */
    public int index(int size) {
        // A size of 0 gives 0, so pick on an empty list or array asks for index 0 of nothing.
        return (int)(next() * size);
    }

    @NotNull
    public <T> T pick(@NotNull List<T> values) {
        return values.get(index(values.size()));
    }

    @NotNull
    public <T> T pick(@NotNull T[] values) {
        return values[index(values.length)];
    }

}
