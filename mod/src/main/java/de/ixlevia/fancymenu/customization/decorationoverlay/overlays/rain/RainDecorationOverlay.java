/*
 * Simulates rain in fixed-size parallel arrays so no objects are made per drop. Update first
 * refits each surface's drips when the size option or the surface layout changes, then sizes the
 * streak count to the screen area and moves the streaks. It also ages and removes splashes and
 * advances every drip. Far streaks are drawn behind; element glints and drips are drawn in the
 * element pass. Near streaks, floor glints and splashes go in front. The scale field set in update
 * is read by every draw pass, so drawing uses the size from the last update.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.rain;

import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayOptions;
import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Rain: slanted streaks in two depths that splash on the element tops and the floor, glints of wet light along
 * those surfaces, and drips that grow under the elements and fall.
 */
public class RainDecorationOverlay extends PixelDecorationOverlay<RainDecorationOverlay> {

    /** Streaks at the stage area (360x360). */
    private static final int STREAKS = 140;
    /**
     * Size of the streak arrays; the streak count is clamped to it.
     */
    private static final int MAX_STREAKS = 1200;
    private static final float STAGE_AREA = 360F * 360F;
    private static final float FALL_SPEED = 260F;
    /** Sideways speed relative to the fall speed. */
    private static final float SLANT = 0.18F;
    /**
     * How long a splash lives; it widens halfway through.
     */
    private static final float SPLASH_TIME = 0.16F;
    /**
     * When all slots are taken, new splashes are dropped until old ones expire.
     */
    private static final int MAX_SPLASHES = 200;
    /**
     * Far streaks use half the alpha of near ones, so they read as further back.
     */
    private static final int FAR_COLOR = PixelMath.withAlpha(0x9FB4C8, 70);
    private static final int NEAR_COLOR = PixelMath.withAlpha(0xC8D8E8, 140);
    private static final int SPLASH_COLOR = PixelMath.withAlpha(0xDCE8F4, 170);
    private static final int WATER_COLOR = PixelMath.withAlpha(0xB8CCE0, 200);

    public final DecorationOverlayOptions.Amount amount = new DecorationOverlayOptions.Amount(this);
    public final DecorationOverlayOptions.Size size = new DecorationOverlayOptions.Size(this);

