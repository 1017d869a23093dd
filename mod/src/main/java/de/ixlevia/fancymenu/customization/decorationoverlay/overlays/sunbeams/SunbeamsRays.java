package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.sunbeams;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The ray model: a number of rays spread over the fan, each slowly fading in
 * and out on its own and wandering slightly around its angle. Their strength
 * and reach are folded into two per-bin tables once per frame, so painting is
 * one table fetch, one LUT read and a step lookup per pixel.
 */
final class SunbeamsRays {

    private static final int STAGE_RAYS = 14;
    /** Fan opening on the reference stage, in radians. */
    private static final float STAGE_FAN = (float) Math.toRadians(67.5);

    private static final float DEGREES = (float) (Math.PI / 180.0);

    private static final int STEP_SCALE = 50;
    /** The five level cuts of {@link #step}, baked into one 51-entry table: 0..6 -> 0, 7..14 -> 1, ... 45..50 -> 5. */
    private static final byte[] STEPS = new byte[STEP_SCALE + 1];
    static {
        // Light below 7/50 = 0.14 paints nothing, and each further cut needs a wider band.
        int[] cuts = { 7, 15, 24, 34, 45 };
        for (int i = 0; i <= STEP_SCALE; i++) {
            int step = 0;
            for (int cut : cuts) {
                if (i >= cut) step++;
            }
            STEPS[i] = (byte) step;
        }
    }

    /** Resolution of the falloff table. */
    private static final int POWER_STEPS = 4096;
    /** x * sqrt(sqrt(x)), i.e. x^1.25, fetched by fractional position. */
    private static final float[] FADE = new float[POWER_STEPS + 1];
    static {
        for (int i = 0; i <= POWER_STEPS; i++) {
            double f = i / (double) POWER_STEPS;
            FADE[i] = (float) (f * Math.sqrt(Math.sqrt(f)));
        }
    }

    /** Per bin: summed ray strength and the inverse of the strength-weighted mean reach. Cleared every frame. */
    final float[] strength = new float[2048];
    final float[] inverseReach = new float[2048];

    private int count = 0;
    private float[] angle = new float[0];      // radians
    private float[] halfWidth = new float[0];  // radians
    private float[] rayStrength = new float[0];
    private float[] reach = new float[0];      // pixels
    private float[] period = new float[0];     // seconds per life cycle
    private float[] phase = new float[0];      // sin phase of the heading wander
    private float[] progress = new float[0];
    private float[] envelope = new float[0];

    void setup(float fanWidth, float scale, @NotNull PixelRandom random) {
        // At least four rays. A 67.5 degree fan gets 14, and a 135 degree fan gets 28.
        int rays = Math.max(4, Math.round(STAGE_RAYS * fanWidth / STAGE_FAN));
        this.count = rays;
        this.angle = new float[rays];
        this.halfWidth = new float[rays];
        this.rayStrength = new float[rays];
        this.reach = new float[rays];
        this.period = new float[rays];
        this.phase = new float[rays];
        this.progress = new float[rays];
        this.envelope = new float[rays];
        for (int i = 0; i < rays; i++) {
            roll(i, fanWidth, scale, random);
            // staggered lifetimes: a fresh cast of rays fades in at once otherwise
            this.progress[i] = random.next();
        }
    }

    int count() {
        return this.count;
    }

    private void roll(int i, float fanWidth, float scale, @NotNull PixelRandom random) {
        float kind = random.next();
        // Evenly spread over the fan, with a little jitter.
        this.angle[i] = fanWidth * (i + 0.5f) / this.count + random.range(-2f, 2f) * DEGREES;
        this.period[i] = random.range(16f, 34f);
        this.phase[i] = random.range(0f, 6.2831855f);
        // Three kinds of ray, each with its own width, strength and reach.
        if (kind < 0.25f) { // broad
            this.halfWidth[i] = random.range(2.6f, 3.6f) * DEGREES;
            this.rayStrength[i] = random.range(0.75f, 1f);
            this.reach[i] = random.range(760f, 1150f) * scale;
        } else if (kind < 0.65f) { // medium
            this.halfWidth[i] = random.range(1.5f, 2.3f) * DEGREES;
            this.rayStrength[i] = random.range(0.6f, 0.9f);
            this.reach[i] = random.range(560f, 1000f) * scale;
        } else { // fine
            this.halfWidth[i] = random.range(0.7f, 1.1f) * DEGREES;
            this.rayStrength[i] = random.range(0.7f, 1.05f);
            this.reach[i] = random.range(460f, 820f) * scale;
        }
    }

