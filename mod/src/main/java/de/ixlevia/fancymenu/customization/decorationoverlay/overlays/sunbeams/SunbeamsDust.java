package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.sunbeams;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPointer;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import org.jetbrains.annotations.NotNull;

/**
 * Dust motes drifting through the beams with a lazy sway. Motes are only drawn
 * where a beam lights the scene. Most motes are steady dots, some twinkle
 * white, and a few are round motes that briefly flash into a small star.
 */
final class SunbeamsDust {

    /** Mote count on the reference stage. */
    private static final int STAGE_MOTES = 260;
    /**
     * Reference stage is 360 x 360 scene pixels. Mote count and stir reach are scaled against this
     * area.
     */
    static final float STAGE_AREA = 360f * 360f;

    /** Reach of a pointer stir on the stage, and how hard it pushes the dust it lands on. */
    static final float STIR_RADIUS = 24f;
    private static final float STIR_STRENGTH = 90f;
    /** Exponential decay rate of the stir kick, per second. */
    private static final float STIR_DAMPING = 1.6f;

    static final byte KIND_SPECK = 0;
    static final byte KIND_TWINKLE = 1;
    static final byte KIND_CROSS = 2;

    /** A round mote: bright core, one step of falloff in the palette's half tones. */
    static final PixelSprite MOTE = PixelSprite.of(
            ".1.",
            "121",
            ".1."
    );

    /** Glint stars: 3 px, 5 px, 7 px across. */
    static final PixelSprite[] GLINTS = {
            PixelSprite.of(
                    ".2.",
                    "232",
                    ".2."
            ),
            PixelSprite.of(
                    "..1..",
                    "..2..",
                    "12321",
                    "..2..",
                    "..1.."
            ),
            PixelSprite.of(
                    "...1...",
                    "...2...",
                    "..121..",
                    "1223221",
                    "..121..",
                    "...2...",
                    "...1..."
            )
    };

    int count = 0;
    /** Mote positions in scene pixel space, kept fractional: the stroll is slow and integer steps would stutter. */
    float[] x = new float[0];
    float[] y = new float[0];
    /** Lazy drift on top of the stir displacement, in scene px/s. */
    private float[] velocityX = new float[0];
    private float[] velocityY = new float[0];
    /** Momentary velocity from pointer stirs, decaying in {@link #update}. */
    float[] stirX = new float[0];
    float[] stirY = new float[0];
    private float[] sway = new float[0];
    private float[] twinkle = new float[0];
    private float[] twinkleSpeed = new float[0];
    private byte[] kind = new byte[0];

    void setup(int sceneWidth, int sceneHeight, @NotNull PixelRandom random) {
        float area = sceneWidth * sceneHeight;
        float ratio = area / STAGE_AREA;
        // Smaller scenes scale the count linearly and larger ones by the square root, so big
        // scenes are not flooded. A 720 x 720 scene has ratio 4 and gets 260 * 2 = 520 motes,
        // while 180 x 180 gets 65. There is always at least one mote, even for a zero-sized scene.
        int count = Math.max(1, Math.round(STAGE_MOTES * (ratio <= 1f ? ratio : (float) Math.sqrt(ratio))));
        this.count = count;

        x = new float[count];
        y = new float[count];
        velocityX = new float[count];
        velocityY = new float[count];
        stirX = new float[count];
        stirY = new float[count];
        sway = new float[count];
        twinkle = new float[count];
        twinkleSpeed = new float[count];
        kind = new byte[count];

        for (int i = 0; i < count; i++) {
            x[i] = random.range(0, sceneWidth);
            y[i] = random.range(0, sceneHeight);
            velocityX[i] = random.range(-2.5f, 2.5f);
            velocityY[i] = random.range(-3f, 1.2f);
            sway[i] = random.range(0, 6.2831855f);
            twinkle[i] = random.range(0, 6.2831855f);
            twinkleSpeed[i] = random.range(1.2f, 3.2f);
            // The second chance only runs for non-crosses: 10% cross, 0.9 * 35% = 31.5% twinkle,
            // the remaining 58.5% speck.
            kind[i] = random.chance(0.10f) ? KIND_CROSS : random.chance(0.35f) ? KIND_TWINKLE : KIND_SPECK;
        }
    }

