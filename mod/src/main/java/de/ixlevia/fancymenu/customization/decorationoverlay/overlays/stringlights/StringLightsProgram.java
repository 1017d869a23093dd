package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.stringlights;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;

import org.jetbrains.annotations.NotNull;

/**
 * The bulb programs.
 *
 * <p>Animated programs are one formula per bulb over the elapsed seconds:
 * nothing accumulates, the same seconds always show the same frame. The
 * sag is a cosine dip whose chance, length, placement and depth are hashed
 * per time slot.
 */
public enum StringLightsProgram {

    /** Every bulb bright, with occasional sags. */
    ON("on"),
    /** Every bulb bright. */
    FULLY_LIT("fully_lit"),
    /** Every bulb at the lit level. */
    HALF_LIT("half_lit"),
    /** Every bulb dim. */
    OFF("off"),
    /** Switches between twinkle, chase, alternate and breathe every few seconds. */
    CYCLE("cycle"),
    /** Mostly lit bulbs, randomly flickering dim or bright. */
    TWINKLE("twinkle"),
    /** A light running along the string: bright, lit, then dim. */
    CHASE("chase"),
    /** Every-other-bulb parity dance - one half bright, the other dark. */
    ALTERNATE("alternate"),
    /** All bulbs slowly stepping dim -> lit -> bright -> lit. */
    BREATHE("breathe");

    /** How long {@link #CYCLE} stays on each program. */
    public static final float CYCLE_SECONDS = 7.0f;

    /** Brightness levels. */
    public static final int DIM = 0;
    /**
     * These values index the BulbRamp palette arrays and the halo sprite arrays, so they must stay
     * 0, 1 and 2.
     */
    public static final int LIT = 1;
    public static final int BRIGHT = 2;

    /**
     * Visited in this order, each for CYCLE_SECONDS, so a full round takes 28 s.
     */
    private static final StringLightsProgram[] CYCLED = {
            TWINKLE, CHASE, ALTERNATE, BREATHE,
    };

    // One breath every two seconds, split into these steps.
    private static final int[] BREATHE_LEVELS = {DIM, LIT, BRIGHT, BRIGHT, LIT};

    // Per sag slot one hash decides whether a bulb sags, others pick the
    // sag's length, its start within the slot and its depth.
    private static final float SAG_SLOT_SECONDS = 7.0f;
    private static final float SAG_CHANCE = 0.25f;
    private static final float SAG_MIN_SECONDS = 2.5f;
    private static final float SAG_MAX_SECONDS = 4.5f;
    private static final float SAG_MIN_DEPTH = 0.45f;

    @NotNull
    private final String name;

    StringLightsProgram(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    @NotNull
    public String getLocalizationKey() {
        return "fancymenu.decoration_overlays.string_lights.program." + this.name;
    }

    /** The concrete program behind the cycle slot; a plain program is itself. */
    @NotNull
    public StringLightsProgram resolve(float cycleSeconds) {
        if (this != CYCLE) return this;
        // floorMod keeps negative times in range. For example, 15 s gives slot 2 (ALTERNATE), and
        // -1 s gives slot -1, which maps to 3 (BREATHE).
        return CYCLED[Math.floorMod(PixelMath.floor(cycleSeconds / CYCLE_SECONDS), CYCLED.length)];
    }

    /** The animation level (DIM/LIT/BRIGHT) for {@code bulb}; an unresolved CYCLE twinkles. */
    public int level(int bulb, int string, float seconds) {
        return switch (this) {
            case ON, FULLY_LIT -> BRIGHT;
            case HALF_LIT -> LIT;
            case OFF -> DIM;
            case CYCLE, TWINKLE -> {
                // The level is redrawn four times a second. Keys stay distinct between strings
                // only while bulb is below 40.
                float h = PixelMath.hash(bulb + string * 40, PixelMath.floor(seconds * 4.0f));
                // Below 0.10 dims and above 0.88 brightens; everything in between stays lit.
                yield h < 0.10f ? DIM : h > 0.88f ? BRIGHT : LIT;
            }
            case CHASE -> {
                // The pattern moves 7 bulbs per second with a period of 4: bright, lit, dim, dim.
                int step = Math.floorMod(bulb - PixelMath.floor(seconds * 7.0f), 4);
                yield step == 0 ? BRIGHT : step == 1 ? LIT : DIM;
            }
            case ALTERNATE -> {
                // The halves swap 1.6 times per second.
                int parity = (bulb + PixelMath.floor(seconds * 1.6f)) & 1;
                yield parity != 0 ? BRIGHT : DIM;
            }
            case BREATHE -> {
                float phase = seconds * 0.5f;
                float cycle = phase - (float) Math.floor(phase);
                // Each breath lasts 2 s, with 0.4 s per step. The min guards against rounding that
                // would push the index to 5.
                yield BREATHE_LEVELS[Math.min(BREATHE_LEVELS.length - 1, (int) (cycle * BREATHE_LEVELS.length))];
            }
        };
    }

    /**
     * Sag amount for {@code bulb}: occasionally a cosine dip, 0 at its
     * start and end and deepest mid-span. Only [ON] sags.
     */
    public float sag(int bulb, int string, float seconds) {
        if (this != ON) return 0.0f;
        // Keys differ per bulb and string, so bulbs sag independently.
        int slot = PixelMath.floor(seconds / SAG_SLOT_SECONDS);
        // Strings are spaced 100 keys apart, so bulbs sag independently.
        float key = bulb + string * 100;
        float k = slot * 4.0f;
        if (PixelMath.hash(key, k) >= SAG_CHANCE) return 0.0f;
        float duration = PixelMath.lerp(SAG_MIN_SECONDS, SAG_MAX_SECONDS, PixelMath.hash(key, k + 1.0f));
        float start = slot * SAG_SLOT_SECONDS
                + PixelMath.hash(key, k + 2.0f) * (SAG_SLOT_SECONDS - duration);
        float t = (seconds - start) / duration;
        if (t <= 0.0f || t >= 1.0f) return 0.0f;
        float depth = PixelMath.lerp(SAG_MIN_DEPTH, 1.0f, PixelMath.hash(key, k + 3.0f));
        // The factor 6.2831855 is 2π, so 0.5 - 0.5cos is 0 at both ends and 1 at t = 0.5. Peak sag
        // is therefore depth, between 0.45 and 1.
        return depth * (0.5f - 0.5f * (float) Math.cos(t * 6.2831855f));
    }

}
