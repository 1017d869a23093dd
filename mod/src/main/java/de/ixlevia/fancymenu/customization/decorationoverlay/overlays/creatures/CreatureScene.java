/*
 * Gives a creature simulation its view of the overlay and some sizing values. Screen size, time,
 * pointer and the random source are read from the overlay on every call. density, eventRate and
 * stageY scale numbers tuned for the stage to the current screen. beginFrame must run once per
 * frame before the simulation updates: it compares the surfaces' version with the one seen last
 * frame and sets the flag that surfacesChanged reports for the rest of that frame. pickSpot picks
 * a surface and a random x on it, and writes the result into a Spot the caller owns.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPointer;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a {@link CreatureSimulation} sees of its overlay: the screen size, time, pointer, randomness, the surfaces
 * of the screen's elements and the overlay's amount and size settings.
 */
public final class CreatureScene {

    /**
     * The stage the creature numbers are tuned for; larger screens get more creatures.
     */
    static final float STAGE_AREA = 360.0F * 360.0F;
    /**
     * Stage width, which eventRate divides by; the stage height is what stageY maps its rows from.
     */
    static final float STAGE_WIDTH = 480.0F;
    static final float STAGE_HEIGHT = 270.0F;
    /**
     * Upper clamp for density and eventRate, so a large screen gets at most four times the stage's
     * numbers.
     */
    static final float MAX_AREA_FACTOR = 4.0F;

    @NotNull
    private final CreatureDecorationOverlay<?> overlay;
    @NotNull
    private final PixelSurfaces<?> surfaces;
    /**
     * Starts at -1, and the flag at true, so the first frame counts as a change unless version()
     * returns -1.
     */
    private int surfacesVersion = -1;
    private boolean surfacesChanged = true;

    CreatureScene(@NotNull CreatureDecorationOverlay<?> overlay, @NotNull PixelSurfaces<?> surfaces) {
        this.overlay = overlay;
        this.surfaces = surfaces;
    }

    /**
     * Called once a frame before the simulation updates.
     */
    void beginFrame() {
        int version = this.surfaces.version();
        // The flag is computed before the new version is stored, so it is true for only the one
        // frame after the version changes.
        this.surfacesChanged = version != this.surfacesVersion;
        this.surfacesVersion = version;
    }

    public int width() {
        return this.overlay.getWidth();
    }

    public int height() {
        return this.overlay.getHeight();
    }

    /**
     * Seconds since the overlay started.
     */
    public float time() {
        return this.overlay.getTime();
    }

    @NotNull
    public PixelRandom random() {
        return this.overlay.random();
    }

    @NotNull
    public PixelPointer pointer() {
        return this.overlay.pointer();
    }

    /**
     * The size setting (the pixel scale of the creatures), 1 when the overlay has no size setting.
     */
    public int scale() {
        // The size option may be null; 1 lets callers multiply by the scale without a null check.
        return (this.overlay.size != null) ? this.overlay.size.get() : 1;
    }

    /**
     * The amount setting as a factor, 1 when the overlay has no amount setting.
     */
    public float amount() {
        return (this.overlay.amount != null) ? this.overlay.amount.getFactor() : 1.0F;
    }

    /**
     * The screen area relative to the stage area, 0.1 to 4.
     */
    public float density() {
        // Example: 720x360 gives 259200 / 129600 = 2.0, while 100x100 gives about 0.077 and is
        // raised to 0.1.
        return PixelMath.clamp((this.width() * (float) this.height()) / STAGE_AREA, 0.1F, MAX_AREA_FACTOR);
    }

    /**
     * How often events (groups, releases) happen relative to the stage: grows with the screen width, 0.5 to 4.
     */
    public float eventRate() {
        // Only the width counts. Example: a screen 960 wide gives 2.0, and one 200 wide gives
        // about 0.42, raised to 0.5.
        return PixelMath.clamp(this.width() / STAGE_WIDTH, 0.5F, MAX_AREA_FACTOR);
    }

    /**
     * A y position of the 270 rows high stage, scaled to the screen height.
     */
    public float stageY(float y) {
        // Example: row 135 on a screen 540 high gives 135 * 2 = 270.
        return y * (this.height() / STAGE_HEIGHT);
    }

    /**
     * A random value between min and max; the middle of both when max is not above min (a screen too small for
     * the range).
     */
    public float range(float min, float max) {
        // Example: range(40, 20) returns 30 and draws nothing from the random source.
        if (max <= min) return (min + max) * 0.5F;
        return this.random().range(min, max);
    }

    /**
     * A random step of a wandering value: at most {@code strength} per second either way.
     */
    public float jitter(float strength, float dt) {
        return this.random().range(-strength, strength) * dt;
    }

    @NotNull
    public PixelSurfaces<?> surfaces() {
        return this.surfaces;
    }

    /**
     * The surfaces of the screen's elements (without the screen floor).
     */
    @NotNull
    public List<? extends PixelSurfaces.Surface<?>> elements() {
        return this.surfaces.elements();
    }

    /**
     * True in the frame in which the surfaces got rebuilt.
     */
    public boolean surfacesChanged() {
        return this.surfacesChanged;
    }

    /**
     * If the surface is still one of the current surfaces.
     */
    public boolean isSurfaceLive(@Nullable PixelSurfaces.Surface<?> surface) {
        // A surface held across a rebuild reads as dead once all() no longer contains it, and null
        // is never live.
        return (surface != null) && this.surfaces.all().contains(surface);
    }

    /**
     * Picks a spot to land on: a surface picked by width (the floor included), and an x on it that keeps the
     * margins to its edges. The spot's y is the row above the surface.
     *
     * @param leftMargin  Room needed between the surface's left edge and the spot
     * @param rightMargin Room needed between the spot and the surface's right edge
     * @param minWidth    The narrowest surface to land on
     * @return False when the picked surface is too narrow, off-screen or empty, so nothing got picked
     */
    public boolean pickSpot(float leftMargin, float rightMargin, int minWidth, @NotNull Spot spot) {
        // Returns early when there is no surface width to pick by, so pick is only called when
        // there is something to pick.
        if (this.surfaces.totalWidth() <= 0) return false;
        PixelSurfaces.Surface<?> surface = this.surfaces.pick(this.random());
        float from = surface.x() + leftMargin;
        float to = surface.right() - rightMargin;
        // Example: with x 100, right() 120 and margins 3 and 5, x falls in 103 to 115; if the
        // margins leave no room, to is below from and the pick fails.
        if ((surface.width() < minWidth) || (to < from)) return false;
        if ((surface.restY() < 0) || (surface.restY() >= this.height())) return false;
        // spot is written only on success; after a false return it keeps its old values.
        spot.surface = surface;
        // Floored so the spot's x is a whole pixel column between from and to.
        spot.x = PixelMath.floor(this.random().range(from, to));
        spot.y = surface.restY();
        return true;
    }

    /**
     * A landing spot found by {@link #pickSpot}.
     */
    public static final class Spot {

        @Nullable
        public PixelSurfaces.Surface<?> surface;
        public int x;
        public int y;

    }

}
