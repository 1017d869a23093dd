/*
 * Simulates and draws an ember-and-ash decoration from fixed pools: rising sparks, crackle-burst
 * sparks, falling ash flakes that deposit onto one AshDrift pile per surface, glows lit on those
 * piles, and short-lived smoke wisps and landing puffs. onResize sizes the two tiled canvases and
 * scatters coal columns, and on the first call it also seeds sparks and flakes. update then
 * advances every pool in a fixed numbered order each tick, syncs the drifts into the canvases and
 * repaints them. drawBack, drawElement and drawFront read the same pools, splitting far sparks,
 * element-surface effects and floor or foreground effects across layers. Each pool is a
 * preallocated array with a live count, and a dead entry is swapped to the end for reuse rather
 * than freed.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.embers;

import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.CanvasPainter;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.canvas.TiledCanvas;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Embers & ash: sparks rise from the bottom of the screen, with periodic
 * crackle bursts. Burnt-out sparks and a steady ashfall drop flakes that land
 * on the floor and on elements and pile up into drifts, where glows smolder
 * and give off smoke. Far embers are drawn behind the elements, the rest in front.
 */
public class EmbersDecorationOverlay extends PixelDecorationOverlay<EmbersDecorationOverlay> {

    /**
     * Prefix for the localization keys of the properties and of their tooltip descriptions, which
     * are built as KEY + name + ".desc".
     */
    private static final String KEY = "fancymenu.decoration_overlays.embers.";

    /**
     * Five-step ramp indexed by heat 0..4, where heat is derived from age over life for both
     * sparks and glows; the FLARE, GLOW and COAL palettes are built from these entries.
     */
    static final int[] EMBER = {0xFFFFF6C8, 0xFFFFC857, 0xFFF07F2A, 0xFFC0402A, 0xFF6A2420};
    /**
     * Plain RGB with no alpha channel; drawSmoke adds an alpha that shrinks as the wisp ages.
     */
    private static final int SMOKE = 0xA8A0A0;

    /**
     * The sparks array is split by index: slots 0..59 are far embers drawn in drawBack, and slots
     * 60..154 are the near tier drawn in drawFront.
     */
    private static final int FAR_SPARKS = 60;
    private static final int NEAR_SPARKS = 95;
    /**
     * Pool caps: once a pool is full, new entries are silently dropped rather than replacing live
     * ones.
     */
    private static final int MAX_BURST_SPARKS = 64;
    private static final int MAX_FLAKES = 170;
    /**
     * Flakes scattered over the whole screen on the first resize, so ash is already visible before
     * the steady ashfall fills in.
     */
    private static final int START_FLAKES = 90;
    private static final int MAX_GLOWS = 48;
    private static final int MAX_SMOKE = 96;
    private static final int MAX_PUFFS = 48;
    private static final int COALS = 16;

    /**
     * Seconds between ashfall flakes, which works out to about 3.8 flakes per second.
     */
    private static final float ASHFALL_INTERVAL = 0.26F;
    /**
     * A plus-shaped 3x3 sprite drawn at x-1, y-1 so its centre lands on the spark's pixel. It has
     * only two palettes, because drawEmber uses it only at heat 0 or 1.
     */
    private static final PixelSprite FLARE = PixelSprite.of(".a.", "aca", ".a.");
    private static final PixelPalette[] FLARE_PALETTES = {
            PixelPalette.builder().rgb('c', 0xFFFFFF).argb('a', EMBER[1]).build(),
            PixelPalette.builder().rgb('c', 0xFFFFFF).argb('a', EMBER[2]).build(),
    };
    /**
     * The glow sprites are drawn at x-1 so the centre pixel sits on the glow column; the two-row
     * form is used only where the pile is more than one pixel high.
     */
    private static final PixelSprite GLOW_DEEP = PixelSprite.of("scs", ".b.");
    private static final PixelSprite GLOW_FLAT = PixelSprite.of("scs");
    private static final PixelSprite GLOW_DOT = PixelSprite.of("c");
    /**
     * One palette per EMBER step, filled in the static block below and indexed by the glow's age
     * stage.
     */
    private static final PixelPalette[] GLOW_PALETTES = new PixelPalette[EMBER.length];
    /**
     * Two-pixel coal sprite; drawFront picks palette 0 at the top of a coal's pulse and palette 2
     * near the bottom.
     */
    private static final PixelSprite COAL = PixelSprite.of("ab");
    private static final PixelPalette[] COAL_PALETTES = {
            PixelPalette.builder().argb('a', EMBER[1]).argb('b', EMBER[2]).build(),
            PixelPalette.builder().argb('a', EMBER[2]).argb('b', EMBER[3]).build(),
            PixelPalette.builder().argb('a', EMBER[3]).argb('b', EMBER[3]).build(),
    };

