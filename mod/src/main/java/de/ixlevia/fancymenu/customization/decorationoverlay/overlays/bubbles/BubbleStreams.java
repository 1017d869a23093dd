/*
 * Animates bubbles rising from emitter streams, plus drifting background specks, and lets bubbles
 * pop or slide when they reach the underside of scene elements. Each update does four things in
 * order: it re-places the streams when the width changes, tops up or trims the permanent bubbles,
 * moves the specks, and lets each stream emit temporary bubbles on a timer. It then moves every
 * bubble and tests it against the element list. Permanent and temporary bubbles share one pool and
 * differ only by the temporary flag: when finished, permanent ones respawn below the scene and
 * temporary ones are removed. Drawing splits bubbles by onElement between the element layer and
 * the front layer, with specks drawn behind.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.bubbles;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreaturePool;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureScene;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureSimulation;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rising bubble streams. Bubbles rise from a handful of stream positions spread
 * over the scene width. Bubbles that hit the underside of one of the scene's
 * elements either pop or slide along it before escaping.
 */
final class BubbleStreams extends CreatureSimulation {

    /**
     * Indexed by bubble kind 0 to 2; each sprite is square with the side length SIZES gives for
     * the same kind.
     */
    static final PixelSprite[] BUBBLES = {
            PixelSprite.of(
                    "ho.",
                    "o.o",
                    ".o."
            ),
            PixelSprite.of(
                    ".ooo.",
                    "oh..o",
                    "o...o",
                    "o...o",
                    ".ooo."
            ),
            PixelSprite.of(
                    "..ooo..",
                    ".oh..o.",
                    "oh....o",
                    "o.....o",
                    "o.....o",
                    ".o...o.",
                    "..ooo.."
            )
    };
    /**
     * Side length per kind, used to center the wobble and pop ring and to decide when a bubble has
     * left the top.
     */
    static final int[] SIZES = { 3, 5, 7 };
    static final PixelPalette PALETTE = PixelPalette.builder()
            .rgb('o', 13627386, 215)
            .rgb('h', 16777215)
            .build();
    private static final int SPECK_COLOR = PixelMath.withAlpha(9424870, 150);
    /**
     * Indexed by ring radius: drawBubbles uses (size>>1)+1 for the early phase and two more for
     * the late phase, so sizes 3, 5 and 7 reach radii 2 to 6.
     */
    private static final PopRing[] POP_RINGS = { null, null, new PopRing(2), new PopRing(3),
            new PopRing(4), new PopRing(5), new PopRing(6) };
    private static final PixelPalette POP_EARLY = PixelPalette.builder().rgb('p', 15137023, 230).build();
    private static final PixelPalette POP_LATE = PixelPalette.builder().rgb('p', 15137023, 140).build();
    /**
     * Per-kind base values; spawn scales each by a random factor, 0.6 to 1.2 for wobble and 0.8 to
     * 1.2 for speed.
     */
    private static final float[] WOBBLE = { 2f, 3f, 4f };
    private static final float[] RISE_SPEED = { 18f, 28f, 40f };
    /**
     * Fractions of one group's width where streams sit; with four entries, MAX_STREAMS allows four
     * groups, that is 16 streams.
     */
    private static final float[] STREAM_PATTERN = { 0.125f, 0.3125f, 0.6875f, 0.875f };
    static final int MAX_STREAMS = STREAM_PATTERN.length * 4;
    /**
     * Base counts and limits, all scaled by scene.density() in the methods below.
     */
    static final float BUBBLE_COUNT = 34f;
    static final float SPECK_COUNT = 40f;
    static final float STREAM_LIMIT = 90f;
    static final float CLICK_LIMIT = 130f;
    /**
     * Length of the pop animation; drawBubbles switches to the late ring and palette after half of
     * it.
     */
    static final float POP_TIME = 0.2f;
    static final float SLIDE_SPEED = 12f;
    static final float CLICK_RADIUS = 28f;
    static final int CLICK_BUBBLES = 10;
    static final float POP_CHANCE = 0.3f;
    private final CreaturePool<Bubble> bubbles = new CreaturePool<>(Bubble::new);
    private final CreaturePool<Speck> specks = new CreaturePool<>(Speck::new);
    /**
     * Preallocated once; only the first streamCount entries are live.
     */
    private final Stream[] streams = new Stream[MAX_STREAMS];
    private int streamCount = 0;
    /**
     * -1 makes the first update call placeStreams.
     */
    private int lastStreamWidth = -1;
    /**
     * Number of non-temporary bubbles currently in the pool, kept in step by fitPermanent.
     */
    private int permanent = 0;

