/*
 * Simulates and draws lanterns that rise through three depth layers (index 0 far, 1 mid, 2 near),
 * plus clusters of extra lanterns released from below the screen. Each update tops up every layer
 * pool to a target count from scene amount and density, trims any surplus, and counts down to the
 * next release. It then moves every lantern upward with sway and rightward drift. Layer lanterns
 * that leave the top are respawned below in place, while released ones are removed. drawBack
 * paints the far layer behind the menu and drawFront paints mid then near, each followed by
 * released lanterns of that depth.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.skylanterns;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreaturePool;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureScene;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureSimulation;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Kongming (孔明) lanterns drifting up across the menu in three depth layers
 * (far/mid/near), each with candle-flame flicker via palette swap.
 */
final class LanternSky extends CreatureSimulation {

    // ==================== SPRITES ====================

    /** 3x4 far, 5x6 mid, 7x9 near (flame + suspension rings). idx: t top, m body, y flame, w wick glow, d shade, k rings. */
    static final PixelSprite[] LANTERNS = {
            PixelSprite.of("ttt",
                           "tmt",
                           "mym",
                           ".w."),
            PixelSprite.of(".ttt.",
                           "ttttt",
                           "tmmmd",
                           "tmymd",
                           ".ywy.",
                           ".k.k."),
            PixelSprite.of(".ttttt.",
                           "ttttttt",
                           "tmmmmmd",
                           "tmmmmmd",
                           "tmyyymd",
                           ".myyym.",
                           ".mywym.",
                           "..ywy..",
                           "..k.k.."),
    };

    /** Far and near palettes, each with a steady and a flicker variant. */
    static final PixelPalette FAR_STEADY = PixelPalette.builder()
            .rgb('t', 0x9A5630).rgb('m', 0xB87A3C).rgb('y', 0xD0A85A).rgb('w', 0xE8D8A0).build();
    static final PixelPalette FAR_FLICKER = PixelPalette.builder()
            .rgb('t', 0x9A5630).rgb('m', 0xAE7038).rgb('y', 0xC49A50).rgb('w', 0xD8C080).build();
    /**
     * The near palettes are also used for mid lanterns (drawLantern only tells FAR apart), which
     * is why they define 'd' and 'k' that only the mid and near sprites use.
     */
    static final PixelPalette NEAR_STEADY = PixelPalette.builder()
            .rgb('t', 0xE8782E).rgb('m', 0xFFB347).rgb('y', 0xFFE08A).rgb('w', 0xFFFFFF).rgb('d', 0xC25A22).rgb('k', 0x6A2A16).build();
    static final PixelPalette NEAR_FLICKER = PixelPalette.builder()
            .rgb('t', 0xE8782E).rgb('m', 0xF8A63E).rgb('y', 0xFFD070).rgb('w', 0xFFF0B0).rgb('d', 0xC25A22).rgb('k', 0x6A2A16).build();

    /** Pixel halo around lit near lanterns. idx a inner, b outer. */
    static final PixelSprite HALO = halo(5);
    static final PixelPalette HALO_PALETTE = PixelPalette.builder()
            .rgb('a', 0xFFB347, 46).rgb('b', 0xFFB347, 26).build();

    // ==================== LAYERS ====================

    static final float[] LAYER_COUNTS = {22f, 10f, 5f};
    /**
     * RISE_MIN, RISE_MAX and SWAY are indexed by depth; nearer layers rise faster and sway wider,
     * which gives parallax.
     */
    private static final float[] RISE_MIN = {4f, 6f, 8f};
    private static final float[] RISE_MAX = {7f, 10f, 13f};
    private static final float[] SWAY = {1.5f, 3f, 5f};
    /**
     * Mid is the literal 1, used in update and as NEAR - 1 in drawFront.
     */
    static final int FAR = 0;
    static final int NEAR = 2;

    /**
     * Index in this list equals depth, so layers.get(depth) and the per-depth arrays line up.
     */
    private final List<CreaturePool<Lantern>> layers = List.of(
            new CreaturePool<>(Lantern::new),
            new CreaturePool<>(Lantern::new),
            new CreaturePool<>(Lantern::new));

