/*
 * Simulates and draws two butterfly groups for the creature overlay: near butterflies that wander,
 * steer toward a picked surface spot, rest there and flee the pointer, and far butterflies that
 * only drift in a background band. Each update first grows or truncates both pools to counts
 * derived from the scene's amount and density, then moves the far group, then runs the near state
 * machine FLYING to LANDING to RESTING and back to FLYING. Drawing is split over layers: far
 * butterflies in drawBack, near ones resting on non-floor surfaces in drawElement, and all other
 * near ones in drawFront.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.butterflies;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreaturePool;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureScene;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureSimulation;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPointer;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ButterflySwarm extends CreatureSimulation {

    /**
     * Sprite rows use 'w' wing, 'i' inner and 'b' body cells, coloured by one of the PATTERNS
     * palettes, which map only those three characters.
     */
    static final PixelSprite OPEN = PixelSprite.of(
            "ww...ww",
            "wiwbwiw",
            "wwwbwww",
            ".wwbww.",
            ".w...w.");
    static final PixelSprite HALF = PixelSprite.of(
            ".w...w.",
            ".wibiw.",
            ".wwbww.",
            "..wbw..",
            ".......");
    static final PixelSprite SHUT = PixelSprite.of(
            "...w...",
            "...w...",
            "...b...",
            "...b...",
            ".......");

    /**
     * Three-by-two sprites for the background group; drawBack alternates between them.
     */
    static final PixelSprite FAR_OPEN = PixelSprite.of("w.w", ".b.");
    static final PixelSprite FAR_SHUT = PixelSprite.of(".w.", ".b.");

    /**
     * Each palette is wing, inner and body colour; a butterfly stores an index into this array
     * chosen at spawn.
     */
    static final PixelPalette[] PATTERNS = new PixelPalette[]{
            pattern(0xF08A2A, 0xFFD27A, 0x2A1A12),
            pattern(0x3E8CF0, 0xA8D8FF, 0x14203A),
            pattern(0xF6D84A, 0xFFF6B0, 0x3A2E12),
            pattern(0xF4F6FF, 0xC9D4EA, 0x3A3A44),
            pattern(0xF07AB8, 0xFFC4E0, 0x3A1A2E)
    };

    /**
     * Flight cycles open, half, shut, half so wings fold and unfold without a jump; the sitting
     * cycle holds open for two of its five frames.
     */
    private static final PixelSprite[] FLY_FRAMES = {OPEN, HALF, SHUT, HALF};
    private static final PixelSprite[] SIT_FRAMES = {OPEN, OPEN, HALF, SHUT, HALF};

    /**
     * Must match the near sprite size; used to centre sprites horizontally and in restOffset.
     */
    static final int SPRITE_WIDTH = 7;
    static final int SPRITE_HEIGHT = 5;

    /**
     * Base counts at amount 1 and density 1, scaled in wantedNear and wantedFar.
     */
    static final float NEAR_COUNT = 9f;
    static final float FAR_COUNT = 7f;
    /**
     * A wandering butterfly outside these inner margins turns back toward mid-width at 45% of the
     * height.
     */
    private static final float EDGE_MARGIN_X = 24f;
    private static final float EDGE_MARGIN_TOP = 20f;
    private static final float EDGE_MARGIN_BOTTOM = 40f;

    static final int FLYING = 0;
    static final int LANDING = 1;
    static final int RESTING = 2;

    private final CreaturePool<Butterfly> near = new CreaturePool<>(Butterfly::new);
    private final CreaturePool<FarButterfly> far = new CreaturePool<>(FarButterfly::new);
    /**
     * Reused output holder for pickSpot, read right after a successful call.
     */
    private final CreatureScene.Spot spot = new CreatureScene.Spot();

    ButterflySwarm(@NotNull CreatureScene scene) {
        super(scene);
    }

    private static @NotNull PixelPalette pattern(int wing, int inner, int body) {
        return PixelPalette.builder()
                .rgb('w', wing)
                .rgb('i', inner)
                .rgb('b', body)
                .build();
    }

    /**
     * At least one near butterfly exists: amount 0.5 with density 0.2 gives round(0.9) = 1, and
     * amount 0 still gives 1.
     */
    int wantedNear() {
        return Math.max(1, Math.round(NEAR_COUNT * this.scene.amount() * this.scene.density()));
    }

    /**
     * Unlike wantedNear this may reach 0, e.g. amount 0.05 with density 1 gives round(0.35) = 0.
     */
    int wantedFar() {
        return Math.round(FAR_COUNT * this.scene.amount() * this.scene.density());
    }

    @Override
    public void update(float dt) {
        CreatureScene s = this.scene;
        int n = s.scale();
        int rest = restOffset(n);
        // Flee radius grows with scale: at scale 2 it is 38 + 16 = 54 pixels.
        float shy = 38f + 8f * n;
        float w = s.width();
        float h = s.height();
        float time = s.time();
        PixelPointer pointer = s.pointer();

        // Pools grow one spawned entry at a time up to the wanted size; truncate then shrinks them
        // when amount or density drops.
        while (this.near.size() < wantedNear()) {
            spawn(this.near.add());
        }
        this.near.truncate(wantedNear());
        while (this.far.size() < wantedFar()) {
            spawnFar(this.far.add());
        }
        this.far.truncate(wantedFar());

        // Far butterflies stay between stage rows 20 and 210 and wrap horizontally; shifting x by
        // width + 8 moves one leaving at -4 to just beyond the opposite edge.
        float farTop = s.stageY(20f);
        float farBottom = s.stageY(210f);
        for (int i = 0; i < this.far.size(); i++) {
            FarButterfly f = this.far.get(i);
            // Heading random-walks; x speed 9 against y speed 6 keeps the drift mostly sideways.
            f.heading += s.jitter(4.0f, dt);
            f.x += (float) Math.cos(f.heading) * 9.0f * dt;
            f.y += (float) Math.sin(f.heading) * 6.0f * dt;
            if (f.x < -4.0f) {
                f.x += w + 8.0f;
            } else if (f.x > w + 4.0f) {
                f.x -= w + 8.0f;
            }
            f.y = PixelMath.clamp(f.y, farTop, farBottom);
        }

        boolean surfacesChanged = s.surfacesChanged();
        for (int i = 0; i < this.near.size(); i++) {
            Butterfly f = this.near.get(i);
            f.cooldown = Math.max(0.0f, f.cooldown - dt);
            // A landing or resting butterfly whose surface is no longer live goes back to flight;
            // only resting ones get a full takeOff with a new cooldown.
            if (surfacesChanged && f.state != FLYING && !s.isSurfaceLive(f.surface)) {
                // The landing spot is gone: fly off again.
                if (f.state == RESTING) {
                    takeOff(f);
                } else {
                    f.state = FLYING;
                }
            }
            // Flee when the pointer comes too close.
            float mdx = f.x - pointer.x();
            // mdx and mdy point from the pointer to a spot 2n pixels below f.y, so their atan2
            // below is the escape direction.
            float mdy = f.y + 2.0f * n - pointer.y();
            boolean scared = pointer.isInside() && mdx * mdx + mdy * mdy < shy * shy;

            // Resting butterflies stay pinned to the spot and skip movement until scared or until
            // restDuration seconds pass.
            if (f.state == RESTING) {
                f.y = f.targetY - rest; // stay on the spot
                f.restTime += dt;
                if (scared || f.restTime >= f.restDuration) {
                    takeOff(f);
                }
                continue;
            }

            float speed = f.speed;
            if (scared) {
                // A scared landing butterfly drops its approach, but unlike takeOff its surface
                // and cooldown stay unchanged.
                f.heading = turnTo(f.heading, (float) Math.atan2(mdy, mdx), 6.0f * dt);
                speed *= 1.9f;
                if (f.state == LANDING) {
                    f.state = FLYING;
                }
            } else if (f.state == LANDING) {
                float ex = f.targetX - f.x;
                // The target is the spot raised by rest, the same y a resting butterfly is pinned
                // to.
                float ey = f.targetY - rest - f.y;
                float distance = (float) Math.sqrt(ex * ex + ey * ey);
                // Within 1.5 pixels it snaps onto the spot and rests for a random 3 to 8 seconds.
                if (distance < 1.5f) {
                    f.x = f.targetX;
                    f.y = f.targetY - rest;
                    f.state = RESTING;
                    f.restTime = 0.0f;
                    f.restDuration = s.random().range(3.0f, 8.0f);
                    continue;
                }
                // Dividing ey by 0.8 offsets the 0.8 vertical scale applied when moving, so the
                // path actually heads at the target.
                f.heading = turnTo(f.heading, (float) Math.atan2(ey / 0.8f, ex), 7.0f * dt);
                // Example: 5 pixels away caps speed at 16, the bottom of the spawn speed range.
                speed = Math.min(speed, distance * 2.0f + 6.0f); // slow as it nears the spot
            } else {
                // Wandering turns by a sine of time with per-butterfly frequency and phase, plus
                // random jitter.
                f.heading += (float) Math.sin(time * f.wanderFrequency + f.wanderPhase) * 1.6f * dt
                        + s.jitter(3.0f, dt);
                if (f.x < EDGE_MARGIN_X || f.x > w - EDGE_MARGIN_X
                        || f.y < EDGE_MARGIN_TOP || f.y > h - EDGE_MARGIN_BOTTOM) {
                    f.heading = turnTo(f.heading,
                            (float) Math.atan2(h * 0.45f - f.y, w * 0.5f - f.x), 2.5f * dt);
                }
                // Landing is tried with probability 0.25 times dt, about once per four seconds of
                // eligible flight, only after the cooldown ends and when pickSpot finds a spot.
                if (f.cooldown <= 0.0f && s.random().chance(0.25f * dt)
                        && s.pickSpot(4.0f * n, 4.0f * n, 5 * n, this.spot)) {
                    f.surface = this.spot.surface;
                    f.targetX = this.spot.x;
                    f.targetY = this.spot.y;
                    f.state = LANDING;
                }
            }
            // Vertical motion is 0.8 of horizontal, giving flatter paths.
            f.x += (float) Math.cos(f.heading) * speed * dt;
            f.y += (float) Math.sin(f.heading) * speed * 0.8f * dt;
        }
    }

    /** Resting butterflies sit on top of the surface: sprite-bottom offset. */
    static int restOffset(int scale) {
        // At scale 2 this is 9, so a 10-pixel-tall sprite drawn at targetY minus 9 has its bottom
        // row on targetY.
        return SPRITE_HEIGHT * scale - 1;
    }

    private void spawn(@NotNull Butterfly f) {
        CreatureScene s = this.scene;
        // Keeps 30 pixels from the sides and top and 60 from the bottom.
        f.x = s.range(30.0f, s.width() - 30.0f);
        f.y = s.range(30.0f, s.height() - 60.0f);
        f.heading = s.random().range(0.0f, (float) (Math.PI * 2));
        f.speed = s.random().range(16.0f, 28.0f);
        f.pattern = s.random().rangeInt(0, PATTERNS.length - 1);
        f.frameOffset = s.random().range(0.0f, 9.0f);
        f.wanderFrequency = s.random().range(0.7f, 1.5f);
        f.wanderPhase = s.random().range(0.0f, (float) (Math.PI * 2));
        // Landing fields are reset so the butterfly starts in flight with no surface.
        f.state = FLYING;
        f.surface = null;
        f.targetX = 0;
        f.targetY = 0;
        f.restTime = 0.0f;
        f.restDuration = 0.0f;
        // Delays the first landing attempt by 2 to 9 seconds.
        f.cooldown = s.random().range(2.0f, 9.0f);
    }

    private void spawnFar(@NotNull FarButterfly f) {
        CreatureScene s = this.scene;
        f.x = s.random().range(0.0f, s.width());
        f.y = s.range(s.stageY(30f), s.stageY(200f));
        f.heading = s.random().range(0.0f, (float) (Math.PI * 2));
        f.pattern = s.random().rangeInt(0, PATTERNS.length - 1);
        f.frameOffset = s.random().range(0.0f, 9.0f);
    }

    private void takeOff(@NotNull Butterfly f) {
        f.state = FLYING;
        f.surface = null;
        f.cooldown = this.scene.random().range(4.0f, 10.0f); // wait a while before landing again
        // At -π/2 the sine is negative, so y shrinks and the butterfly rises, spread up to 0.9
        // radians either side.
        f.heading = -1.5707964f + this.scene.random().range(-0.9f, 0.9f);
    }

    /** Turns heading toward target by {@code fraction} of the shortest angle between them. */
    static float turnTo(float heading, float target, float fraction) {
        // atan2 of sine and cosine wraps the difference into -π to π: from 350° toward 10° it
        // gives +20°, not -340°.
        float difference = target - heading;
        return heading + (float) Math.atan2(Math.sin(difference), Math.cos(difference)) * fraction;
    }

    @Override
    public void drawBack(@NotNull PixelGraphics g) {
        int n = this.scene.scale();
        float time = this.scene.time();
        for (int i = 0; i < this.far.size(); i++) {
            FarButterfly f = this.far.get(i);
            // Switches frame on the parity of floor(time × 8 + offset), so far wings flap four
            // full cycles per second.
            PixelSprite frame = (PixelMath.floor(time * 8.0f + f.frameOffset) & 1) != 0 ? FAR_OPEN : FAR_SHUT;
            sprite(g, frame, PATTERNS[f.pattern], PixelMath.floor(f.x), PixelMath.floor(f.y), false, n);
        }
    }

    @Override
    public void drawElement(@NotNull PixelGraphics g) {
        for (int i = 0; i < this.near.size(); i++) {
            Butterfly f = this.near.get(i);
            // drawFront tests the opposite condition, so each near butterfly is drawn in exactly
            // one of the two layers.
            if (isElementContent(f)) {
                drawButterfly(g, f);
            }
        }
    }

    @Override
    public void drawFront(@NotNull PixelGraphics g) {
        for (int i = 0; i < this.near.size(); i++) {
            Butterfly f = this.near.get(i);
            if (!isElementContent(f)) {
                drawButterfly(g, f);
            }
        }
    }

    /** Resting on a surface that is not the floor: element-layer content. */
    static boolean isElementContent(@NotNull Butterfly f) {
        // Flying, landing and floor-resting butterflies return false and are drawn in drawFront.
        return f.state == RESTING && f.surface != null && !f.surface.isFloor();
    }

    private void drawButterfly(@NotNull PixelGraphics g, @NotNull Butterfly f) {
        int n = this.scene.scale();
        float time = this.scene.time();
        // Centres the sprite on f.x: at scale 2 the 14-pixel sprite starts 7 pixels to the left.
        int x = PixelMath.floor(f.x) - (SPRITE_WIDTH * n >> 1);
        if (f.state == RESTING) {
            // Sitting advances 2 frames per second through the five-frame cycle.
            PixelSprite frame = SIT_FRAMES[PixelMath.floor(time * 2.0f + f.frameOffset) % SIT_FRAMES.length];
            // Drawn at the spot-derived y without bob, matching where update pins it.
            sprite(g, frame, PATTERNS[f.pattern], x, f.targetY - restOffset(n), false, n);
        } else {
            // Flight runs at 12 frames per second; & 3 selects among the four flight frames.
            PixelSprite frame = FLY_FRAMES[PixelMath.floor(time * 12.0f + f.frameOffset) & 3];
            // Bob follows a sine of amplitude 1.2n pixels, e.g. at most 2 at scale 2 after
            // rounding.
            int bob = Math.round((float) Math.sin(time * 9.0f + f.frameOffset) * 1.2f * n);
            sprite(g, frame, PATTERNS[f.pattern], x, PixelMath.floor(f.y) + bob, false, n);
        }
    }

    int nearCount() {
        return this.near.size();
    }

    int farCount() {
        return this.far.size();
    }

    @NotNull Butterfly nearButterfly(int index) {
        return this.near.get(index);
    }

    /**
     * targetX and targetY hold the chosen spot, surface what it lands on, and cooldown the seconds
     * before another landing may be tried.
     */
    static final class Butterfly {
        float x;
        float y;
        float heading;
        float speed;
        int pattern;
        float frameOffset;
        float wanderFrequency;
        float wanderPhase;
        int state;
        @Nullable PixelSurfaces.Surface<?> surface;
        int targetX;
        int targetY;
        float restTime;
        float restDuration;
        float cooldown;
    }

    /**
     * Background butterflies keep only position, heading and look; they never land.
     */
    static final class FarButterfly {
        float x;
        float y;
        float heading;
        int pattern;
        float frameOffset;
    }
}