    BubbleStreams(@NotNull CreatureScene scene) {
        super(scene);
        for (int i = 0; i < streams.length; i++) this.streams[i] = new Stream();
    }

    /**
     * At least one permanent bubble even at zero density; density 0.5 gives round(17) = 17.
     */
    int wantedPermanent() {
        return Math.max(1, Math.round(BUBBLE_COUNT * scene.density()));
    }

    int wantedSpecks() {
        return Math.round(SPECK_COUNT * scene.density());
    }

    /**
     * Compared against the whole pool, permanent bubbles included: at density 1, streams stop
     * adding once 90 bubbles are live.
     */
    int streamLimit() {
        return Math.round(STREAM_LIMIT * scene.density());
    }

    int clickLimit() {
        return Math.round(CLICK_LIMIT * scene.density());
    }

    @Override
    public void update(float dt) {
        CreatureScene scene = this.scene;
        PixelRandom random = scene.random();
        float width = scene.width();
        float height = scene.height();

        // Re-places streams whenever the integer width differs from the last placement, so a
        // resize spreads them again.
        if (scene.width() != this.lastStreamWidth) placeStreams();
        this.fitPermanent();

        // Drifting background specks.
        while (this.specks.size() < this.wantedSpecks()) {
            this.spawnSpeck(this.specks.add());
        }
        // Drops surplus specks when density falls.
        this.specks.truncate(this.wantedSpecks());
        for (int i = 0; i < this.specks.size(); i++) {
            Speck speck = this.specks.get(i);
            speck.phase += dt * 2f;
            speck.y -= speck.speed * dt;
            speck.x += (float) Math.sin(speck.phase) * 4f * dt;
            // A speck past the top wraps to just below the bottom at a fresh random x.
            if (speck.y < -2f) {
                speck.y = height + 2f;
                speck.x = random.range(0f, width);
            }
        }

        // Streams keep emitting bubbles while they run.
        for (int i = 0; i < this.streamCount; i++) {
            Stream stream = this.streams[i];
            stream.timer -= dt;
            // The timer is reset even when the pool is full, so a blocked emission is skipped
            // rather than queued.
            if (!(stream.timer > 0f)) {
                stream.timer = random.range(0.3f, 0.9f);
                if (this.bubbles.size() < this.streamLimit()) {
                    // Streams emit only the two smaller kinds: kind 0 with chance 0.8, otherwise
                    // kind 1.
                    int kind = random.chance(0.8f) ? 0 : 1;
                    Bubble bubble = this.bubbles.add();
                    this.spawn(bubble, false, kind, stream.x + random.range(-3f, 3f));
                    // Must follow spawn, which resets temporary to false.
                    bubble.temporary = true;
                }
            }
        }

        // Only when surfaces changed is a sliding bubble's element checked for liveness.
        boolean dirty = scene.surfacesChanged();
        List<? extends PixelSurfaces.Surface<?>> barriers = scene.elements();
        // Iterating from the end lets finish remove the current bubble without skipping one not
        // yet visited.
        for (int i = this.bubbles.size() - 1; i >= 0; i--) {
            Bubble b = this.bubbles.get(i);
            int size = SIZES[b.kind];
            // A popping bubble stops moving and is finished once its pop time passes POP_TIME.
            if (b.pop >= 0f) {
                b.pop += dt;
                if (b.pop > POP_TIME) this.finish(i);
                continue;
            }

            PixelSurfaces.Surface<?> slider = b.slide;
            // If the element being slid along is gone, the bubble is released and rises normally
            // in this same step.
            if (slider != null && dirty && !scene.isSurfaceLive(slider)) {
                release(b);
                slider = null;
            }
            if (slider != null) {
                b.x += b.slideDir * SLIDE_SPEED * dt;
                // Release happens once the sprite is fully past either edge; with element x 100
                // and size 5, that is at b.x <= 95.
                if (b.x + size <= slider.x() || b.x >= slider.right()) release(b);
                continue;
            }

            float prevY = b.y;
            b.phase += b.frequency * dt;
            b.y -= b.speed * dt;
            // b.x is the unwobbled left edge; the sine offset gives the drawn position.
            float drawX = b.x + (float) Math.sin(b.phase) * b.amplitude;

            // The wobbled sprite's horizontal center picks which elements lie above the bubble.
            float cx = drawX + size / 2f;
            for (int j = 0; j < barriers.size(); j++) {
                PixelSurfaces.Surface<?> element = barriers.get(j);
                // An element's bottom edge acts as a ceiling for a rising bubble.
                int top = element.bottom();
                if (cx < element.x() || cx >= element.right()) continue;
                // Hits only when this step crosses the edge, so a fast bubble cannot skip past it
                // and one already above is ignored; with bottom 50, prevY 51 and new y 49.6, it
                // hits.
                if (prevY >= top && b.y < top) {
                    // Set for popping bubbles too, so their pop is drawn in the element layer.
                    b.onElement = true;
                    if (random.chance(POP_CHANCE)) {
                        b.pop = 0f;
                    } else {
                        // Snaps to the edge and folds the current wobble into x with zero
                        // amplitude, so the drawn position does not jump.
                        b.y = top;
                        b.x = drawX;
                        b.amplitude = 0f;
                        b.slide = element;
                        // Slides toward the nearer end: a center left of the element's middle
                        // gives -1.
                        b.slideDir = cx < element.x() + element.width() / 2f ? -1 : 1;
                    }
                    // Only the first matching element in list order is used.
                    break;
                }
            }
            // finish either recycles or removes the bubble, depending on temporary.
            if (b.y < -size - 2f) this.finish(i);
        }
    }

