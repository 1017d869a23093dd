package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.aurora;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * One curtain of the aurora.
 *
 * <p>The curtain edge is made of two layered sine waves. From every column of that edge a ray
 * rises upwards over a faint wash band; a drifting noise field decides how bright each column
 * is and with that how far its ray reaches.</p>
 *
 * <p>All colors come from the precomputed composite table of {@link AuroraPalette}, indexed by
 * a wash state and a ray state, so every pixel is a single table lookup.</p>
 */
final class AuroraCurtain {

    /**
     * Lookup tables over the normalized ray altitude u = distance / ray length: the alpha
     * falloff of the ray and the ray state of its tone. Both tables share the 4096 entry grid.
     */
    private static final int RAY_STEPS = 4096;
    /**
     * One entry more than RAY_STEPS so that u = 1.0 has a slot. Both tables are indexed by (int)
     * (u * RAY_STEPS).
     */
    private static final float[] RAY_FALLOFF = new float[RAY_STEPS + 1];
    private static final int[] RAY_TONE_STATE = new int[RAY_STEPS + 1];

    static {
        for (int i = 0; i <= RAY_STEPS; i++) {
            double u = i / (double) RAY_STEPS;
            RAY_FALLOFF[i] = (float) Math.pow(1.0 - u, 1.2);
            // Clamped to 8, the last ramp tone, because u = 1.0 would give 9. Example: u = 0.5
            // gives 0.5^0.8 * 9 ≈ 5.17, so tone 5.
            int tone = Math.min(8, (int) Math.floor(Math.pow(u, 0.8) * 9.0));
            // Step 0 stores the base state of the tone. Adding a step of 1 .. 6 later gives the
            // same result as rayState(tone, step).
            RAY_TONE_STATE[i] = AuroraPalette.rayState(tone, 0);
        }
    }

    private final float baseY;
    private final float amplitude;
    private final float frequency;
    private final float speed;
    private final float rayHeight;
    private final float phase;
    private final int direction;
    private final float strength;

    AuroraCurtain(float baseY, float amplitude, float frequency, float speed, float rayHeight, float phase, int direction, float strength) {
        this.baseY = baseY;
        this.amplitude = amplitude;
        this.frequency = frequency;
        this.speed = speed;
        this.rayHeight = rayHeight;
        this.phase = phase;
        this.direction = direction;
        this.strength = strength;
    }

    /**
     * The lowest stage row this curtain's edge can reach; the overlay sizes its canvases from
     * the largest value of all curtains.
     */
    float lowestStageRow() {
        // The edge is baseY + amplitude * sin + 0.45 * amplitude * sin, so it can sink at most
        // 1.45 amplitudes below baseY. Example: 79 + 10 * 1.45 = 93.5.
        return baseY + amplitude * 1.45f;
    }

