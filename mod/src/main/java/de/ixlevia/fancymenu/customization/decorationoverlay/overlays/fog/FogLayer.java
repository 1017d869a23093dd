package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.fog;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One band of drifting fog: its vertical placement, drift speed, noise and the packed palette of its shade states.
 * <p>
 * A state packs how dense a pixel is together with whether the pixel above it is clear, so the upper
 * edge of the fog is drawn in a lighter color than fog that has more fog above it.
 */
final class FogLayer {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Width in pixels of the noise textures; they repeat horizontally. */
    static final int TEXTURE_WIDTH = 512;
    /** Mask that wraps x into the texture width. */
    private static final int TEXTURE_MASK = TEXTURE_WIDTH - 1;
    /** x offset into the second texture, so the two textures are read at different phases. */
    private static final int SECOND_TEXTURE_SHIFT = 171;

    /** Radius in pixels of the area cleared around the clear point. */
    static final float CLEAR_RADIUS = 50f;
    /**
     * Distance checks compare against the squared radius, so no square root is needed per pixel.
     */
    private static final float CLEAR_RADIUS_SQUARED = CLEAR_RADIUS * CLEAR_RADIUS;
    /**
     * This is the most noise removed, at the clear point itself, falling to zero at the radius. At
     * half the radius: (1 - 0.25) * 0.32 = 0.24.
     */
    private static final float CLEAR_STRENGTH = 0.32f;

    /** Ground haze alpha per haze tier (~0/12/20/29%). */
    private static final int[] HAZE_ALPHAS = {0, 30, 52, 74};
    /** Shade states per haze tier: 0 = open, then two per fog level (clear above / fog above). */
    private static final int LEVEL_STATES = 9;

    /** Executor that builds the noise textures in the background. */
    static Executor noiseBuilder = ForkJoinPool.commonPool();

    /**
     * The three bands, from the highest to the lowest (the ground band). Values: top and bottom as fractions
     * of the screen height, drift speed, noise cell height, density threshold, colors, alphas per fog level,
     * ground flag and noise seed.
     */
    static final FogLayer[] LAYERS = {
            new FogLayer(0.34074074f, 0.73333335f,
                    3.5f, 13f, 0.50f,
                    new int[]{0x93A6B2, 0xA9BAC4, 0xBFCDD5}, new int[]{44, 72, 98}, false, 1),
            new FogLayer(0.47407407f, 0.91851854f,
                    7f, 15f, 0.48f,
                    new int[]{0xA7B8C2, 0xBECCD4, 0xD3DEE4}, new int[]{48, 80, 110}, false, 8),
            new FogLayer(0.6296296f, 1.0f,
                    12f, 17f, 0.50f,
                    new int[]{0xBCCAD2, 0xD2DDE3, 0xE6EDF0}, new int[]{54, 90, 124, 158}, true, 15)
    };

    private final float topFraction;
    private final float bottomFraction;
    /** Horizontal drift speed of the noise. */
    final float speed;
    private final float cellHeight;
    private final float threshold;
    /** True for the lowest band, which gets thickest at the bottom and adds ground haze. */
    final boolean ground;
    private final int seed;

    /** Final ARGB color per haze tier and shade state, indexed haze * LEVEL_STATES + state. */
    private final int[] composite = new int[HAZE_ALPHAS.length * LEVEL_STATES];

    /** The two noise textures; null until the first build finished. */
    @Nullable
    private volatile Noise noise = null;
    /** The largest row count a noise build was started for. */
    private int requestedRows = 0;

    private FogLayer(float topFraction, float bottomFraction, float speed, float cellHeight, float threshold,
                     @NotNull int[] colors, @NotNull int[] alphas, boolean ground, int seed) {
        this.topFraction = topFraction;
        this.bottomFraction = bottomFraction;
        this.speed = speed;
        this.cellHeight = cellHeight;
        this.threshold = threshold;
        this.ground = ground;
        this.seed = seed;
        for (int haze = 0; haze < HAZE_ALPHAS.length; haze++) {
            // Haze tier 0 stays fully transparent. The other tiers tint with the band's darkest
            // color.
            int hazeColor = (haze == 0) ? 0x00000000 : PixelMath.withAlpha(colors[0], HAZE_ALPHAS[haze]);
            for (int state = 0; state < LEVEL_STATES; state++) {
                // even states (clear above) use the lighter color of their level
                int color = 0;
                // States 1/2 map to level 1, 3/4 to level 2, 5/6 to level 3 and 7/8 to level 4.
                // Bands with only three alphas leave states 7 and 8 transparent.
                int level = (state + 1) / 2;
                if (state > 0 && level <= alphas.length) {
                    boolean clearAbove = (state & 1) == 0;
                    // Clear above picks colors[level] and fog above picks colors[level - 1], both
                    // capped at index 2. Example: state 4 uses colors[2] and state 3 uses
                    // colors[1].
                    color = PixelMath.withAlpha(colors[Math.min(2, level - (clearAbove ? 0 : 1))],
                            alphas[level - 1]);
                }
                // Precomputing the blend means paint only does a table lookup per pixel.
                composite[haze * LEVEL_STATES + state] = PixelMath.blendOver(hazeColor, color);
            }
        }
    }