    /** Occasional lanterns loosed from below the screen that rise across the whole screen. */
    private final CreaturePool<Lantern> released = new CreaturePool<>(Lantern::new);
    /**
     * Countdown consumed at dt * eventRate, so the first release comes after 6 units of scaled
     * time.
     */
    private float nextRelease = 6f;

    LanternSky(@NotNull CreatureScene scene) {
        super(scene);
    }

    /** Diamond halo stamped with alternating dither (checker-punched outer ring). */
    @NotNull
    static PixelSprite halo(int radius) {
        // The cell at (x, y) gets 'a' when its Manhattan distance is at most min(4, radius) and x
        // + y is even, and 'b' when within radius with both coordinates even. For example (4,0)
        // gives 'a' and (1,0) gives '.'.
        int size = radius * 2 + 1;
        char[] codes = new char[size * size];
        for (int y = -radius; y <= radius; y++) {
            for (int x = -radius; x <= radius; x++) {
                int m = Math.abs(x) + Math.abs(y);
                char c;
                if (m <= Math.min(4, radius) && ((x + y) & 1) == 0) {
                    c = 'a';
                } else if (m <= radius && (x & 1) == 0 && (y & 1) == 0) {
                    c = 'b';
                } else {
                    c = '.';
                }
                // Row-major index; adding radius maps -radius..radius onto 0..size-1.
                codes[(y + radius) * size + (x + radius)] = c;
            }
        }
        return PixelSprite.fromCodes(size, size, codes);
    }

    int wantedInLayer(int depth) {
        // For example, far 22 with amount 1 and density 0.5 rounds to 11; the floor of 1 keeps
        // every layer populated even at amount 0.
        return Math.max(1, Math.round(LAYER_COUNTS[depth] * scene.amount() * scene.density()));
    }

    // ==================== SIMULATION ====================

    @Override
    public void update(float dt) {
        CreatureScene s = scene;
        PixelRandom random = s.random();
        int n = s.scale();
        float amount = s.amount();

        for (int depth = 0; depth < layers.size(); depth++) {
            CreaturePool<Lantern> layer = layers.get(depth);
            int wanted = wantedInLayer(depth);
            // New layer lanterns spawn anywhere on screen so a raised count shows up at once
            // rather than rising in from below.
            while (layer.size() < wanted) {
                spawn(layer.add(), depth, true);
            }
            layer.truncate(wanted);
        }

        // Releases from offscreen, rising through the overlay
        if ((nextRelease -= dt * s.eventRate()) <= 0) {
            nextRelease = random.range(11f, 16f);
            float centerX = s.range(80f, s.width() - 80f);
            // Group size scales with amount: a roll of 8 at amount 0.5 gives 4, never fewer than
            // 1.
            int group = Math.max(1, Math.round(random.rangeInt(6, 10) * amount));
            for (; group > 0; group--) {
                Lantern l = released.add();
                // Released lanterns are near with 40% chance, otherwise mid, never far; spawn's
                // position is then overwritten to cluster within ±60 of centerX, 2 to 50 below the
                // bottom.
                spawn(l, random.chance(0.4f) ? NEAR : 1, false);
                l.x = centerX + random.range(-60f, 60f);
                l.y = s.height() + random.range(2f, 50f);
            }
        }

        // Larger UI scale rises faster to cover the bigger pixels: scale 1 gives 1.0, scale 2
        // gives 1.25, scale 4 gives 1.75.
        float lift = 0.75f + 0.25f * n;
        for (int depth = 0; depth < layers.size(); depth++) {
            CreaturePool<Lantern> layer = layers.get(depth);
            for (int i = 0; i < layer.size(); i++) {
                Lantern l = layer.get(i);
                // Recycling in place keeps the pool size equal to the wanted count.
                if (rise(l, dt, lift, n)) {
                    spawn(l, l.depth, false);
                }
            }
        }
        // Walks backwards so a removal at i only touches entries already processed.
        for (int i = released.size() - 1; i >= 0; i--) {
            if (rise(released.get(i), dt, lift, n)) {
                released.remove(i);
            }
        }
    }