    /**
     * Big flakes alternate between these two shapes to look like tumbling. The three palettes are
     * indexed by flake.tone and read AshDrift.ASH[tone] and ASH[tone + 1].
     */
    private static final PixelSprite SLIVER_FLAT = PixelSprite.of("12");
    private static final PixelSprite SLIVER_UPRIGHT = PixelSprite.of("2", "1");
    private static final PixelPalette[] SLIVER_PALETTES = new PixelPalette[3];

    static {
        for (int k = 0; k < EMBER.length; k++) {
            // The side pixels are more opaque for the first stage (alpha 120) than for later
            // stages (alpha 70).
            int sideAlpha = (k == 0) ? 120 : 70;
            GLOW_PALETTES[k] = PixelPalette.builder()
                    .argb('c', EMBER[k])
                    .rgb('s', EMBER[2], sideAlpha)
                    .rgb('b', EMBER[3], 110)
                    .build();
        }
        for (int tone = 0; tone < 3; tone++) {
            SLIVER_PALETTES[tone] = PixelPalette.builder()
                    .argb('1', AshDrift.ASH[tone])
                    .argb('2', AshDrift.ASH[tone + 1])
                    .build();
        }
    }

    /**
     * Both toggles are read on every tick in update, falling back to true when unset.
     */
    public final Property<Boolean> ashOnFloor = putProperty(Property.booleanProperty(
            "ash_on_floor", true, KEY + "ash_on_floor"));
    public final Property<Boolean> ashOnElements = putProperty(Property.booleanProperty(
            "ash_on_elements", true, KEY + "ash_on_elements"));

    /**
     * Creates one AshDrift per surface from the shared random source, passing its floor flag, left
     * x, y and width.
     */
    private final PixelSurfaces<AshDrift> surfaces =
            createSurfaces(surface -> new AshDrift(random, surface.isFloor(), surface.x(), surface.y(), surface.width()));

    /**
     * elementCanvas covers the whole screen for drifts on elements; bedCanvas is resized in
     * onResize to the bottom 8 rows for the floor drift.
     */
    private final TiledCanvas elementCanvas = new TiledCanvas("embers_elements");
    private final TiledCanvas bedCanvas = new TiledCanvas("embers_bed");
    private final CanvasPainter painter = new CanvasPainter();
    private final List<AshDrift> drifts = new ArrayList<>();
    /**
     * The paint callbacks are kept as fields and handed to repaint on every tick.
     */
    private final TiledCanvas.Content elementContent = this::paintElementDrifts;
    private final TiledCanvas.Content bedContent = this::paintBed;
    /**
     * Set to -1 so the next syncDrifts call rebuilds the drift list, both initially and after
     * every resize.
     */
    private int surfacesVersion = -1;
    /**
     * Set by onResize and cleared at the end of the next update, after every canvas tile has been
     * invalidated.
     */
    private boolean resized = false;
    /**
     * Guards the one-time seeding of sparks and flakes, so later resizes keep the running
     * simulation.
     */
    private boolean started = false;
    /**
     * Toggle values cached once per tick so every step in that tick agrees on them.
     */
    private boolean floorOn = true;
    private boolean elementsOn = true;

    // Event clocks
    private float nextCrackle = 2.0F;
    /**
     * Accumulator that goes negative as time passes; each ASHFALL_INTERVAL paid back emits one
     * flake.
     */
    private float ashfall = 0.0F;
    /**
     * Countdown to the next stray smolder.
     */
    private float nextSmolder = 0.4F;

    // Sparks: the first FAR_SPARKS are far embers, the rest the crisp tier.
    // The burst pool handles crackle showers.
    private final Spark[] sparks = new Spark[FAR_SPARKS + NEAR_SPARKS];
    /**
     * Only the first burstCount slots are live; retired fragments are swapped past the count and
     * reused.
     */
    private final Spark[] burst = new Spark[MAX_BURST_SPARKS];
    private int burstCount = 0;