    private final PixelSurfaces<RainSurface> surfaces = this.createSurfaces(surface -> new RainSurface(surface, this.random));
    /**
     * Slots 0 to streakCount - 1 are live; slots above may hold old values that nothing reads.
     */
    private final float[] streakX = new float[MAX_STREAKS];
    private final float[] streakY = new float[MAX_STREAKS];
    private final boolean[] streakNear = new boolean[MAX_STREAKS];
    private int streakCount = 0;
    private final float[] splashX = new float[MAX_SPLASHES];
    private final float[] splashY = new float[MAX_SPLASHES];
    private final float[] splashAge = new float[MAX_SPLASHES];
    private int splashCount = 0;
    /**
     * Together with scale, records what the drips were last fitted to; a change in either refits
     * every surface's drips.
     */
    private int fittedVersion = -1;
    private int scale = 1;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        this.amount.addEntry(menu, this);
        this.size.addEntry(menu, this);
    }

    @Override
    protected void update(float dt) {
        int width = this.getWidth();
        int height = this.getHeight();
        int newScale = this.size.get();
        List<PixelSurfaces.Surface<RainSurface>> all = this.surfaces.all();
        if ((newScale != this.scale) || (this.surfaces.version() != this.fittedVersion)) {
            this.scale = newScale;
            this.fittedVersion = this.surfaces.version();
            for (PixelSurfaces.Surface<RainSurface> surface : all) {
                if (surface.state() != null) surface.state().fitDrips(surface, all, this.scale);
            }
        }
        // Example: 720x360 at factor 1 gives 140 x 2 = 280 streaks; new ones are scattered over
        // the whole height, while a lower count just shortens the live range.
        int wanted = PixelMath.clamp(Math.round(STREAKS * (width * (float) height / STAGE_AREA) * this.amount.getFactor()), 0, MAX_STREAKS);
        while (this.streakCount < wanted) this.spawnStreak(this.streakCount++, true, width, height);
        this.streakCount = Math.min(this.streakCount, wanted);
        for (int i = 0; i < this.streakCount; i++) {
            // Far streaks fall at 0.7 of the speed, 182 against 260, and drift sideways at 0.18 of
            // that speed. Only near streaks are tested against surfaces, so far streaks fall
            // through elements.
            float speed = FALL_SPEED * (this.streakNear[i] ? 1F : 0.7F);
            float lastY = this.streakY[i];
            this.streakY[i] += speed * dt;
            this.streakX[i] += speed * SLANT * dt;
            // A near streak that splashed on a surface, or any streak past the screen, starts anew above it.
            if ((this.streakNear[i] && this.landed(this.streakX[i], lastY, this.streakY[i], all)) || (this.streakY[i] > height) || (this.streakX[i] > width + 10)) {
                // A recycled streak starts just above the top instead of anywhere, so no drop pops
                // up mid-screen.
                this.spawnStreak(i, false, width, height);
            }
        }
        // Walks backwards and fills a gap with the last live splash; that splash has already been
        // aged this step, so none is skipped or aged twice. Order is not kept.
        for (int i = this.splashCount - 1; i >= 0; i--) {
            this.splashAge[i] += dt;
            if (this.splashAge[i] > SPLASH_TIME) {
                this.splashCount--;
                this.splashX[i] = this.splashX[this.splashCount];
                this.splashY[i] = this.splashY[this.splashCount];
                this.splashAge[i] = this.splashAge[this.splashCount];
            }
        }
        // Surfaces without state are skipped, here and in every pass.
        for (PixelSurfaces.Surface<RainSurface> surface : all) {
            RainSurface rain = surface.state();
            if (rain == null) continue;
            for (RainSurface.Drip drip : rain.drips) this.updateDrip(rain, drip, dt, height);
        }
    }

    /** A near streak hits the first surface it crosses from above; it splashes there. */
    private boolean landed(float x, float lastY, float y, @NotNull List<PixelSurfaces.Surface<RainSurface>> all) {
        for (PixelSurfaces.Surface<RainSurface> surface : all) {
            RainSurface rain = surface.state();
            if ((rain == null) || !rain.spans(x)) continue;
            // Lands only when the streak passes from above rain.y to on or below it this step, so
            // a streak under a surface's top is not caught again.
            if ((lastY < rain.y) && (y >= rain.y)) {
                this.splash(x, rain.y - 1);
                return true;
            }
        }
        return false;
    }

    private void splash(float x, float y) {
        if (this.splashCount == MAX_SPLASHES) return;
        this.splashX[this.splashCount] = x;
        this.splashY[this.splashCount] = y;
        this.splashAge[this.splashCount++] = 0F;
    }

    /**
     * A drip either grows toward letting go or, while its drop is falling, waits; it starts
     * growing again only after the drop passes the bottom of the screen.
     */
    private void updateDrip(@NotNull RainSurface rain, @NotNull RainSurface.Drip drip, float dt, int height) {
        if (drip.falling) {
            // Accelerates by 400 per unit of time from a start speed of 20.
            drip.vy += 400F * dt;
            drip.y += drip.vy * dt;
            if (drip.y > height) drip.falling = false;
            return;
        }
        // Example: period 2 and dt 0.05 add 0.025, so the drip is full after 40 steps.
        drip.progress += dt / drip.period;
        if (drip.progress >= 1F) {
            // A full drip lets go: the drop falls from just under the surface, and a new drip starts.
            drip.progress = 0F;
            // A drip with no stage at the current scale restarts without releasing a drop.
            if (drip.maxStage(this.scale) > 0) {
                drip.falling = true;
                drip.y = rain.bottom + drip.fallStartOffset(this.scale);
                drip.vy = 20F;
            }
        }
    }

    /**
     * Starting x as far left as height x SLANT + 10 lets streaks that drift right across the full
     * height still reach the left edge; e.g. height 360 starts them from -74.8. Near streaks are
     * 45% of spawns.
     */
    private void spawnStreak(int index, boolean anywhere, int width, int height) {
        this.streakNear[index] = this.random.chance(0.45F);
        this.streakX[index] = this.random.range(-height * SLANT - 10F, width);
        this.streakY[index] = anywhere ? this.random.range(0F, height) : -this.random.range(4F, 40F);
    }

    @Override
    protected void drawBack(@NotNull PixelGraphics graphics) {
        this.drawStreaks(graphics, false);
    }

    /**
     * Drips hang from rain.bottom one scale wide and stage x scale tall; a falling drop is two
     * scale units tall.
     */
    @Override
    protected void drawElement(@NotNull PixelGraphics graphics) {
        float time = this.getTime();
        for (PixelSurfaces.Surface<RainSurface> surface : this.surfaces.elements()) {
            RainSurface rain = surface.state();
            if (rain == null) continue;
            this.drawGlints(graphics, rain, time);
            for (RainSurface.Drip drip : rain.drips) {
                int x = rain.dripX(drip, this.scale);
                int stage = drip.stage(this.scale);
                if (stage > 0) graphics.rect(x, rain.bottom, this.scale, stage * this.scale, WATER_COLOR);
                if (drip.falling) graphics.rect(x, PixelMath.floor(drip.y), this.scale, 2 * this.scale, WATER_COLOR);
            }
        }
    }

    /**
     * Near streaks first, then floor glints and splashes on top of them.
     */
    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        this.drawStreaks(graphics, true);
        RainSurface floor = this.surfaces.floor().state();
        if (floor != null) this.drawGlints(graphics, floor, this.getTime());
        for (int i = 0; i < this.splashCount; i++) {
            int x = PixelMath.floor(this.splashX[i]);
            int y = PixelMath.floor(this.splashY[i]);
            // Spreads 1 pixel for the first 0.08, then 2: a dot with two side pixels a row up that
            // move apart.
            int spread = (this.splashAge[i] < SPLASH_TIME / 2F) ? 1 : 2;
            graphics.pixel(x - spread, y - 1, SPLASH_COLOR);
            graphics.pixel(x + spread, y - 1, SPLASH_COLOR);
            graphics.pixel(x, y, SPLASH_COLOR);
        }
    }

    /**
     * The streak's head is at its position and its tail trails up and back along the slant; e.g. a
     * near streak at scale 2 is 12 tall and round(2.16) = 2 pixels across.
     */
    private void drawStreaks(@NotNull PixelGraphics graphics, boolean near) {
        int length = (near ? 6 : 4) * this.scale;
        int color = near ? NEAR_COLOR : FAR_COLOR;
        for (int i = 0; i < this.streakCount; i++) {
            if (this.streakNear[i] != near) continue;
            int x = PixelMath.floor(this.streakX[i]);
            int y = PixelMath.floor(this.streakY[i]);
            graphics.line(x - Math.round(length * SLANT), y - length, x, y, color);
        }
    }

    /**
     * Each glint pulses on its own sine and shows only above 0.6, one row above the surface line.
     */
    private void drawGlints(@NotNull PixelGraphics graphics, @NotNull RainSurface rain, float time) {
        for (int g = 0; g < rain.glintX.length; g++) {
            float light = (float) Math.sin(time * rain.glintSpeed[g] + rain.glintPhase[g]);
            // Maps light 0.6 to 1 onto alpha 0 to 255; e.g. light 0.8 gives round(127.5) = 128.
            if (light > 0.6F) graphics.pixel(rain.glintX[g], rain.y - 1, PixelMath.withAlpha(0xFFFFFF, Math.round(255 * (light - 0.6F) / 0.4F)));
        }
    }

}