    @Override
    public void onClick(float x, float y, boolean primaryButton) {
        if (!primaryButton) return;
        PixelRandom random = this.scene.random();
        for (int i = 0; i < this.bubbles.size(); i++) {
            Bubble b = this.bubbles.get(i);
            // Distance is measured from the unwobbled b.x and b.y, not the sprite center; only
            // bubbles not already popping are popped.
            if (b.pop < 0f && Math.hypot(b.x - x, b.y - y) < CLICK_RADIUS) b.pop = 0f;
        }
        // Adds up to ten small bubbles around the click, stopping early once the pool reaches
        // clickLimit.
        for (int i = 0; i < CLICK_BUBBLES && this.bubbles.size() < this.clickLimit(); i++) {
            Bubble b = this.bubbles.add();
            this.spawn(b, false, 0, x + random.range(-6f, 6f));
            // Overrides the below-scene y that spawn chose, so the burst starts at the click.
            b.y = y + random.range(-4f, 4f);
            b.temporary = true;
        }
    }

    /** Scatter the stream origins over the scene; the pattern repeats once per tile of roughly 480 pixels. */
    private void placeStreams() {
        CreatureScene scene = this.scene;
        int width = scene.width();
        this.lastStreamWidth = width;
        // Width 1000 gives 2 groups of 500 and 8 streams; stream 5 sits at (1 + 0.3125) × 500 =
        // 656.25, plus or minus 10. Width 2400 gives 5 groups, but the cap of 16 leaves the fifth
        // group empty.
        int groups = Math.max(1, Math.round(width / 480f));
        float group = (float) width / groups;
        this.streamCount = Math.min(MAX_STREAMS, groups * STREAM_PATTERN.length);
        for (int i = 0; i < this.streamCount; i++) {
            Stream stream = this.streams[i];
            stream.x = (i / STREAM_PATTERN.length + STREAM_PATTERN[i % STREAM_PATTERN.length]) * group
                    + scene.random().range(-10f, 10f);
            // Random start timers stagger the first emissions.
            stream.timer = scene.random().range(0f, 1f);
        }
    }