    // Ashes
    private final Flake[] flakes = new Flake[MAX_FLAKES];
    private int flakeCount = 0;
    private final Glow[] glows = new Glow[MAX_GLOWS];
    private int glowCount = 0;
    private final Mote[] smoke = new Mote[MAX_SMOKE];
    private int smokeCount = 0;
    private final Mote[] puffs = new Mote[MAX_PUFFS];
    private int puffCount = 0;
    /**
     * Per-coal column, pulse phase and pulse speed, re-randomized on every resize.
     */
    private final int[] coalColumn = new int[COALS];
    private final float[] coalPhase = new float[COALS];
    private final float[] coalSpeed = new float[COALS];

    /**
     * Fills every pool with instances up front, so the simulation resets objects in place instead
     * of allocating them.
     */
    public EmbersDecorationOverlay() {
        for (int i = 0; i < sparks.length; i++) sparks[i] = new Spark();
        for (int i = 0; i < burst.length; i++) burst[i] = new Spark();
        for (int i = 0; i < flakes.length; i++) flakes[i] = new Flake();
        for (int i = 0; i < glows.length; i++) glows[i] = new Glow();
        for (int i = 0; i < smoke.length; i++) smoke[i] = new Mote();
        for (int i = 0; i < puffs.length; i++) puffs[i] = new Mote();
    }

    @Override
    protected void initConfigMenu(@NotNull ContextMenu contextMenu, @NotNull LayoutEditorScreen editor) {
        addToggle(contextMenu, this.ashOnFloor, MaterialIcons.FLOOR, "ash_on_floor");
        addToggle(contextMenu, this.ashOnElements, MaterialIcons.WIDGETS, "ash_on_elements");
    }