    /**
     * Advances sway phase, moves up (screen y shrinks) and drifts right by 2 + 1.5 * depth per
     * unit dt (2, 3.5, 5). Returns true once y is above -12 * scale, e.g. -24 at scale 2.
     */
    private static boolean rise(@NotNull Lantern l, float dt, float lift, int scale) {
        l.phase += l.frequency * dt;
        l.y -= l.speed * lift * dt;
        // Constant rightward drift, slightly faster for nearer layers
        l.x += (2f + l.depth * 1.5f) * dt;
        return l.y < -12f * scale;
    }

    private void spawn(@NotNull Lantern l, int depth, boolean anywhere) {
        CreatureScene s = scene;
        PixelRandom random = s.random();
        l.depth = depth;
        l.x = random.range(-20f, s.width());
        // anywhere picks y from -10 to the height; otherwise 4 to 40 below the bottom edge.
        l.y = anywhere ? random.range(-10f, s.height()) : s.height() + random.range(4f, 40f);
        l.speed = random.range(RISE_MIN[depth], RISE_MAX[depth]);
        l.phase = random.range(0f, 6.2831855f);
        l.frequency = random.range(0.5f, 1.1f);
        l.sway = SWAY[depth];
        // A per-lantern offset keeps lanterns from flickering in unison.
        l.flickerOffset = random.range(0f, 9f);
    }

    // ==================== RENDERING ====================

    @Override
    public void drawBack(@NotNull PixelGraphics graphics) {
        drawDepth(graphics, FAR);
    }

    @Override
    public void drawFront(@NotNull PixelGraphics graphics) {
        // Near is drawn last so it overlaps mid.
        for (int depth = NEAR - 1; depth <= NEAR; depth++) {
            drawDepth(graphics, depth);
        }
    }

    private void drawDepth(@NotNull PixelGraphics graphics, int depth) {
        CreaturePool<Lantern> layer = layers.get(depth);
        for (int i = 0; i < layer.size(); i++) {
            drawLantern(graphics, layer.get(i));
        }
        // Released lanterns of this depth come after the layer's own, so they paint over them.
        for (int i = 0; i < released.size(); i++) {
            Lantern l = released.get(i);
            if (l.depth == depth) {
                drawLantern(graphics, l);
            }
        }
    }

    private void drawLantern(@NotNull PixelGraphics graphics, @NotNull Lantern l) {
        int n = scene.scale();
        // Horizontal sway is sin(phase) * sway * scale: a near lantern (sway 5) at scale 2 swings
        // ±10 pixels.
        int x = PixelMath.floor(l.x + (float) Math.sin(l.phase) * l.sway * n);
        int y = PixelMath.floor(l.y);
        // Time is split into 1/7 steps; every fifth step, shifted by flickerOffset, uses the
        // flicker palette.
        boolean flicker = PixelMath.floor(scene.time() * 7f + l.flickerOffset) % 5 == 0;
        if (l.depth == NEAR) {
            // Shifting by 2 * n centres the 11-wide halo (centre column 5) on the 7-wide sprite's
            // middle column 3, since x - 2n + 5n = x + 3n.
            sprite(graphics, HALO, HALO_PALETTE, x - 2 * n, y, false, n);
        }
        PixelPalette palette = l.depth == FAR
                ? (flicker ? FAR_FLICKER : FAR_STEADY)
                : (flicker ? NEAR_FLICKER : NEAR_STEADY);
        sprite(graphics, LANTERNS[l.depth], palette, x, y, false, n);
    }

    // ==================== STATE ====================

    static final class Lantern {
        /**
         * Depth indexes LANTERNS and the per-depth arrays, so it must stay within 0..2.
         */
        int depth;
        float x, y, speed, phase, frequency, sway, flickerOffset;
    }

    /**
     * Package-level accessors expose pool sizes and released lanterns without handing out the
     * pools.
     */
    int layerCount(int depth) {
        return layers.get(depth).size();
    }

    int releasedCount() {
        return released.size();
    }

    @NotNull
    Lantern releasedLantern(int index) {
        return released.get(index);
    }
}