    void render(@NotNull int[] pixels, int width, int height, float time, float scaleY, @NotNull AuroraPalette palette) {
        // Skipped columns are never written, so the whole canvas must be cleared first or the
        // previous frame would show through.
        Arrays.fill(pixels, 0, width * height, 0);
        int[] composite = palette.composite;
        float rayBase = this.rayHeight * scaleY;
        {
            double mainFirst = time * this.speed + this.phase;
            double mainSecond = -time * this.speed * 1.3f + this.phase * 2.3f;
            double mainSin = Math.sin(mainFirst);
            double mainCos = Math.cos(mainFirst);
            double rippleSin = Math.sin(mainSecond);
            double rippleCos = Math.cos(mainSecond);
            double stepSin = Math.sin(this.frequency);
            double stepCos = Math.cos(this.frequency);
            double rippleStepSin = Math.sin(this.frequency * 2.7f);
            double rippleStepCos = Math.cos(this.frequency * 2.7f);
            float rippleAmplitude = this.amplitude * 0.45f;
            // both waves advance one column per step through the angle addition identities,
            // so no sin/cos is evaluated per column
            float y = this.baseY + this.amplitude * (float) mainSin + rippleAmplitude * (float) rippleSin;
            for (int x = 0; x < width; x++) {
                // previousY is the edge of column x. After the rotation below, y holds column x +
                // 1, so the difference between them is the local slope.
                float previousY = y;
                double nextMain = mainSin * stepCos + mainCos * stepSin;
                mainCos = mainCos * stepCos - mainSin * stepSin;
                mainSin = nextMain;
                double nextRipple = rippleSin * rippleStepCos + rippleCos * rippleStepSin;
                rippleCos = rippleCos * rippleStepCos - rippleSin * rippleStepSin;
                rippleSin = nextRipple;
                y = this.baseY + this.amplitude * (float) mainSin + rippleAmplitude * (float) rippleSin;

                // drifting noise decides how bright this column is
                float noise = PixelMath.clamp((PixelMath.valueNoise(x * 0.011f + time * 0.045f * this.direction, this.phase * 3.1f) - 0.14f) * 2.3f, 0.0f, 1.0f);
                float brightness = noise * this.strength;
                if (brightness <= 0.0f) continue; // column stays fully transparent

                // steep edge sections brighten and lengthen their rays
                float fold = PixelMath.clamp(Math.abs(y - previousY) * 1.7f, 0.0f, 1.0f);
                // two octave ray texture
                float ray = 0.55f * PixelMath.valueNoise(x * 0.42f + time * 0.3f * this.direction, this.phase + 7.0f)
                        + 0.45f * PixelMath.valueNoise(x * 0.11f - time * 0.07f, this.phase + 13.0f);
                float pulse = brightness * (0.55f + 0.75f * ray) * (1.0f + fold * 0.8f);

                // Canvas row of the edge. Row k of the ray lands at canvas y = wash - k, which is
                // why index moves up by width per row.
                int wash = Math.round(previousY * scaleY);
                // faint columns shorten their rays smoothly
                float tail = PixelMath.smoothstep(brightness / 0.45f);
                float reach = rayBase * (0.5f + 0.5f * brightness) * (0.55f + 0.8f * ray) * (1.0f + fold * 0.4f) * tail;

                if (reach < 1.0f) continue; // ray shorter than one pixel
                float wash1 = reach * 1.15f;                // wash band height
                // Zero while brightness <= 0.42, and the full wash band from brightness 0.67 on.
                float depth = wash1 * PixelMath.clamp((brightness - 0.42f) / 0.25f, 0.0f, 1.0f);
                // relative altitude below which a faded ray still keeps its faintest step
                float glimmer = 0.45f * PixelMath.clamp((1.0f - tail) * 3.0f, 0.0f, 1.0f);
                // row frontiers of the wash states
                int s1Min = -Math.min(2, (int) wash1);
                int s2Start = (int) Math.ceil(wash1);
                int s3Start = (int) Math.ceil(reach * 0.5f);
                int s4Start = (int) Math.ceil(depth);
                int s5Start = (int) Math.floor(wash1 * 0.85f) + 1;
                int rayEnd = (int) Math.ceil(reach);
                float falloffScale = 1.0f / reach;
                // At brightness 1 and full falloff this reaches 6.2, which truncates to the top
                // step 6.
                float split = brightness * 6.2f;
                int crest1 = (brightness > 0.5f) ? AuroraPalette.RAY_GLOW_NEAR : 0;
                int crest2 = (brightness > 0.8f) ? AuroraPalette.RAY_GLOW_FAR : 0;
                // row k is k pixels above the edge; clip the range to the canvas
                int minRow = Math.max(-2, wash - height + 1);
                // wash1 >= reach, so s2Start >= rayEnd and the wash band bounds the column. wash +
                // 1 stops at canvas row 0.
                int maxRow = Math.min(Math.max(s2Start, rayEnd), wash + 1);
                int index = (wash - minRow) * width + x;
                int row = minRow;
                // the two rows below the edge: wash plus the glow states
                for (; row < 0 && row < maxRow; row++, index -= width) {
                    int washState = row >= s1Min ? washState(row, s3Start, s4Start, s5Start) : 0;
                    // Row -1 gets the near glow above brightness 0.5, and row -2 the far glow
                    // above 0.8.
                    int glow = (row == -1) ? crest1 : crest2;
                    pixels[index] = composite[washState * AuroraPalette.RAY_STATES + glow];
                }
                // the first rows of the ray take a flat step derived from the brightness
                for (; row < 2 && row < maxRow; row++, index -= width) {
                    int rayState = 0;
                    if (row < rayEnd) {
                        // Example: brightness 0.5 gives split 3.1, times 1.35 is 4.185, so tone 4.
                        // That maps to ramp tone 1 at step 4.
                        int tone = Math.min(6, (int) (split * 1.35f));
                        if (tone < 1 && row * falloffScale < glimmer) tone = 1;
                        if (tone > 0) rayState = AuroraPalette.rayState(tone >= 5 ? 0 : tone >= 3 ? 1 : 2, tone);
                    }
                    int washState = row < s2Start ? washState(row, s3Start, s4Start, s5Start) : 0;
                    pixels[index] = composite[washState * AuroraPalette.RAY_STATES + rayState];
                }
                // ray body: alpha falls off and the tone shifts with the altitude
                for (; row < rayEnd && row < maxRow; row++, index -= width) {
                    float v = row * falloffScale;
                    // row < rayEnd = ceil(reach), so v < 1 and the index stays inside the table.
                    int step = (int) (split * RAY_FALLOFF[(int) (v * RAY_STEPS)]);
                    // rayState only covers steps 1 .. 6.
                    if (step > 6) step = 6;
                    if (step < 1 && v < glimmer) step = 1;
                    int rayState = (step > 0) ? RAY_TONE_STATE[(int) (v * RAY_STEPS)] + step : 0;
                    pixels[index] = composite[washState(row, s3Start, s4Start, s5Start) * AuroraPalette.RAY_STATES + rayState];
                }
                // wash only, above the end of the ray
                for (; row < maxRow; row++, index -= width) {
                    pixels[index] = composite[washState(row, s3Start, s4Start, s5Start) * AuroraPalette.RAY_STATES];
                }
            }
        }
    }

    /**
     * The +4 switches to the high wash color. The +1 past coreEnd and the +2 at the faint top pick
     * the lower alpha levels.
     */
    private static int washState(int k, int upper, int coreEnd, int faint) {
        return 1 + (k >= upper ? 4 : 0) + (k >= coreEnd ? 1 : 0) + (k >= faint ? 2 : 0);
    }
}
