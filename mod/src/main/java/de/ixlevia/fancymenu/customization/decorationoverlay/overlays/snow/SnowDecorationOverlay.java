/*
 * Simulates pixel-art snowfall in four depth layers and, optionally, snow that piles up on screen
 * surfaces supplied by the base class. Each update applies option changes, sizes the flake pools
 * to the screen area and amount, moves every flake under one shared wind value and, with
 * accumulation on, lands flakes into the SnowPile state of each surface, ages puffs and glints,
 * and refreshes two cap canvases. The draw hooks then paint that state: dust behind the elements,
 * element caps with their puffs and glints, and finally the floor cap, the falling flakes and the
 * floor puffs and glints in front. Flakes, piles, puffs and glints are shared between update and
 * the draw hooks, which only read them.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.snow;

import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayOptions;
import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.OverlayColorTint;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.ParticleLayer;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SnowDecorationOverlay extends PixelDecorationOverlay<SnowDecorationOverlay> {

    /**
     * Bounds for the snow speed option, applied in readOptions; an option value of 10 becomes 5.
     */
    static final float MIN_SPEED = 0.01f;
    static final float MAX_SPEED = 5.0f;

    /**
     * Reference screen area for LAYER_COUNT: a 720x360 screen gives an area factor of 2 and so
     * twice the base count in every layer; fitFlakeCounts clamps the factor to 0.1 to
     * MAX_AREA_FACTOR.
     */
    private static final float STAGE_AREA = 360f * 360f;
    private static final float MAX_AREA_FACTOR = 4f;

    /** layer 0 is dust drawn behind the elements, layers 1 to 3 fall in front */
    private static final int LAYERS = 4;
    /**
     * Base flake count per layer at the reference area and an amount factor of 1.
     */
    private static final int[] LAYER_COUNT = {70, 44, 15, 4};
    /**
     * Fall speeds in pixels per second, not multiplied by the size scale, only by the speed
     * option.
     */
    private static final float[] LAYER_SPEED_MIN = {9f, 15f, 22f, 28f};
    private static final float[] LAYER_SPEED_MAX = {15f, 23f, 31f, 36f};
    /**
     * Sway amplitudes in unscaled pixels; swayedX multiplies them by the scale.
     */
    private static final float[] LAYER_SWAY_MIN = {1f, 2f, 3f, 4f};
    private static final float[] LAYER_SWAY_MAX = {3f, 5f, 7f, 9f};
    /** per-layer multiplier for the sideways wind drift */
    private static final float[] LAYER_WIND = {0.5f, 0.8f, 1.0f, 1.2f};
    /** sprite size per layer in pixels, before scaling */
    private static final int[] LAYER_SPRITE_SIZE = {1, 3, 5, 7};
    /** how much snow a landing flake of each layer adds to its pile column */
    private static final float[] LAYER_DEPOSIT = {0f, 0.35f, 0.8f, 1.2f};

    /**
     * Fixed pool sizes; spawns beyond them are dropped rather than allocated.
     */
    private static final int MAX_PUFFS = 128;
    private static final int MAX_GLINTS = 16;
    /**
     * Lifetimes in seconds.
     */
    private static final float PUFF_LIFE = 0.30f;
    private static final float GLINT_LIFE = 0.45f;

    // Options
    public final DecorationOverlayOptions.Amount amount = new DecorationOverlayOptions.Amount(this);
    public final DecorationOverlayOptions.Size size = new DecorationOverlayOptions.Size(this);
    /**
     * Raw speed multiplier; the value actually used is clamped into this.speed on every update.
     */
    public final Property.FloatProperty snowSpeed = this.putProperty(Property.floatProperty(
            "snow_speed", 1.0f, "fancymenu.decoration_overlays.snow.speed"));
    public final Property<Boolean> snowAccumulation = this.putProperty(Property.booleanProperty(
            "snow_accumulation", true, "fancymenu.decoration_overlays.snow.accumulate_snow"));
    /** snow is white by default */
    public final Property.ColorProperty snowColorHex = this.putProperty(Property.hexColorProperty(
            "snow_color_hex", "#FFFFFF", true, "fancymenu.decoration_overlays.snow.color"));

    // Theme + state
    private final OverlayColorTint tint = new OverlayColorTint(SnowArt.REFERENCE_COLOR);
    /**
     * Palettes derived from the tint; rebuilt whenever the tint colour changes.
     */
    private final SnowArt art = new SnowArt(tint);
    /**
     * One list per layer, indexed the same as Flake.layer.
     */
    private final List<Flake>[] flakes = new List[LAYERS];
    /**
     * Preallocated puffs; only the first puffCount entries are live, kept packed at the front by
     * updatePuffs.
     */
    private final Puff[] puffs = new Puff[MAX_PUFFS];
    private int puffCount = 0;
    /**
     * Same pooling scheme as puffs, packed by updateGlints.
     */
    private final Glint[] glints = new Glint[MAX_GLINTS];
    private int glintCount = 0;
    /**
     * Each surface carries a SnowPile built with the scale current at creation; readOptions
     * replaces them all when the scale changes.
     */
    private final PixelSurfaces<SnowPile> surfaces = createSurfaces(surface -> new SnowPile(surface, this.scale, random));
    /**
     * Caps on element surfaces, painted in drawElement.
     */
    private final PixelCanvas elementCapCanvas = createScreenCanvas("snow_element_caps");
    /**
     * Floor cap, painted in drawFront beneath the falling flakes.
     */
    private final PixelCanvas floorCapCanvas = createScreenCanvas("snow_floor_cap");
    /** dust behind the elements; the fall layers plus floor puffs and glints in front */
    private final ParticleLayer backLayer = new ParticleLayer("snow_back");
    private final ParticleLayer frontLayer = new ParticleLayer("snow_front");
    /** puffs and glints that belong to the element caps */
    private final ParticleLayer elementLayer = new ParticleLayer("snow_element");

    private int scale = 1;
    private float speed = 1.0f;
    private boolean accumulate = true;
    /**
     * The -1 values never equal a real size or amount, so the first update always runs
     * fitFlakeCounts.
     */
    private int countedWidth = -1;
    private int countedHeight = -1;
    private float countedAmount = -1f;
    /**
     * -1 never matches a surfaces version, which forces piles to refit on the next
     * drawCapsIntoCanvas.
     */
    private int drawnSurfacesVersion = -1;
    /**
     * When set, drawCapsIntoCanvas clears both canvases and redraws every pile instead of only
     * changed ones.
     */
    private boolean capsStale = true;
    /**
     * Seconds left until the next glint attempt.
     */
    private float nextGlint = 0.3f;

    /**
     * Fills the layer lists and particle pools once so spawning later only reuses objects.
     */
    public SnowDecorationOverlay() {
        for (int i = 0; i < LAYERS; i++) this.flakes[i] = new ArrayList<>();
        for (int i = 0; i < MAX_PUFFS; i++) this.puffs[i] = new Puff();
        for (int i = 0; i < MAX_GLINTS; i++) this.glints[i] = new Glint();
    }

    @Override
    protected void initConfigMenu(@NotNull ContextMenu rootContextMenu, @NotNull LayoutEditorScreen editor) {
        this.snowAccumulation.buildContextMenuEntryAndAddTo(rootContextMenu, this)
                .setIcon(MaterialIcons.SNOWING)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.snow.accumulate_snow.desc")));
        this.snowColorHex.buildContextMenuEntryAndAddTo(rootContextMenu, this)
                .setIcon(MaterialIcons.PALETTE)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.snow.color.desc")));
        this.amount.addEntry(rootContextMenu, this);
        this.size.addEntry(rootContextMenu, this);
        this.snowSpeed.buildContextMenuEntryAndAddTo(rootContextMenu, this)
                .setIcon(MaterialIcons.SPEED)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.snow.speed.desc")));
    }

    @Override
    protected void onResize(int width, int height) {
        this.countedWidth = -1;
        this.capsStale = true;
    }

    @Override
    protected void update(float deltaSeconds) {
        this.readOptions();

        int width = this.getWidth();
        int height = this.getHeight();
        float amountFactor = this.amount.getFactor();

        // A change of amount alone only adds or trims flakes and leaves the rest where they are; a
        // size change repositions all of them.
        if ((width != this.countedWidth) || (height != this.countedHeight) || (amountFactor != this.countedAmount)) {
            boolean repositionAll = (width != this.countedWidth) || (height != this.countedHeight);
            this.fitFlakeCounts(width, height, amountFactor, repositionAll);
        }

        float time = this.getTime();
        // Sum of two sines at different rates, so gusts don't repeat on a short cycle; the result
        // stays within ±10 pixels per second, e.g. at time 0 it is 4·sin(1.7) ≈ 3.97.
        float wind = 6f * (float) Math.sin(time * 0.23f) + 4f * (float) Math.sin(time * 0.61f + 1.7f);

        List<PixelSurfaces.Surface<SnowPile>> all = this.surfaces.all();

        // Flakes move even with accumulation off; they just never land.
        for (int l = 0; l < LAYERS; l++) {
            List<Flake> layer = this.flakes[l];
            for (int i = 0; i < layer.size(); i++) this.moveFlake(layer.get(i), deltaSeconds, wind, width, height, all);
        }

        // Piles, puffs, glints and caps are only advanced while accumulation is on.
        if (this.accumulate) {
            for (int i = 0; i < all.size(); i++) {
                SnowPile pile = all.get(i).state();
                if (pile != null) pile.advance(deltaSeconds);
            }
            this.updatePuffs(deltaSeconds);
            this.updateGlints(deltaSeconds, all);
            this.drawCapsIntoCanvas(all);
        }
    }

    /** applies changed option values */
    private void readOptions() {
        // Only when the tint reports a new colour are the palettes rebuilt and the caps redrawn in
        // it.
        if (this.tint.update(this.snowColorHex)) {
            this.art.rebuild(this.tint);
            this.capsStale = true;
        }

        int newScale = this.size.get();
        if (newScale != this.scale) {
            this.scale = newScale;
            List<PixelSurfaces.Surface<SnowPile>> all = this.surfaces.all();
            // Column widths depend on the scale, so existing piles are replaced and their
            // accumulated snow is lost.
            for (int i = 0; i < all.size(); i++) all.get(i).setState(new SnowPile(all.get(i), newScale, this.random));
            this.drawnSurfacesVersion = -1; // makes the new piles refit between the elements
            this.capsStale = true;
        }

        this.speed = PixelMath.clamp(this.snowSpeed.getFloat(), MIN_SPEED, MAX_SPEED);

        // A missing value counts as enabled.
        boolean newAccumulate = this.snowAccumulation.tryGetNonNullElse(true);
        if (newAccumulate != this.accumulate) {
            this.accumulate = newAccumulate;
            this.capsStale = true;
            // Turning accumulation on or off discards every live puff and glint.
            this.puffCount = 0;
            this.glintCount = 0;
        }
    }

    private void fitFlakeCounts(int width, int height, float amountFactor, boolean repositionAll) {
        this.countedWidth = width;
        this.countedHeight = height;
        this.countedAmount = amountFactor;
        // Example: 800x600 is 480000 / 129600 ≈ 3.70; 1920x1080 gives 16, clamped to 4.
        float areaFactor = PixelMath.clamp((width * height) / STAGE_AREA, 0.1f, MAX_AREA_FACTOR);

        for (int l = 0; l < LAYERS; l++) {
            List<Flake> layer = this.flakes[l];
            // For 800x600 at amount 1, layer 3 wants round(4 · 3.70) = 15 flakes and layer 0 wants
            // 259.
            int wanted = Math.round(LAYER_COUNT[l] * areaFactor * amountFactor);

            // New and repositioned flakes spawn anywhere on screen, so a refit shows full snowfall
            // at once instead of waiting for flakes to fall in.
            if (repositionAll) for (int i = 0; i < layer.size(); i++) this.resetFlake(layer.get(i), true, width, height);
            while (layer.size() < wanted) {
                Flake flake = new Flake();
                flake.layer = l;
                this.resetFlake(flake, true, width, height);
                layer.add(flake);
            }
            while (layer.size() > wanted) layer.removeLast();
        }
    }

    /**
     * With anywhere set, y lies between 8 above the top and the bottom; otherwise the flake
     * respawns 8 to 50 pixels above the top and falls into view. x may start up to 8 pixels
     * outside either side. The phase covers one full sine period.
     */
    private void resetFlake(@NotNull Flake flake, boolean anywhere, int width, int height) {
        int l = flake.layer;
        flake.x = this.random.range(-8f, width + 8f);
        flake.y = anywhere ? this.random.range(-8f, height) : -this.random.range(8f, 50f);
        flake.fallSpeed = this.random.range(LAYER_SPEED_MIN[l], LAYER_SPEED_MAX[l]);
        flake.swayAmplitude = this.random.range(LAYER_SWAY_MIN[l], LAYER_SWAY_MAX[l]);
        flake.swaySpeed = this.random.range(0.5f, 1.3f);
        flake.phase = this.random.range(0f, 6.2831855f);
        flake.tumbleRate = this.random.range(1.5f, 3.5f);
        flake.tumbleOffset = this.random.range(0f, 9f);
    }

    private void moveFlake(@NotNull Flake flake, float deltaSeconds, float wind, int width, int height,
                           @NotNull List<PixelSurfaces.Surface<SnowPile>> all) {
        int l = flake.layer;
        int spriteSize = LAYER_SPRITE_SIZE[l] * this.scale;
        // Bottom before this frame's move, needed by tryLand to detect crossing a pile top.
        float previousBottom = flake.y + spriteSize;

        flake.y += flake.fallSpeed * this.speed * deltaSeconds;
        flake.x += wind * LAYER_WIND[l] * this.speed * deltaSeconds;
        flake.phase += flake.swaySpeed * deltaSeconds;

        // Layer 0 dust never lands, so it keeps falling behind everything; a landed flake is
        // recycled above the screen.
        if (this.accumulate && (l > 0) && this.tryLand(flake, previousBottom, spriteSize, all)) {
            this.resetFlake(flake, false, width, height);
            return;
        }

        // Flakes more than 8 pixels below the bottom are recycled above the top.
        if (flake.y > (height + 8)) this.resetFlake(flake, false, width, height);
        // flakes blown off one side wrap around to the other
        if (flake.x < -12f) flake.x += (width + 24);
        else if (flake.x > (width + 12f)) flake.x -= (width + 24);
    }

    /** deposits the flake into the first pile whose cap surface it crossed this frame */
    private boolean tryLand(@NotNull Flake flake, float previousBottom, int spriteSize,
                            @NotNull List<PixelSurfaces.Surface<SnowPile>> all) {
        // Landing uses the swayed centre, matching where the flake is drawn.
        float centerX = this.swayedX(flake) + spriteSize / 2f;
        float bottom = flake.y + spriteSize;

        // Piles are checked in list order and the first hit wins, so a flake never deposits twice.
        for (int i = 0; i < all.size(); i++) {
            SnowPile pile = all.get(i).state();
            if (pile == null) continue;
            int column = pile.columnAt(centerX);
            if ((column < 0) || (column >= pile.columns)) continue;
            int top = pile.topY(column);
            // Lands only if the bottom crossed the top this frame: previousBottom ≤ top < bottom.
            // With top 100, a move from 98 to 103 lands, while one from 101 to 106 is already
            // below the cap and passes through.
            if ((previousBottom > top) || (bottom <= top)) continue;

            pile.deposit(column, LAYER_DEPOSIT[flake.layer]);
            if (flake.layer > 1) { // the larger flakes throw up a puff on landing
                // Two puffs thrown in opposite directions, one scaled pixel above the cap, routed
                // to the floor or element canvas by pile.floor.
                this.spawnPuff(centerX, top - this.scale, -1, pile.floor);
                this.spawnPuff(centerX, top - this.scale, 1, pile.floor);
            }
            return true;
        }
        return false;
    }

    /**
     * Sway is only a drawn offset; x itself moves only with the wind, so the sway never
     * accumulates into drift.
     */
    private float swayedX(@NotNull Flake flake) {
        return flake.x + (float) Math.sin(flake.phase) * flake.swayAmplitude * this.scale;
    }

    private void spawnPuff(float x, float y, int direction, boolean onFloor) {
        // Pool full: the puff is dropped.
        if (this.puffCount >= MAX_PUFFS) return;
        Puff puff = this.puffs[this.puffCount++];
        puff.x = x;
        puff.y = y;
        puff.vx = direction * this.random.range(6f, 16f) * this.scale;
        // Negative vy moves the puff upward; updatePuffs then pulls it down.
        puff.vy = -this.random.range(8f, 18f) * this.scale;
        puff.age = 0f;
        puff.onFloor = onFloor;
    }

    /**
     * Applies gravity of 70 scaled pixels per second squared, then packs survivors at the front by
     * swapping, keeping their order and leaving expired objects behind for reuse.
     */
    private void updatePuffs(float deltaSeconds) {
        int kept = 0;
        for (int i = 0; i < this.puffCount; i++) {
            Puff puff = this.puffs[i];
            puff.age += deltaSeconds;
            puff.vy += 70f * this.scale * deltaSeconds;
            puff.x += puff.vx * deltaSeconds;
            puff.y += puff.vy * deltaSeconds;
            if (puff.age > PUFF_LIFE) continue;
            this.puffs[i] = this.puffs[kept];
            this.puffs[kept++] = puff;
        }
        this.puffCount = kept;
    }

    /**
     * Expires old glints first, then at most one new glint is attempted per countdown.
     */
    private void updateGlints(float deltaSeconds, @NotNull List<PixelSurfaces.Surface<SnowPile>> all) {
        int kept = 0;
        for (int i = 0; i < this.glintCount; i++) {
            Glint glint = this.glints[i];
            glint.age += deltaSeconds;
            if (glint.age > GLINT_LIFE) continue;
            this.glints[i] = this.glints[kept];
            this.glints[kept++] = glint;
        }
        this.glintCount = kept;

        this.nextGlint -= deltaSeconds;
        if (this.nextGlint > 0f) return;
        // The countdown restarts even when the attempt below is skipped.
        this.nextGlint = this.random.range(0.25f, 0.6f);
        if (all.isEmpty() || (this.glintCount >= MAX_GLINTS)) return;

        SnowPile pile = all.get(this.random.index(all.size())).state();
        if (pile == null || (pile.columns < 3)) return;
        // Outer columns are skipped, and piles under 3 columns get no glints.
        int column = this.random.rangeInt(1, pile.columns - 2);
        int h = Math.round(pile.heights[column]);
        // Snow less than two cells deep gets no glint.
        if (h < 2) return;

        Glint glint = this.glints[this.glintCount++];
        glint.x = pile.x0 + column * this.scale;
        // Placed one cell above the column's snow top.
        glint.y = pile.surfaceY - (h + 1) * this.scale;
        glint.age = 0f;
        glint.onFloor = pile.floor;
    }

    /** keeps the cap canvases current — full redraw when stale, otherwise only the piles that need it */
    private void drawCapsIntoCanvas(@NotNull List<PixelSurfaces.Surface<SnowPile>> all) {
        // When the set of surfaces changed, every pile is refitted between the elements and a full
        // redraw follows.
        if (this.drawnSurfacesVersion != this.surfaces.version()) {
            this.drawnSurfacesVersion = this.surfaces.version();
            List<PixelSurfaces.Surface<SnowPile>> elements = this.surfaces.elements();
            for (int i = 0; i < all.size(); i++) {
                SnowPile pile = all.get(i).state();
                if (pile != null) pile.fitBetweenElements(all.get(i), elements);
            }
            this.capsStale = true;
        }

        if (this.capsStale) {
            this.capsStale = false;
            this.elementCapCanvas.clear();
            this.floorCapCanvas.clear();
            for (int i = 0; i < all.size(); i++) {
                SnowPile pile = all.get(i).state();
                if (pile != null) pile.draw(this.canvasOf(pile), this.art);
            }
            return;
        }

        // Incremental path: only piles with needsDraw are cleared, and other piles on the same
        // canvas that overlap a cleared area are flagged so they redraw.
        boolean anyCleared = false;
        for (int i = 0; i < all.size(); i++) {
            SnowPile pile = all.get(i).state();
            if ((pile == null) || !pile.needsDraw) continue;
            pile.clearArea(this.canvasOf(pile));
            anyCleared = true;
            // clearing can erase parts of overlapping piles on the same canvas, so those redraw too
            for (int j = 0; j < all.size(); j++) {
                SnowPile other = all.get(j).state();
                if ((other != null) && (other != pile) && (other.floor == pile.floor) && other.overlapsArea(pile)) other.needsDraw = true;
            }
        }
        // Nothing was cleared, so nothing needs redrawing this frame.
        if (!anyCleared) return;

        // Redrawing happens after all clearing, so no clear erases a freshly drawn pile.
        for (int i = 0; i < all.size(); i++) {
            SnowPile pile = all.get(i).state();
            if ((pile != null) && pile.needsDraw) pile.draw(this.canvasOf(pile), this.art);
        }
    }

    private @NotNull PixelCanvas canvasOf(@NotNull SnowPile pile) {
        return pile.floor ? this.floorCapCanvas : this.elementCapCanvas;
    }

    @Override
    protected void drawBack(@NotNull PixelGraphics graphics) {
        // Dust is plain n×n squares, not sprites.
        int n = this.scale;
        int color = this.art.dust;

        List<Flake> dust = this.flakes[0];
        ParticleLayer layer = this.backLayer;
        layer.begin(graphics, dust.size());
        for (int i = 0; i < dust.size(); i++) {
            Flake flake = dust.get(i);
            layer.rect(PixelMath.floor(this.swayedX(flake)), PixelMath.floor(flake.y), n, n, color);
        }
        layer.end();
    }

    @Override
    protected void drawElement(@NotNull PixelGraphics graphics) {
        // With accumulation off, neither the element caps nor any particles are drawn behind the
        // front layer.
        if (!this.accumulate) return;
        graphics.canvas(this.elementCapCanvas, 0, 0);
        ParticleLayer layer = this.elementLayer;
        layer.begin(graphics, this.puffCount + this.glintCount);
        this.drawPuffsAndGlints(layer, false);
        layer.end();
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        int n = this.scale;
        // The floor cap is drawn before the layer starts, so flakes, puffs and glints appear on
        // top of it.
        if (this.accumulate) graphics.canvas(this.floorCapCanvas, 0, 0);

        ParticleLayer layer = this.frontLayer;
        layer.begin(graphics, this.flakes[1].size() + this.flakes[2].size() + this.flakes[3].size()
                + this.puffCount + this.glintCount);

        float time = this.getTime();
        for (int l = 1; l < LAYERS; l++) {
            PixelSprite[] frames = SnowArt.FLAKES[l];
            List<Flake> layerFlakes = this.flakes[l];
            for (int i = 0; i < layerFlakes.size(); i++) {
                Flake flake = layerFlakes.get(i);
                // Alternates between two frames: e.g. rate 2, offset 0.3 and time 1.4 give
                // floor(3.1) = 3, and 3 & 1 selects frame 1.
                PixelSprite frame = frames[PixelMath.floor(time * flake.tumbleRate + flake.tumbleOffset) & 1];
                layer.sprite(frame, this.art.flakePalettes[l], PixelMath.floor(this.swayedX(flake)), PixelMath.floor(flake.y), n);
            }
        }

        if (this.accumulate) this.drawPuffsAndGlints(layer, true);
        layer.end();
    }

    /** draws only the puffs and glints that belong to the given cap canvas (floor or elements) */
    private void drawPuffsAndGlints(@NotNull ParticleLayer layer, boolean onFloor) {
        int n = this.scale;

        for (int i = 0; i < this.puffCount; i++) {
            Puff puff = this.puffs[i];
            if (puff.onFloor != onFloor) continue;
            layer.rect(PixelMath.floor(puff.x), PixelMath.floor(puff.y), n, n,
                    (puff.age < 0.18f) ? this.art.puff : this.art.puffFaded);
        }

        for (int i = 0; i < this.glintCount; i++) {
            Glint glint = this.glints[i];
            if (glint.onFloor != onFloor) continue;
            // Timeline over GLINT_LIFE: a single pixel until 0.12 seconds, the cross until 0.32,
            // then a pixel again until 0.45; the cross is shifted one cell up and left.
            if ((glint.age > 0.12f) && (glint.age < 0.32f)) { // cross sprite in mid-life
                layer.sprite(SnowArt.GLINT_CROSS, this.art.glintPalette, glint.x - n, glint.y - n, n);
            } else { // single pixel before and after
                layer.rect(glint.x, glint.y, n, n, this.art.glintCore);
            }
        }
    }

    @Override
    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
        super.onCloseScreen(closedScreen, newScreen);
        this.backLayer.release();
        this.frontLayer.release();
        this.elementLayer.release();
    }

    /**
     * x is the unswayed position, phase drives the sideways sway and tumbleRate with tumbleOffset
     * pick the sprite frame.
     */
    private static final class Flake {

        int layer;
        float x;
        float y;
        float fallSpeed;
        float swayAmplitude;
        float swaySpeed;
        float phase;
        float tumbleRate;
        float tumbleOffset;

    }

    /**
     * Velocities are in pixels per second; onFloor selects which draw pass shows it.
     */
    private static final class Puff {

        float x;
        float y;
        float vx;
        float vy;
        float age;
        boolean onFloor;

    }

    /**
     * Integer coordinates, since glints sit on the pile's column grid.
     */
    private static final class Glint {

        int x;
        int y;
        float age;
        boolean onFloor;

    }

}