    void update(float delta, float time, @NotNull SunbeamsRig rig, float scale, float intensity, @NotNull PixelRandom random) {
        for (int i = 0; i < this.count; i++) {
            // The envelope is 0 at progress 0 and 1, so re-rolling a ray at the wrap happens while
            // it is invisible.
            this.progress[i] += delta / this.period[i];
            if (this.progress[i] >= 1f) {
                this.progress[i] -= 1f;
                roll(i, rig.fanWidth, scale, random);
            }
            // fade-in / stay / fade-out as one smoothstep over the life cycle
            float e = Math.min(1f, 1.5f * (float) Math.sin(Math.PI * this.progress[i]));
            this.envelope[i] = e * e * (3f - 2f * e);
        }

        float[] amp = this.strength;
        float[] reachSum = this.inverseReach;
        Arrays.fill(amp, 0f);
        Arrays.fill(reachSum, 0f);
        // Must stay equal to the length of strength and inverseReach minus one.
        final int last = 2047;
        for (int i = 0; i < this.count; i++) {
            float intensityRay = this.rayStrength[i] * this.envelope[i];
            // rays this faint are skipped
            if (intensityRay <= 0.01f) continue;
            // Heading wanders by up to 0.012 rad (about 0.7 degrees) with a period of 2 * PI /
            // 0.11, about 57 s.
            float center = (this.angle[i] + (float) Math.sin(time * 0.11f + this.phase[i]) * 0.012f) * rig.binScale;
            float half = this.halfWidth[i] * rig.binScale;
            // Only bins whose centre lies inside the ray are covered. A ray narrower than one bin
            // can land on none.
            int from = Math.max(0, (int) Math.ceil(center - half));
            int to = Math.min(last, PixelMath.floor(center + half));
            for (int b = from; b <= to; b++) {
                // smooth falloff toward the ray's edge
                float u = (b - center) / half;
                // (1 - u^2)^2 is 1 at the centre and 0 at both edges, with no hard step.
                float falloff = 1f - u * u;
                float v = intensityRay * falloff * falloff;
                amp[b] += v;
                // reachSum is the strength-weighted reach sum, so amp / reachSum below is 1 /
                // weighted mean reach.
                reachSum[b] += v * this.reach[i];
            }
        }
        for (int b = 0; b <= last; b++) {
            // Empty bins keep the 0 from the fill, which also avoids 0 / 0 at the division.
            if (amp[b] <= 0f) continue;
            // Two noise layers at different scales break the beams into streaks.
            float streaks = 0.62f * PixelMath.valueNoise(b * 0.05f + time * 0.05f, 1.5f)
                    + 0.38f * PixelMath.valueNoise(b * 0.11f - time * 0.08f, 7.5f);
            // Taken before the streak scaling, so streaks change brightness but not reach.
            this.inverseReach[b] = amp[b] / reachSum[b];
            amp[b] *= (0.76f + 0.48f * streaks) * intensity;
        }
    }

    /** Glow plus this frame's beams at one beam sample, as accumulated light. */
    float lightAt(@NotNull SunbeamsRig rig, int index) {
        float light = rig.glow[index];
        int bin = rig.bins[index];
        float amp = this.strength[bin];
        if (amp > 0f) {
            // f is 1 at the fan origin and 0 at the bin's mean reach. Farther samples get no beam
            // light.
            float f = 1f - rig.distances[index] * this.inverseReach[bin];
            if (f > 0f) {
                int fi = (int) (f * POWER_STEPS);
                // FADE is x^1.25. Halfway out, 0.5^1.25 is about 0.42, so light thins faster than
                // linearly near the tip.
                light += amp * FADE[fi];
            }
        }
        return light;
    }

    /**
     * Shades and quantizes the samples in [from, to), stores each light level
     * for the mote sampler and writes the level's colour into the pixels.
     */
    void paint(@NotNull SunbeamsRig rig, int from, int to, boolean shaded,
               @NotNull byte[] levels, @NotNull int[] pixels, @NotNull int[] colors) {
        byte[] shade = rig.shade;
        for (int j = from; j < to; j++) {
            float light = lightAt(rig, j);
            if (shaded) {
                // shade factor looked up per pixel
                light *= SunbeamsRig.SHADE_LIGHT[shade[j]];
            }
            int level = step(light);
            levels[j] = (byte) level;
            pixels[j] = colors[level];
        }
    }

    /** Quantizes light into levels 0..5; light of 1 and above is level 5. */
    static int step(float light) {
        // Light above 1 is capped at entry 50. For example, light 0.5 gives 25, which is level 3.
        return STEPS[Math.min(STEP_SCALE, (int) (light * STEP_SCALE))];
    }

}