    private void fitPermanent() {
        int wanted = this.wantedPermanent();
        while (this.permanent < wanted) {
            // Spawned anywhere in the height, so new permanent bubbles do not all start at the
            // bottom.
            this.spawn(this.bubbles.add(), true, -1, Float.NaN);
            this.permanent++;
        }
        // Trims from the end and skips temporary bubbles, so only permanent ones are removed.
        for (int i = this.bubbles.size() - 1; i >= 0 && this.permanent > wanted; i--) {
            if (!this.bubbles.get(i).temporary) {
                this.bubbles.remove(i);
                this.permanent--;
            }
        }
    }

    private void spawn(@NotNull Bubble b, boolean anywhere, int kind, float x) {
        CreatureScene scene = this.scene;
        PixelRandom random = scene.random();
        // Random kind: 0 with chance 0.55, else 1 with 0.75 of the rest (0.3375), else 2 (0.1125).
        if (kind < 0) kind = random.chance(0.55f) ? 0 : random.chance(0.75f) ? 1 : 2;
        b.kind = kind;
        b.amplitude = WOBBLE[kind] * random.range(0.6f, 1.2f);
        b.baseAmplitude = b.amplitude;
        // NaN x means a random position from 4 to width - 8.
        b.x = Float.isNaN(x) ? scene.range(4f, scene.width() - 8f) : x;
        // Non-anywhere bubbles start 2 to 20 pixels below the bottom and rise into view.
        b.y = anywhere ? random.range(0f, scene.height()) : scene.height() + random.range(2f, 20f);
        b.speed = RISE_SPEED[kind] * random.range(0.8f, 1.2f);
        b.phase = random.range(0f, 6.2831855f);
        b.frequency = random.range(1.5f, 3.2f);
        b.slide = null;
        b.slideDir = 0;
        b.onElement = false;
        // -1 marks the pop as inactive.
        b.pop = -1f;
        b.temporary = false;
    }

    private void spawnSpeck(@NotNull Speck speck) {
        PixelRandom random = this.scene.random();
        speck.x = random.range(0f, this.scene.width());
        speck.y = random.range(0f, this.scene.height());
        speck.speed = random.range(6f, 14f);
        speck.phase = random.range(0f, 6.2831855f);
    }

    private static void release(@NotNull Bubble bubble) {
        bubble.slide = null;
        bubble.onElement = false;
        bubble.amplitude = bubble.baseAmplitude;
        // Phase 0 makes the sine offset start at zero, so the drawn x continues from the slide
        // position.
        bubble.phase = 0f;
    }

    private void finish(int index) {
        Bubble b = this.bubbles.get(index);
        if (b.temporary) {
            this.bubbles.remove(index);
        } else {
            // Respawning in place keeps the permanent count unchanged.
            this.spawn(b, false, -1, Float.NaN);
        }
    }

    @Override
    public void drawBack(@NotNull PixelGraphics pixel) {
        for (int i = 0; i < this.specks.size(); i++) {
            Speck speck = this.specks.get(i);
            pixel.pixel(PixelMath.floor(speck.x), PixelMath.floor(speck.y), SPECK_COLOR);
        }
    }

    @Override
    public void drawElement(@NotNull PixelGraphics pixel) {
        this.drawBubbles(pixel, true);
    }

    @Override
    public void drawFront(@NotNull PixelGraphics pixel) {
        this.drawBubbles(pixel, false);
    }

    private void drawBubbles(@NotNull PixelGraphics pixel, boolean onElement) {
        for (int i = 0; i < this.bubbles.size(); i++) {
            Bubble b = this.bubbles.get(i);
            // Splits bubbles between the element layer and the front layer by onElement.
            if (b.onElement != onElement) continue;
            int size = SIZES[b.kind];
            int x = PixelMath.floor(b.x + (float) Math.sin(b.phase) * b.amplitude);
            int y = PixelMath.floor(b.y);
            if (b.pop >= 0f) {
                boolean late = b.pop > POP_TIME / 2f;
                // A 5-pixel bubble uses radius 3 early and radius 5 late.
                PopRing ring = POP_RINGS[(size >> 1) + 1 + (late ? 2 : 0)];
                this.sprite(pixel, ring.sprite, late ? POP_LATE : POP_EARLY,
                        x + (size >> 1) + ring.left, y + (size >> 1) + ring.top, false, 1);
            } else {
                this.sprite(pixel, BUBBLES[b.kind], PALETTE, x, y, false, 1);
            }
        }
    }