    void update(float delta, @NotNull PixelPointer pointer, int sceneWidth, int sceneHeight) {
        // Computed once per frame from delta, so the decay does not depend on frame rate. After
        // one second a kick is down to e^-1.6, about 20%.
        float damping = (float) Math.exp(-STIR_DAMPING * delta);
        boolean stirring = pointer.isInside();
        float mx = pointer.x();
        float my = pointer.y();

        for (int i = 0; i < count; i++) {
            sway[i] += delta;
            twinkle[i] += twinkleSpeed[i] * delta;

            // A nearby pointer kicks the mote radially away; the kick fades to
            // zero at STIR_RADIUS. (dx, dy) points from the pointer to the mote,
            // so the kick is simply that unit vector, scaled.
            if (stirring) {
                float dx = x[i] - mx;
                float dy = y[i] - my;
                float q = dx * dx + dy * dy;
                // Motes right under the pointer are skipped because their direction is undefined
                // and dx / d would blow up. The push falls off linearly: at d = 12 it is half of
                // STIR_STRENGTH per second.
                if (q < STIR_RADIUS * STIR_RADIUS && q > 0.01f) {
                    float d = (float) Math.sqrt(q);
                    float push = (1f - d / STIR_RADIUS) * STIR_STRENGTH * delta;
                    stirX[i] += dx / d * push;
                    stirY[i] += dy / d * push;
                }
            }
            stirX[i] *= damping;
            stirY[i] *= damping;

            // Different sway rates on x (0.7) and y (0.5) keep the motes from tracing a fixed
            // line. The sway adds up to 3 and 2 px/s.
            float nx = x[i] + (velocityX[i] + stirX[i] + (float) Math.sin(sway[i] * 0.7f) * 3f) * delta;
            float ny = y[i] + (velocityY[i] + stirY[i] + (float) Math.cos(sway[i] * 0.5f) * 2f) * delta;
            // Wrap around the edges instead of respawning.
            if (nx < 0f) nx += sceneWidth;
            else if (nx >= sceneWidth) nx -= sceneWidth;
            // A single wrap per axis, so one frame's move must stay under a scene width or height.
            if (ny < 0f) ny += sceneHeight;
            else if (ny >= sceneHeight) ny -= sceneHeight;
            // Clamped to just below the edge so (int) x never equals sceneWidth. That would index
            // the next row of levels. The clamp also catches float rounding of a tiny negative nx
            // plus sceneWidth.
            x[i] = PixelMath.clamp(nx, 0f, Math.nextDown((float) sceneWidth));
            y[i] = PixelMath.clamp(ny, 0f, Math.nextDown((float) sceneHeight));
        }
    }

    void draw(@NotNull PixelGraphics graphics, @NotNull byte[] levels, int sceneWidth, @NotNull SunbeamsPalette palette) {
        for (int i = 0; i < count; i++) {
            int px = (int) x[i];
            int py = (int) y[i];
            // levels is row-major with a stride of sceneWidth.
            int index = py * sceneWidth + px;
            if (index < 0 || index >= levels.length) continue;
            int level = levels[index];
            if (level <= 0) continue; // no beam here, no dust

            float wave = (float) Math.sin(twinkle[i]);
            byte k = kind[i];
            if (k == KIND_CROSS) {
                // only the peak of the wave glitters, otherwise it is a round mote
                if (wave > 0.93f && level > 1) {
                    PixelSprite glint = GLINTS[1];
                    graphics.sprite(glint, palette.glint, px - (glint.width() >> 1), py - (glint.height() >> 1));
                } else {
                    // The 3 x 3 MOTE is offset by one pixel so its centre lands on the mote. level
                    // is 1..5 here, matching mote[].
                    graphics.sprite(MOTE, palette.mote[level], PixelMath.floor(x[i] - 1), PixelMath.floor(y[i] - 1));
                }
            } else if (k == KIND_TWINKLE && wave > 0.6f) {
                // flash pure white
                graphics.pixel(px, py, 0xFFFFFFFF);
            } else {
                graphics.pixel(px, py, palette.moteDot[level]);
            }
        }
    }
}