    /** First screen row of this band. */
    int top(int screenHeight) {
        return Math.round(this.topFraction * screenHeight);
    }

    /** Last screen row (exclusive) of this band, never below the screen. */
    int bottom(int screenHeight) {
        return Math.min(screenHeight, Math.round(this.bottomFraction * screenHeight));
    }

    /**
     * Starts building the noise for the given number of rows in the background, once per larger request.
     *
     * @return whether noise covering that many rows is ready
     */
    boolean prepareNoise(int bottom) {
        Noise ready = this.noise;
        if (ready != null && ready.rows >= bottom) return true;
        // Only a larger row count queues another build, so repeated calls don't flood the
        // executor. A build that fails is not queued again for the same or a smaller count.
        if (bottom > this.requestedRows) {
            this.requestedRows = bottom;
            noiseBuilder.execute(() -> {
                try {
                    this.publish(new Noise(
                            noiseTexture(this.seed, this.cellHeight, bottom),
                            noiseTexture(this.seed + 3, this.cellHeight * 0.8f, bottom),
                            bottom));
                } catch (Exception ex) {
                    LOGGER.error("[FANCYMENU] Failed to build the noise of a fog layer!", ex);
                }
            });
        }
        // The executor may already have finished the build, so the field is read again.
        ready = this.noise;
        return ready != null && ready.rows >= bottom;
    }

    /** Publishes a finished noise; never replaces one that covers more rows. */
    private synchronized void publish(@NotNull Noise built) {
        Noise current = this.noise;
        if (current == null || built.rows > current.rows) this.noise = built;
    }

    int offsetA(float time) {
        return PixelMath.floor(time * this.speed);
    }

    int offsetB(float time) {
        // Drifting at 0.45 of the speed makes the second texture slide against the first.
        return PixelMath.floor(time * this.speed * 0.45f);
    }

    /** Slow modulation of the fog threshold, with its own phase per band so the bands don't pulse in sync. */
    float thresholdWave(float time) {
        // Shifts the threshold by at most ±0.015, with a period of 2π / 0.25 ≈ 25 time units.
        return 0.015f * (float) Math.sin(time * 0.25f + this.speed);
    }

    /**
     * Shades rows [r0, r1) and columns [x0, x1) into the pixel and level buffers.
     * Does nothing until noise covering the rows is ready.
     */
    void paint(@NotNull int[] pixels, @NotNull byte[] levels, int width, int bottom, int r0, int r1, int x0, int x1,
               int offsetA, int offsetB, float thresholdWave, int top, float clearX, float clearY) {
        Noise ready = this.noise;
        // Here bottom is the band's row count, so the noise must cover every row being painted.
        if (ready == null || ready.rows < bottom) return;

        float[] a = ready.first, b = ready.second;
        int[] composite = this.composite;

        boolean clearing = !Float.isNaN(clearX);
        for (int r = r0; r < r1; r++) {
            // v runs from 0 at the band's first row toward 1 at its last.
            float v = (float) r / bottom;
            // density envelope: the ground band thickens toward the bottom, the others are densest in the middle
            float envelope = this.ground ? (0.55f + 0.75f * v) : (float) Math.pow(Math.sin(Math.PI * v), 0.7);
            // A weak envelope raises the threshold by up to 0.42, thinning the fog. For the ground
            // band at the bottom: 0.50 - 0.3 * 0.42 = 0.374.
            float thr = this.threshold + (1.0f - envelope) * 0.42f + thresholdWave;

            float aCap = thr + 0.030f;
            float aBase = thr + 0.075f;
            float aShade = thr + 0.150f;

            // Noise rows are TEXTURE_WIDTH wide, while pixel rows are screen width wide.
            int rowA = r * TEXTURE_WIDTH;
            int dst = r * width;

            int cx0 = x1, cx1 = x1; //empty span - only non-empty when the radius touches this row
            float clearRowDistSq = 0f;
            if (clearing) {
                // top + r converts the band row into a screen y, matching clearY.
                float dy = (top + r) - clearY;
                clearRowDistSq = dy * dy;
                if (clearRowDistSq < CLEAR_RADIUS_SQUARED) {
                    float halfSpan = (float) Math.sqrt(CLEAR_RADIUS_SQUARED - clearRowDistSq);
                    cx0 = Math.max(x0, PixelMath.floor(clearX - halfSpan));
                    // The span is widened by a pixel past the floored edge. The exact circle test
                    // below still decides each pixel.
                    cx1 = Math.min(x1, PixelMath.floor(clearX + halfSpan) + 2);
                }
            }

            for (int x = x0; x < x1; x++) {
                float erase = 0f;
                if (x >= cx0 && x < cx1) {
                    float dx = x - clearX;
                    float erasedCircleDistSquared = dx * dx + clearRowDistSq;
                    if (erasedCircleDistSquared < CLEAR_RADIUS_SQUARED)
                        erase = (1f - erasedCircleDistSquared / CLEAR_RADIUS_SQUARED) * CLEAR_STRENGTH;
                }
                // The & mask works because 512 is a power of two. It also wraps negative sums into
                // 0..511.
                float noiseA = a[rowA + ((x + offsetA) & TEXTURE_MASK)];
                float hole = 0.55f * noiseA
                        + 0.45f * b[rowA + ((x + SECOND_TEXTURE_SHIFT + offsetB) & TEXTURE_MASK)]
                        - erase;
                int level;
                // Only the ground band reaches level 4, matching its four alphas.
                if (this.ground && hole > aShade) level = 4;
                else if (hole > aBase) level = 3;
                else if (hole > aCap) level = 2;
                else if (hole > thr) level = 1;
                else level = 0;

                // ground haze tier: rises toward the bottom, varied by the noise and reduced inside the cleared area
                int haze = 0;
                if (this.ground) {
                    // For example, v = 0.8 with noiseA = 0.5 and no clearing gives 0.8, which is
                    // tier 3.
                    float hazeValue = v + (noiseA - 0.5f) * 0.70f - erase * 1.6f;
                    haze = hazeValue > 0.72f ? 3 : hazeValue > 0.46f ? 2 : hazeValue > 0.20f ? 1 : 0;
                }

                int state = 0;
                if (level > 0) {
                    // odd states mark pixels with fog directly above them
                    boolean occluded = r > 0 && levels[dst + x - width] != 0;
                    state = level * 2 - (occluded ? 1 : 0);
                }
                pixels[dst + x] = composite[haze * LEVEL_STATES + state];
                // The level is stored so the next row and later partial repaints can check for fog
                // above.
                levels[dst + x] = (byte) level;
            }
        }
    }