    /** Live bubble count. */
    int bubbleCount() {
        return this.bubbles.size();
    }

    /** A live bubble. */
    @NotNull
    Bubble bubble(int index) {
        return this.bubbles.get(index);
    }

    /** Live background speck count. */
    int speckCount() {
        return this.specks.size();
    }

    /** Current stream count. */
    int streamCount() {
        return this.streamCount;
    }

    /** A stream's x position. */
    float streamX(int index) {
        return this.streams[index].x;
    }

    /** A bubble. */
    static final class Bubble {
        /**
         * Index into SIZES, BUBBLES, WOBBLE and RISE_SPEED.
         */
        int kind;
        float x;
        float y;
        float speed;
        float phase;
        float frequency;
        /** Current horizontal wobble amplitude; zero while sliding. */
        float amplitude;
        /** Wobble amplitude restored after sliding. */
        float baseAmplitude;
        /**
         * Element being slid along, or null while rising.
         */
        @Nullable PixelSurfaces.Surface<?> slide;
        /**
         * -1 or +1 while sliding; 0 after spawn.
         */
        int slideDir;
        /**
         * Picks the drawing layer and stays true while popping after a hit.
         */
        boolean onElement;
        /** Pop animation time; negative is inactive. */
        float pop;
        /** True for stream and click bubbles that are removed when finished instead of respawning at the bottom. */
        boolean temporary;
    }

    /** A drifting background speck. */
    static final class Speck {
        float x;
        float y;
        float speed;
        float phase;
    }

    /** A bubble emitter. */
    static final class Stream {
        float x;
        /**
         * Counts down; at zero or below the stream emits and the timer resets.
         */
        float timer;
    }

    /** The pop puff ring: a ring of sprinkles hinting at the vanished bubble's edge. */
    static final class PopRing {
        /**
         * Four diagonal offsets and four axis offsets stretched by 1.4, scaled by the radius.
         */
        private static final double[][] DIRECTIONS = {
                {-1, -1}, {1, -1}, {-1, 1}, {1, 1}, {0, -1.4}, {0, 1.4}, {-1.4, 0}, {1.4, 0}
        };

        final PixelSprite sprite;
        /** Offset of the sprite's top-left corner from the bubble center. */
        final int left;
        final int top;

        PopRing(int radius) {
            int[] xs = new int[DIRECTIONS.length];
            int[] ys = new int[DIRECTIONS.length];
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            for (int i = 0; i < DIRECTIONS.length; i++) {
                // At radius 2, 1.4 × 2 = 2.8 floors to 2 but -2.8 floors to -3, so the ring
                // reaches one pixel further on the negative sides.
                xs[i] = (int) Math.floor(DIRECTIONS[i][0] * radius);
                ys[i] = (int) Math.floor(DIRECTIONS[i][1] * radius);
                minX = Math.min(minX, xs[i]);
                minY = Math.min(minY, ys[i]);
                maxX = Math.max(maxX, xs[i]);
                maxY = Math.max(maxY, ys[i]);
            }
            // Bounds start at 0, so the sprite always covers the center; radius 2 spans -3 to 2,
            // giving width 6.
            int width = maxX - minX + 1;
            int height = maxY - minY + 1;
            char[] codes = new char[width * height];
            Arrays.fill(codes, '.');
            for (int i = 0; i < DIRECTIONS.length; i++) {
                codes[(ys[i] - minY) * width + (xs[i] - minX)] = 'p';
            }
            this.sprite = PixelSprite.fromCodes(width, height, codes);
            // Negative offsets that place the sprite's top-left corner relative to the bubble
            // center.
            this.left = minX;
            this.top = minY;
        }
    }

}