    /**
     * Adds the property's menu entry with an icon and a tooltip translated from KEY + name +
     * ".desc".
     */
    private void addToggle(@NotNull ContextMenu contextMenu, @NotNull Property<Boolean> property, @NotNull MaterialIcon icon, @NotNull String name) {
        property.buildContextMenuEntryAndAddTo(contextMenu, this)
                .setIcon(icon)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(Component.translatable(KEY + name + ".desc")));
    }

    @Override
    protected void onResize(int width, int height) {
        this.elementCanvas.resizeToScreen(width, height);
        // The bed strip starts at y = height - 8 and spans the full width.
        this.bedCanvas.resize(0, height - 8, width, 8, width, 8);
        for (int c = 0; c < COALS; c++) {
            // Columns fall between 2 and width - 4; drawFront also skips any column outside the
            // floor drift's range.
            this.coalColumn[c] = this.random.rangeInt(2, width - 4);
            this.coalPhase[c] = this.random.range(0.0F, (float) Math.PI * 2.0F);
            this.coalSpeed[c] = this.random.range(0.5F, 1.4F);
        }
        if (!this.started) {
            this.started = true;
            // anywhere = true spreads the first sparks over the screen with random ages, instead
            // of starting them all below the bottom edge.
            for (int i = 0; i < sparks.length; i++) this.sparks[i].reset(this.random, i < FAR_SPARKS, true, width, height);
            for (int i = 0; i < START_FLAKES; i++) this.addFlake(this.random.range(0.0F, width), this.random.range(0.0F, height));
        }
        // Forces syncDrifts to rebuild, because the surfaces may have moved.
        this.surfacesVersion = -1;
        this.resized = true;
    }

    @Override
    protected void update(float deltaSeconds) {
        this.floorOn = this.ashOnFloor.tryGetNonNullElse(true);
        this.elementsOn = this.ashOnElements.tryGetNonNullElse(true);
        // Runs before the steps below, so landings, glows and syncs use the current set of
        // surfaces.
        this.syncDrifts();
        int width = this.getWidth();
        int height = this.getHeight();
        // May be null, in which case the crackle lights no glows.
        AshDrift bed = this.surfaces.floor().state();

        // 1) Crackle: a burst of fast sparks from the bottom edge, lighting a
        //    few glows on the floor drift nearby.
        this.nextCrackle -= deltaSeconds;
        // When the countdown expires, the next crackle is scheduled 1.5 to 4 seconds later and
        // centred at least 20 px from each side.
        if (this.nextCrackle <= 0.0F) {
            this.nextCrackle = this.random.range(1.5F, 4.0F);
            float x = this.random.range(20.0F, width - 20.0F);
            int fragments = this.random.rangeInt(5, 9);
            // Stops early when the burst pool is full; any fragments left over are dropped.
            for (int k = fragments; k > 0 && this.burstCount != MAX_BURST_SPARKS; k--) {
                Spark spark = this.burst[this.burstCount++];
                // reset picks far = false, a random big flag and the weave. The fields below then
                // override position, rise, life and kick, so fragments start at the bottom edge
                // and fly out fast, with a sideways kick.
                spark.reset(this.random, false, false, width, height);
                spark.x = x + this.random.range(-4.0F, 4.0F);
                spark.y = height + this.random.range(0.0F, 4.0F);
                spark.rise = this.random.range(50.0F, 95.0F);
                spark.life = this.random.range(1.2F, 2.4F);
                spark.kick = this.random.range(-22.0F, 22.0F);
            }
            for (int k = 0; k < 3; k++) {
                // Three glows are lit within about 6 px of the burst; light rejects edge columns,
                // empty columns and a full glow pool.
                int column = Math.round(x + this.random.range(-6.0F, 6.0F));
                if (bed != null) this.light(bed, column, this.random.range(1.5F, 3.0F));
            }
        }

        // 2) Sparks: sine weave plus a slowly decaying rise and a sideways
        //    kick. Burnouts shower ashes. Regular sparks respawn, burst
        //    fragments retire.
        float riseDecay = (float) Math.exp(-0.12D * deltaSeconds);
        float kickDecay = (float) Math.exp(-1.5D * deltaSeconds);
        for (Spark spark : this.sparks) {
            if (spark.advance(deltaSeconds, riseDecay, kickDecay)) {
                this.burnOut(spark);
                // Regular sparks respawn just below the bottom edge and keep their far or near
                // tier.
                spark.reset(this.random, spark.far, false, width, height);
            }
        }
        // Walks backwards, so the entry swapped into slot i comes from a slot that was already
        // processed this tick.
        for (int i = this.burstCount - 1; i >= 0; i--) {
            Spark spark = this.burst[i];
            if (spark.advance(deltaSeconds, riseDecay, kickDecay)) {
                this.burnOut(spark);
                // Swap-remove: the last live spark fills slot i, and the retired one is parked at
                // the new count for reuse.
                this.burst[i] = this.burst[--this.burstCount];
                this.burst[this.burstCount] = spark;
            }
        }

        // 3) Steady ashfall from above the top edge.
        this.ashfall -= deltaSeconds;
        // A long frame emits several flakes. For example, ashfall 0 with dt 0.6 goes to -0.6, then
        // -0.34, -0.08 and 0.18, which adds three flakes. Each flake starts at y = -3, above the
        // top edge.
        while (this.ashfall <= 0.0F) {
            this.addFlake(this.random.range(0.0F, width), -3.0F);
            this.ashfall += ASHFALL_INTERVAL;
        }
        // Moves the flakes and tests them for landing against the drifts just synced.
        this.updateFlakes(deltaSeconds, height);

        // 4) Drifts settle.
        for (AshDrift drift : this.drifts) drift.sink(deltaSeconds);

        // 5) Stray smolders light a glow on a random surface.
        this.nextSmolder -= deltaSeconds;
        if (this.nextSmolder <= 0.0F) {
            this.nextSmolder = this.random.range(0.35F, 0.9F);
            // The random pick can land on the floor or on any element surface. Its column range
            // 1..columns-2 matches the interior columns that light accepts.
            List<PixelSurfaces.Surface<AshDrift>> all = this.surfaces.all();
            AshDrift drift = all.get(this.random.index(all.size())).state();
            if (drift != null) {
                this.light(drift, this.random.rangeInt(1, drift.columns - 2), this.random.range(2.2F, 4.0F));
            }
        }

        // 6) Glows age and give off rising smoke wisps.
        this.updateGlows(deltaSeconds);

        // 7) Motes: smoke rises, puffs fall and fade.
        this.updateMotes(deltaSeconds);

        // Sync pile frames last so everything deposited this tick shows up.
        for (AshDrift drift : this.drifts) {
            // Each drift syncs into the bed canvas or the element canvas, depending on its floor
            // flag, along with its current toggle state.
            drift.sync(this.isOn(drift), drift.floor ? this.bedCanvas : this.elementCanvas);
        }
        // After a resize, every tile is invalidated so the next repaint redraws the whole canvas.
        if (this.resized) {
            this.elementCanvas.invalidateAll();
            this.bedCanvas.invalidateAll();
        }
        this.elementCanvas.repaint(this.painter, this.elementContent);
        this.bedCanvas.repaint(this.painter, this.bedContent);
        this.resized = false;
    }

    private boolean isOn(@NotNull AshDrift drift) {
        // Floor drifts follow the floor toggle, and all other drifts follow the element toggle.
        return drift.floor ? this.floorOn : this.elementsOn;
    }

    private void syncDrifts() {
        // Skips the rebuild unless the surface set changed since the last sync.
        if (this.surfaces.version() == this.surfacesVersion) return;
        this.surfacesVersion = this.surfaces.version();
        List<AshDrift> current = new ArrayList<>();
        for (PixelSurfaces.Surface<AshDrift> surface : this.surfaces.all()) {
            if (surface.state() != null) current.add(surface.state());
        }
        for (AshDrift old : this.drifts) {
            // Only element drifts clear their area on the shared element canvas; the floor drift
            // draws to the bed canvas instead.
            if (!current.contains(old) && !old.floor) old.invalidateAll(this.elementCanvas);
        }
        // Drop glows whose drift no longer exists.
        for (int i = this.glowCount - 1; i >= 0; i--) {
            if (!current.contains(this.glows[i].drift)) this.removeGlow(i);
        }
        // The new list keeps the order of surfaces.all(), which is also the order land tests the
        // drifts in.
        this.drifts.clear();
        this.drifts.addAll(current);
    }

    private void light(@NotNull AshDrift drift, int column, float life) {
        // A glow needs the drift toggled on, an interior column (1..8 when columns is 10), a pile
        // at least one unit high there, and a free pool slot.
        if (!this.isOn(drift) || column <= 0 || column >= drift.columns - 1) return;
        if (drift.heights[column] < 1.0F) return;
        if (this.glowCount == MAX_GLOWS) return;
        Glow glow = this.glows[this.glowCount++];
        glow.drift = drift;
        glow.column = column;
        glow.age = 0.0F;
        glow.life = life;
    }

    private void burnOut(@NotNull Spark spark) {
        // Far sparks never drop ash, and neither do sparks within 10 px of the top. Other sparks
        // drop a flake half the time, at their drawn (weaved) position.
        if (spark.far || spark.y <= 10.0F || this.flakeCount >= MAX_FLAKES) return;
        if (this.random.next() < 0.5F) this.addFlake(spark.drawX(), spark.y);
    }

    private void addFlake(float x, float y) {
        // Silently ignores the call when the pool is full, which also keeps the ashfall loop
        // finite.
        if (this.flakeCount == MAX_FLAKES) return;
        Flake flake = this.flakes[this.flakeCount++];
        flake.x = x;
        flake.y = y;
        // Fall speed is 6 to 13 px/s. Wobble sets how fast the sideways sine advances, and about
        // 35% of flakes are big.
        flake.fall = this.random.range(6.0F, 13.0F);
        flake.phase = this.random.range(0.0F, (float) Math.PI * 2.0F);
        flake.wobble = this.random.range(1.2F, 2.6F);
        flake.big = this.random.next() < 0.35F;
        flake.tone = this.random.rangeInt(0, 2);
        flake.tumble = this.random.range(0.0F, 9.0F);
    }

    private void updateFlakes(float deltaSeconds, int height) {
        for (int i = this.flakeCount - 1; i >= 0; i--) {
            Flake flake = this.flakes[i];
            // The previous y lets land detect a flake crossing a surface row within this tick.
            float lastY = flake.y;
            flake.phase += flake.wobble * deltaSeconds;
            flake.y += flake.fall * deltaSeconds;
            // Sideways velocity swings between -7 and +7 px/s as the phase advances.
            flake.x += (float) Math.sin(flake.phase) * 7.0F * deltaSeconds;
            // Flakes more than 2 px below the bottom edge are dropped without landing.
            boolean gone = flake.y > height + 2;
            if (!gone) gone = this.land(flake, lastY);
            if (gone) {
                // Same swap-remove as the burst pool, made safe by the backward loop.
                this.flakes[i] = this.flakes[--this.flakeCount];
                this.flakes[this.flakeCount] = flake;
            }
        }
    }

    /**
     * Lands on the first enabled drift under the flake whose surface row was crossed this tick,
     * meaning lastY <= surface < y. For example, with the surface at 100, a step from 99.6 to
     * 100.2 lands. A big flake deposits 0.5, a small one 0.3.
     */
    private boolean land(@NotNull Flake flake, float lastY) {
        for (AshDrift drift : this.drifts) {
            if (!this.isOn(drift)) continue;
            int column = PixelMath.floor(flake.x - drift.x0);
            if (column < 0 || column >= drift.columns) continue;
            int surface = drift.surfaceRow(column);
            if (lastY > surface || flake.y <= surface) continue; // already below, or not there yet
            drift.deposit(column, flake.big ? 0.5F : 0.3F);
            if (flake.big) {
                // A big flake kicks up to two puffs, one thrown left and one right; the loop stops
                // if the puff pool fills.
                for (int k = 0; k < 2 && this.puffCount != MAX_PUFFS; k++) {
                    Mote puff = this.puffs[this.puffCount++];
                    puff.x = flake.x;
                    puff.y = surface - 1;
                    puff.velocityX = (k == 0 ? -1 : 1) * this.random.range(4.0F, 10.0F);
                    // A negative velocity throws the puff upward; updateMotes pulls it back down
                    // at 50 px/s².
                    puff.velocityY = -this.random.range(5.0F, 11.0F);
                    puff.age = 0.0F;
                    // Decides whether drawElement or drawFront draws this puff.
                    puff.onElement = !drift.floor;
                }
            }
            return true;
        }
        return false;
    }

    private void updateGlows(float deltaSeconds) {
        for (int i = this.glowCount - 1; i >= 0; i--) {
            Glow glow = this.glows[i];
            AshDrift drift = glow.drift;
            glow.age += deltaSeconds;
            // A glow is removed when its slot has no drift, when it expires, or when its drift's
            // toggle is off.
            if (drift == null || glow.age >= glow.life || !this.isOn(drift)) {
                this.removeGlow(i);
                continue;
            }
            // Wisps come only in the first 60% of a glow's life, at about 1.5 per second on
            // average, since the chance per tick is 1.5 * dt.
            if (glow.age < glow.life * 0.6F && this.random.next() < deltaSeconds * 1.5F
                    && this.smokeCount < MAX_SMOKE) {
                Mote wisp = this.smoke[this.smokeCount++];
                wisp.x = drift.x0 + glow.column;
                // The wisp starts one row above the pile surface at the glow column.
                wisp.y = drift.surfaceRow(glow.column) - 1;
                wisp.age = 0.0F;
                wisp.phase = this.random.range(0.0F, (float) Math.PI * 2.0F);
                wisp.onElement = !drift.floor;
            }
        }
    }

    private void removeGlow(int i) {
        Glow glow = this.glows[i];
        this.glows[i] = this.glows[--this.glowCount];
        this.glows[this.glowCount] = glow;
        // Clearing the drift keeps a recycled slot from pointing at a drift that syncDrifts later
        // drops.
        glow.drift = null;
    }

    private void updateMotes(float deltaSeconds) {
        for (int i = this.smokeCount - 1; i >= 0; i--) {
            Mote wisp = this.smoke[i];
            wisp.age += deltaSeconds;
            // Wisps rise at 9 px/s and die after 1.5 s, so they climb about 13.5 px.
            wisp.y -= 9.0F * deltaSeconds;
            if (wisp.age > 1.5F) {
                this.smoke[i] = this.smoke[--this.smokeCount];
                this.smoke[this.smokeCount] = wisp;
            }
        }
        for (int i = this.puffCount - 1; i >= 0; i--) {
            Mote puff = this.puffs[i];
            puff.age += deltaSeconds;
            // Gravity of 50 px/s² applies; puffs last only 0.3 s.
            puff.velocityY += 50.0F * deltaSeconds;
            puff.x += puff.velocityX * deltaSeconds;
            puff.y += puff.velocityY * deltaSeconds;
            if (puff.age > 0.3F) {
                this.puffs[i] = this.puffs[--this.puffCount];
                this.puffs[this.puffCount] = puff;
            }
        }
    }

    private void paintElementDrifts(@NotNull CanvasPainter painter) {
        // Paints only element drifts; the floor drift goes to the bed canvas through paintBed.
        for (AshDrift drift : this.drifts) if (!drift.floor) drift.paint(painter);
    }

    private void paintBed(@NotNull CanvasPainter painter) {
        AshDrift bed = this.surfaces.floor().state();
        if (bed != null) bed.paint(painter);
    }

    @Override
    protected void drawBack(@NotNull PixelGraphics graphics) {
        // Far embers only, drawn behind the elements.
        for (int i = 0; i < FAR_SPARKS; i++) {
            Spark spark = this.sparks[i];
            // Heat 4 is not drawn, and heat 0..3 is drawn with EMBER[1..4] at alpha 200. Rows at
            // or below the screen height are skipped, which covers freshly respawned sparks.
            int k = spark.heat();
            int y = PixelMath.floor(spark.y);
            if (k >= 4 || y >= this.getHeight()) continue;
            graphics.pixel(PixelMath.floor(spark.drawX()), y, PixelMath.withAlpha(EMBER[k + 1], 200));
        }
    }

    @Override
    protected void drawElement(@NotNull PixelGraphics graphics) {
        // The element layer holds the element drift canvas, then glows, wisps and puffs that
        // belong to element surfaces.
        this.elementCanvas.draw(graphics);
        this.drawGlows(graphics, false);
        this.drawSmoke(graphics, true);
        this.drawPuffs(graphics, true);
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        float time = this.getTime();
        this.bedCanvas.draw(graphics);

        // Live coals on the bed, each pulsing through three palettes at its own speed and phase.
        AshDrift bed = this.surfaces.floor().state();
        if (this.floorOn && bed != null) {
            for (int c = 0; c < COALS; c++) {
                int column = this.coalColumn[c];
                if (column < 0 || column >= bed.columns) continue;
                int h = bed.height(column);
                // Coals show only where the bed is at least two pixels high, and sit one row below
                // its surface.
                if (h < 2) continue;
                // v runs from 0 to 1 and picks palette 0 above 0.8, 1 above 0.45, else 2. For
                // example, v = 0.6 gives palette 1.
                float v = 0.5F + 0.5F * (float) Math.sin(time * this.coalSpeed[c] + this.coalPhase[c]);
                int palette = (v > 0.8F) ? 0 : (v > 0.45F) ? 1 : 2;
                graphics.sprite(COAL, COAL_PALETTES[palette], column, this.getHeight() - h + 1);
            }
        }

        this.drawGlows(graphics, true);
        this.drawSmoke(graphics, false);

        // Falling flakes, then the puffs from flakes that landed on the floor.
        for (int i = 0; i < this.flakeCount; i++) {
            Flake flake = this.flakes[i];
            int x = PixelMath.floor(flake.x);
            int y = PixelMath.floor(flake.y);
            if (!flake.big) {
                graphics.pixel(x, y, PixelMath.withAlpha(AshDrift.ASH[flake.tone], 235));
            } else if ((PixelMath.floor(time * 2.5F + flake.tumble) & 1) != 0) {
                // The upright sprite starts one row higher, so its lower pixel sits at the flake's
                // y.
                graphics.sprite(SLIVER_UPRIGHT, SLIVER_PALETTES[flake.tone], x, y - 1);
            } else {
                graphics.sprite(SLIVER_FLAT, SLIVER_PALETTES[flake.tone], x, y);
            }
        }
        this.drawPuffs(graphics, false);

        // Crisp embers.
        for (int i = FAR_SPARKS; i < this.sparks.length; i++) {
            this.drawEmber(graphics, this.sparks[i], time);
        }
        for (int i = 0; i < this.burstCount; i++) {
            this.drawEmber(graphics, this.burst[i], time);
        }
    }

    private void drawEmber(@NotNull PixelGraphics graphics, @NotNull Spark spark, float time) {
        // Flicker: skip drawing on some frames, offset per spark.
        if (PixelMath.floor(time * 20.0F + spark.phase * 7.0F) % 9 == 0) return;
        int y = PixelMath.floor(spark.y);
        if (y > this.getHeight()) return;
        int k = spark.heat();
        int x = PixelMath.floor(spark.drawX());
        // Only big sparks at heat 0 or 1 get the flare, which matches the two FLARE_PALETTES
        // entries.
        if (spark.big && k < 2) {
            graphics.sprite(FLARE, FLARE_PALETTES[k], x - 1, y - 1);
        } else {
            // The last heat step is drawn semi-transparent; the others are fully opaque.
            graphics.pixel(x, y, k == 4 ? PixelMath.withAlpha(EMBER[4], 170) : EMBER[k]);
        }
    }

    private void drawSmoke(@NotNull PixelGraphics graphics, boolean onElements) {
        for (int i = 0; i < this.smokeCount; i++) {
            Mote wisp = this.smoke[i];
            if (wisp.onElement != onElements) continue;
            // Alpha fades in steps: 130 below 0.5 s, 90 below 1.0 s, then 50.
            int alpha = wisp.age < 0.5F ? 130 : (wisp.age < 1.0F ? 90 : 50);
            // x sways by up to 1.5 px around the spawn column as the wisp ages.
            graphics.pixel(PixelMath.floor(wisp.x + (float) Math.sin(wisp.age * 4.0F + wisp.phase) * 1.5F),
                    PixelMath.floor(wisp.y), PixelMath.withAlpha(SMOKE, alpha));
        }
    }

    private void drawPuffs(@NotNull PixelGraphics graphics, boolean onElements) {
        for (int i = 0; i < this.puffCount; i++) {
            Mote puff = this.puffs[i];
            if (puff.onElement != onElements) continue;
            graphics.pixel(PixelMath.floor(puff.x), PixelMath.floor(puff.y),
                    PixelMath.withAlpha(AshDrift.ASH[1], puff.age < 0.18F ? 230 : 120));
        }
    }

    private void drawGlows(@NotNull PixelGraphics graphics, boolean floor) {
        for (int i = 0; i < this.glowCount; i++) {
            Glow glow = this.glows[i];
            AshDrift drift = glow.drift;
            if (drift == null || drift.floor != floor || !this.isOn(drift)) continue;
            int h = drift.height(glow.column);
            if (h < 1) continue;
            // The stage comes from age over life times five, capped at 4. For example, age 1.2
            // with life 2.0 gives 3, so the single-pixel form is drawn.
            int k = Math.min(4, PixelMath.floor(glow.age / glow.life * 5.0F));
            int x = drift.x0 + glow.column;
            // The glow sits h rows above the drift's top coordinate.
            int y = drift.top - h;
            if (k >= 3) {
                graphics.sprite(GLOW_DOT, GLOW_PALETTES[k], x, y); // a single pixel late in the glow's life
            } else {
                graphics.sprite(h > 1 ? GLOW_DEEP : GLOW_FLAT, GLOW_PALETTES[k], x - 1, y);
            }
        }
    }

    @Override
    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
        super.onCloseScreen(closedScreen, newScreen);
        // Releases the textures of both canvases when the screen closes.
        this.elementCanvas.releaseTextures();
        this.bedCanvas.releaseTextures();
    }

    private static final class Spark {
        boolean far;
        float x;
        float y;
        float rise;
        float phase;
        float wave;
        float amplitude;
        float age;
        float life;
        boolean big;
        float kick;

        /**
         * With anywhere set, y spreads over the screen and age starts at 0..4 s, so initial sparks
         * begin mid-life. Otherwise the spark starts 2 to 30 px below the bottom at age 0. Far
         * sparks rise slower (10 to 22 px/s) and are never big.
         */
        void reset(@NotNull PixelRandom random, boolean far, boolean anywhere, int width, int height) {
            this.far = far;
            this.x = random.range(0.0F, width);
            this.y = anywhere ? random.range(0.0F, height) : height + random.range(2.0F, 30.0F);
            this.rise = far ? random.range(10.0F, 22.0F) : random.range(18.0F, 44.0F);
            this.phase = random.range(0.0F, (float) Math.PI * 2.0F);
            this.wave = random.range(1.2F, 3.0F);
            this.amplitude = random.range(3.0F, 10.0F);
            this.age = anywhere ? random.range(0.0F, 4.0F) : 0.0F;
            this.life = random.range(4.5F, 9.0F);
            this.big = !far && random.next() < 0.3F;
            this.kick = 0.0F;
        }

        /** @return true when the spark should retire */
        boolean advance(float deltaSeconds, float riseDecay, float kickDecay) {
            this.age += deltaSeconds;
            this.phase += this.wave * deltaSeconds;
            this.y -= this.rise * deltaSeconds;
            // The rise is applied before it decays, so the first step uses the full value.
            this.rise *= riseDecay;
            this.x += this.kick * deltaSeconds;
            this.kick *= kickDecay;
            // A spark retires at the end of its life or once it is more than 6 px above the top
            // edge.
            return this.age >= this.life || this.y < -6.0F;
        }

        /**
         * The weave is applied only at draw and burn-out time; x itself moves only with the kick.
         */
        float drawX() {
            return this.x + (float) Math.sin(this.phase) * this.amplitude;
        }

        /**
         * For example, age 3 with life 6 gives floor(2.5) = 2, and any age past life clamps to 4.
         */
        int heat() {
            return Math.min(4, PixelMath.floor(this.age / this.life * 5.0F));
        }
    }

    private static final class Flake {
        float x;
        float y;
        float fall;
        float phase;
        float wobble;
        boolean big;
        int tone;
        float tumble;
    }

    /**
     * drift is null exactly while the slot is free, because removeGlow clears it.
     */
    private static final class Glow {
        @Nullable
        AshDrift drift;
        int column;
        float age;
        float life;
    }

    /**
     * Shared by smoke wisps, which use position, age, phase and layer flag, and puffs, which also
     * use the velocities.
     */
    private static final class Mote {
        float x;
        float y;
        float velocityX;
        float velocityY;
        float age;
        float phase;
        boolean onElement;
    }

}