    /**
     * Builds one height-field (0..1) that repeats horizontally: a domain-warped sum of three
     * value noise octaves with decreasing cell sizes.
     */
    @NotNull
    static float[] noiseTexture(int seed, float cellHeight, int rows) {
        float[] texture = new float[TEXTURE_WIDTH * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < TEXTURE_WIDTH; x++) {
                // The warp moves x by up to ±17 px and y by up to ±cellHeight / 4, which bends the
                // straight cell edges.
                float warpX = x + 34f * (tiledNoise(x, y, 128, cellHeight * 1.6f, seed + 500) - 0.5f);
                float warpY = y + (cellHeight * 0.5f) * (tiledNoise(x, y, 64, cellHeight * 2.0f, seed + 700) - 0.5f);
                texture[y * TEXTURE_WIDTH + x] =
                        0.56f * tiledNoise(warpX, warpY, 128, cellHeight, seed)
                                + 0.29f * tiledNoise(warpX, warpY, 64, cellHeight * 0.55f, seed + 1000)
                                + 0.15f * tiledNoise(warpX, warpY, 32, cellHeight * 0.3f, seed + 2000);
            }
        }
        return texture;
    }

    /**
     * Value noise with a quintic fade that repeats every {@value #TEXTURE_WIDTH} px in x.
     */
    static float tiledNoise(float x, float y, int cellWidth, float cellHeight, int seed) {
        float gx = x / cellWidth;
        float gy = y / cellHeight;
        int xi = PixelMath.floor(gx);
        int yi = PixelMath.floor(gy);
        float fx = gx - xi;
        float fy = gy - yi;
        // This is the quintic fade 6t^5 - 15t^4 + 10t^3. Its first and second derivatives are zero
        // at the cell edges.
        float u = fx * fx * fx * (fx * (fx * 6f - 15f) + 10f);
        float v = fy * fy * fy * (fy * (fy * 6f - 15f) + 10f);
        // cellWidth must divide 512 (128, 64 and 32 do). For 128 the period is 4 cells, so column
        // 512 reads the same lattice as column 0.
        int period = TEXTURE_WIDTH / cellWidth;
        // Adding the seed after wrapping offsets the hashed lattice columns while keeping the wrap
        // intact.
        int left = Math.floorMod(xi, period) + seed;
        int right = Math.floorMod(xi + 1, period) + seed;
        float lowerLeft = PixelMath.latticeHash(left, yi);
        float lowerRight = PixelMath.latticeHash(right, yi);
        float upperLeft = PixelMath.latticeHash(left, yi + 1);
        float upperRight = PixelMath.latticeHash(right, yi + 1);
        // Bilinear interpolation of the four corners, written out with the faded weights u and v.
        return lowerLeft + (lowerRight - lowerLeft) * u + (upperLeft - lowerLeft) * v
                + (lowerLeft - lowerRight - upperLeft + upperRight) * u * v;
    }

    /** Two height-fields that drift against each other; rows is how many rows they cover. */
    private record Noise(@NotNull float[] first, @NotNull float[] second, int rows) {}

}
