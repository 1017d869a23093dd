package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cherryblossoms;

import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayLook;
import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayOptions;
import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.leaves.Gust;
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cherry blossoms: optional branches at the left and right screen edges, with petals drifting down
 * in four depth layers - tiny dark/light specks ({@code CherryBlossomArt.SPECK_DARK}/{@code SPECK_LIGHT})
 * drawn in the back, small and large fluttering petals and whole blossoms drawn in front.
 * <p>
 * Petals spawn either under a branch tip or elsewhere on the screen. Petals that land on element
 * surfaces or the floor pile up as carpets, which thin out over time.
 * <p>
 * Periodic wind gusts blow a flurry of petals off the tips, sweep petals off the carpets column by
 * column and draw wind streaks; while a gust passes the wind gets stronger.
 * <p>
 * The "Simple" look draws petals with a simpler face and repaints the branches.
 */
public class CherryBlossomsDecorationOverlay extends PixelDecorationOverlay<CherryBlossomsDecorationOverlay> {

    public final DecorationOverlayOptions.Look look = new DecorationOverlayOptions.Look(this, DecorationOverlayLook.DETAILED);
    public final Property.BooleanProperty leftBranch = this.putProperty(Property.booleanProperty("cherry_blossoms_left_branch", true, "fancymenu.decoration_overlays.cherry_blossoms.left_branch"));
    public final Property.BooleanProperty rightBranch = this.putProperty(Property.booleanProperty("cherry_blossoms_right_branch", true, "fancymenu.decoration_overlays.cherry_blossoms.right_branch"));
    public final DecorationOverlayOptions.Amount amount = new DecorationOverlayOptions.Amount(this);

    /** Petal budget per depth layer (specks / small petals / large petals / blossoms) at a reference area of {@link #REFERENCE_AREA} px. */
    private static final int[] PETALS_PER_LAYER = {60, 50, 26, 3};
    /**
     * Base cap on all petals at the reference area. Update scales it by area and amount and clamps
     * it to 40..2400, so 960x540 gives load 4 and a cap of 920. Only the gust flurry and carpet
     * sweeps check it; the layer pools ignore it.
     */
    private static final int PETAL_CAP = 230;
    /** Screen area the layer counts above are tuned for; they scale with the actual area. */
    private static final float REFERENCE_AREA = 480f * 270f;
    private static final int LEFT_BRANCH_SEED = 901;
    private static final int RIGHT_BRANCH_SEED = 977;
    /** Petals blown from the tips when a gust starts. */
    private static final int FLURRY_PETALS = 24;
    /**
     * Settings are polled at most every 0.1 s, not every frame.
     */
    private static final float SETTINGS_REFRESH_SECONDS = 0.1f;
    /** Cap for spare carpet canvases kept ready for reuse. */
    private static final int MAX_SPARE_CANVASES = 8;

    /** Every carpet created for a surface that is still alive. */
    private final List<PetalCarpet> carpets = new ArrayList<>();
    /**
     * Canvases of vanished carpets, kept for new carpets. Recycle keeps at most MAX_SPARE_CANVASES
     * and closes the rest.
     */
    private final ArrayDeque<PixelCanvas> spareCanvases = new ArrayDeque<>();
    /** Scratch buffer for {@link #handOverVanishedCarpets}, kept to avoid per-frame allocations. */
    private final List<PetalCarpet> vanishedCarpets = new ArrayList<>();

    /** Surfaces hosting the carpets; petals land on them. */
    private final PixelSurfaces<PetalCarpet> surfaces = createSurfaces(this::createCarpet);

    /** Left first, right second. */
    private final CherryBlossomBranch[] branches = {
            new CherryBlossomBranch(LEFT_BRANCH_SEED, false),
            new CherryBlossomBranch(RIGHT_BRANCH_SEED, true)
    };

    /** Falling petal pools per depth layer, index = layer (0 back .. 3 front, the blossoms). */
    private final List<Petal>[] layers = new List[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
    /** Petals blown up by the gusts; once they are done they go back to the spare pool. */
    private final List<Petal> loose = new ArrayList<>();
    /** Reuse pool: petals go here instead of being reallocated. */
    private final ArrayDeque<Petal> spare = new ArrayDeque<>();

    private final Gust gust = new Gust();
    /** Countdown until the next wind gust starts. */
    private float nextGust = 3f;
    /** Extra wind from the current gust; decays exponentially. */
    private float boost = 0f;

    /** {@link PixelSurfaces#version()} seen on the last frame - a change means the surfaces changed. */
    private int surfacesVersion = -1;
    /**
     * False until the first refreshSettings, so the first update reads settings regardless of the
     * timer.
     */
    private boolean settingsRead = false;
    private float settingsTimer = 0f;
    /**
     * Starts dirty so the first update builds both branches.
     */
    private boolean branchesDirty = true;
    private boolean simple = false;
    private boolean showLeft = true;
    private boolean showRight = true;
    private float amountFactor = 1f;
    private int petalCap = PETAL_CAP;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu contextMenu, @NotNull LayoutEditorScreen editor) {
        this.look.addEntry(contextMenu, this);
        this.leftBranch.buildContextMenuEntryAndAddTo(contextMenu, this).setIcon(MaterialIcons.LOCAL_FLORIST)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.cherry_blossoms.left_branch.desc")));
        this.rightBranch.buildContextMenuEntryAndAddTo(contextMenu, this).setIcon(MaterialIcons.LOCAL_FLORIST)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(Component.translatable("fancymenu.decoration_overlays.cherry_blossoms.right_branch.desc")));
        this.amount.addEntry(contextMenu, this);
    }

    // --- surface bookkeeping ---

    @NotNull
    private PetalCarpet createCarpet(@NotNull PixelSurfaces.Surface<PetalCarpet> surface) {
        PetalCarpet carpet = new PetalCarpet(surface, this.random, this.takeCanvas(surface.width()));
        this.carpets.add(carpet);
        return carpet;
    }

    /** A spare canvas matching {@code width}, else any spare canvas, else a new one. */
    @NotNull
    private PixelCanvas takeCanvas(int width) {
        // Removing from the deque inside the for-each only works because the method returns right
        // after.
        for (PixelCanvas spare : this.spareCanvases) {
            if (spare.width() == width) {
                this.spareCanvases.remove(spare);
                return spare;
            }
        }
        PixelCanvas reused = this.spareCanvases.poll();
        return (reused != null) ? reused : new PixelCanvas("cherry_blossoms_carpet");
    }

    @Override
    protected void onResize(int width, int height) {
        // Branches are rebuilt on the next update for the new size.
        this.branchesDirty = true;
        // Petals in flight don't follow the new layout - the pools refill on the next frames.
        for (List<Petal> pool : this.layers) {
            this.spare.addAll(pool);
            pool.clear();
        }
        this.spare.addAll(this.loose);
        this.loose.clear();
    }

    // --- update ---

    @Override
    protected void update(float dt) {
        this.settingsTimer -= dt;
        if (!this.settingsRead || (this.settingsTimer <= 0f)) {
            this.refreshSettings();
            this.settingsTimer = SETTINGS_REFRESH_SECONDS;
        }
        int width = this.getWidth();
        int height = this.getHeight();

        // Rebuilt after construction or a resize, not every frame. For the scale below, 960x540
        // gives 2, and 320x180 gives 0.67, raised to 0.75.
        if (this.branchesDirty) {
            // Branch length scales with the screen size, clamped to 0.75x..3x.
            double scale = PixelMath.clamp(Math.min(width / 480f, height / 270f), 0.75f, 3f);
            for (CherryBlossomBranch branch : this.branches) {
                branch.build(width, height, scale, this.simple);
            }
            this.branchesDirty = false;
        }

        // Carpet handover runs only when the surface set reports a new version.
        if (this.surfaces.version() != this.surfacesVersion) {
            this.surfacesVersion = this.surfaces.version();
            this.handOverVanishedCarpets();
        }

        // Petal budget scales with the screen area.
        float load = (float) (width * height) / REFERENCE_AREA;
        // With max(1, amountFactor), a lower amount shrinks the layers but never lowers the cap
        // below its area-scaled base. A higher amount raises both.
        this.petalCap = PixelMath.clamp(Math.round(PETAL_CAP * load * Math.max(1f, this.amountFactor)), 40, 2400);
        for (int layer = 0; layer < this.layers.length; layer++) {
            // Layer sizes follow load * amountFactor directly. At the reference area and factor 1
            // they sum to 139, leaving room under the cap of 230 for loose petals.
            this.fitLayer(layer, Math.round(PETALS_PER_LAYER[layer] * load * this.amountFactor), width, height);
        }

        // Frame-rate independent decay: boost halves about every 0.58 s (ln 2 / 1.2).
        this.boost *= (float) Math.exp(-1.2f * dt);
        this.updateGust(dt, width, height);

        // Base wind swings between 5 and 15, and a gust adds up to 70 through boost.
        float wind = 10f + 5f * (float) Math.sin(this.getTime() * 0.3f) + this.boost;

        // Carpets thin out on their own.
        List<PixelSurfaces.Surface<PetalCarpet>> carpetElements = this.surfaces.all();
        for (int i = 0; i < carpetElements.size(); i++) {
            PetalCarpet carpet = carpetElements.get(i).state();
            if (carpet != null) {
                carpet.thin(dt, this.random);
            }
        }

        // Layer petals that leave the screen or land respawn; loose ones go back to the spare pool.
        for (int layer = 0; layer < this.layers.length; layer++) {
            List<Petal> pool = this.layers[layer];
            for (int i = 0; i < pool.size(); i++) {
                Petal petal = pool.get(i);
                // Respawning in place keeps the pool size, so the index loop stays valid.
                if (this.movePetal(petal, dt, wind, width, height)) {
                    this.respawn(petal, petal.layer, false, width, height);
                }
            }
        }
        // Backwards swap-remove: the last petal fills slot i. Higher indices are already done, so
        // it is not moved twice this frame. Order in loose does not matter.
        for (int i = this.loose.size() - 1; i >= 0; i--) {
            Petal petal = this.loose.get(i);
            if (this.movePetal(petal, dt, wind, width, height)) {
                Petal last = this.loose.remove(this.loose.size() - 1);
                if (i < this.loose.size()) {
                    this.loose.set(i, last);
                }
                this.spare.add(petal);
            }
        }
    }

    private void fitLayer(int layer, int wanted, int width, int height) {
        List<Petal> pool = this.layers[layer];
        // An empty pool means a first fill, at startup or after a resize, so petals spread across
        // the screen instead of starting at the tips.
        boolean fresh = pool.isEmpty();
        while (pool.size() < wanted) {
            Petal petal = this.takePetal();
            this.respawn(petal, layer, fresh, width, height);
            pool.add(petal);
        }
        // Shrinks from the end back into the spare pool when the amount or area drops.
        while (pool.size() > wanted) {
            this.spare.add(pool.remove(pool.size() - 1));
        }
    }

    @NotNull
    private Petal takePetal() {
        Petal petal = this.spare.poll();
        return (petal != null) ? petal : new Petal();
    }

    private int petalCount() {
        int count = this.loose.size();
        for (List<Petal> pool : this.layers) {
            count += pool.size();
        }
        return count;
    }

    /** Spawns under a random branch tip with a 35% chance, otherwise by the petal's own placement.
     *  {@code anywhere} skips the tips, e.g. for the initial fill. */
    private void respawn(@NotNull Petal petal, int layer, boolean anywhere, int width, int height) {
        int tipCount = anywhere ? 0 : this.tipCount();
        if ((tipCount > 0) && this.random.chance(0.35f)) {
            int tip = this.random.index(tipCount);
            petal.respawn(layer, false, this.tipX(tip), this.tipY(tip), width, height, this.random);
        } else {
            petal.respawn(layer, anywhere, Float.NaN, 0f, width, height, this.random);
        }
    }

    /**
     * Global tip index: visible left tips come first, then visible right tips. A hidden branch
     * adds none.
     */
    private int tipCount() {
        return ((this.showLeft) ? this.branches[0].tipCount() : 0) + ((this.showRight) ? this.branches[1].tipCount() : 0);
    }

    private float tipX(int tip) {
        CherryBlossomBranch branch = this.branchOfTip(tip);
        return branch.tipX(this.indexInBranch(tip));
    }

    private float tipY(int tip) {
        CherryBlossomBranch branch = this.branchOfTip(tip);
        return branch.tipY(this.indexInBranch(tip));
    }

    @NotNull
    private CherryBlossomBranch branchOfTip(int tip) {
        // With the left branch hidden, every index belongs to the right one. With the right one
        // hidden, tipCount counts only left tips, so indices never reach it.
        if (!this.showLeft) {
            return this.branches[1];
        }
        return (tip < this.branches[0].tipCount()) ? this.branches[0] : this.branches[1];
    }

    private int indexInBranch(int tip) {
        if (!this.showLeft) {
            return tip;
        }
        int leftTips = this.branches[0].tipCount();
        return (tip < leftTips) ? tip : (tip - leftTips);
    }

    // --- wind gusts ---

    private void updateGust(float dt, int width, int height) {
        // The countdown is paused while a gust is active, so the 6..10 s wait is measured from
        // when the gust ends.
        if (this.gust.isActive()) {
            float previousX = this.gust.x();
            this.gust.advance(dt, width, 140f);
            // Sine bump: 0 at the start, 70 at 0.6 s, and back to 0 from 1.2 s on. max() keeps a
            // larger, still-decaying boost.
            this.boost = Math.max(this.boost, 70f * (float) Math.sin(Math.min(1f, this.gust.time() / 1.2f) * Math.PI));
            // Only the columns the gust front crossed this frame are swept.
            this.sweepCarpets(previousX, this.gust.x(), height);
            return;
        }
        this.nextGust -= dt;
        if (this.nextGust > 0f) {
            return;
        }
        this.gust.start(1, -40f, height, this.random);
        this.nextGust = this.random.range(6f, 10f);
        // Blow a small flurry off the tips when the gust starts.
        int tipCount = this.tipCount();
        // No flurry without visible tips, and it stops early once the total petal count reaches
        // the cap.
        for (int i = 0; (tipCount > 0) && (i < FLURRY_PETALS) && (this.petalCount() < this.petalCap); i++) {
            Petal petal = this.takePetal();
            int tip = this.random.index(tipCount);
            // Flurry petals go into layer 1 or 2 with even odds, never specks or blossoms.
            petal.respawn(this.random.chance(0.5f) ? 1 : 2, false, this.tipX(tip), this.tipY(tip), width, height, this.random);
            petal.kick = this.random.range(20f, 60f);
            this.loose.add(petal);
        }
    }

    /** Carpet columns crossed by the gust front lose petals, some of which are blown airborne. */
    private void sweepCarpets(float previousX, float currentX, int height) {
        List<PixelSurfaces.Surface<PetalCarpet>> carpetElements = this.surfaces.all();
        for (int s = 0; s < carpetElements.size(); s++) {
            PetalCarpet carpet = carpetElements.get(s).state();
            if (carpet == null) {
                continue;
            }
            // Local columns crossed since the last frame: from after floor(previousX) up to
            // floor(currentX), clamped to the carpet. Going from 10.4 to 13.9 on a carpet at x 0
            // gives 11..13. If start > end, no column is swept.
            int startX = Math.max(0, PixelMath.floor(previousX) + 1 - carpet.x);
            int endX = Math.min(carpet.width - 1, PixelMath.floor(currentX) - carpet.x);
            for (int lx = startX; lx <= endX; lx++) {
                // Each crossed, non-empty column loses one petal with 50% odds.
                if ((carpet.height(lx) <= 0) || !this.random.chance(0.5f)) {
                    continue;
                }
                carpet.remove(lx);
                // Half the removed petals become airborne, but only while under the cap.
                if ((this.petalCount() < this.petalCap) && this.random.chance(0.5f)) {
                    Petal petal = this.takePetal();
                    // Respawn only initialises the petal. Position, phase, lift and kick are then
                    // overridden so it starts 4 px above the swept column.
                    petal.respawn(this.random.chance(0.6f) ? 1 : 2, true, Float.NaN, 0f, this.getWidth(), height, this.random);
                    petal.x = carpet.x + lx;
                    petal.y = carpet.restY - 4;
                    petal.phase = 0f;
                    petal.lift = this.random.range(25f, 55f);
                    petal.kick = this.random.range(30f, 80f);
                    this.loose.add(petal);
                }
            }
        }
    }

    /** @return {@code true} when the petal left the screen or landed on a carpet. */
    private boolean movePetal(@NotNull Petal petal, float dt, float wind, int width, int height) {
        float prevY = petal.y;
        petal.move(dt, wind);
        // Leaving the screen below (8 px margin) or to the right (50 px) ends the petal.
        if ((petal.y > height + 8) || (petal.x > width + 50)) {
            return true;
        }
        // Specks and petals that are still being lifted never land.
        if ((petal.layer == 0) || (petal.lift >= 4f)) {
            return false;
        }
        int size = petal.size();
        float swayX = petal.swayX();
        float centerX = swayX + (size * 0.5f);
        List<PixelSurfaces.Surface<PetalCarpet>> carpetElements = this.surfaces.all();
        for (int i = 0; i < carpetElements.size(); i++) {
            PixelSurfaces.Surface<PetalCarpet> surface = carpetElements.get(i);
            int restY = surface.restY() + 1;
            // It lands only when its bottom edge crosses restY + 1 during this move: at or above
            // that line before, past it now.
            if (!surface.spans(centerX) || (prevY + size > restY) || (petal.y + size <= restY)) {
                continue;
            }
            PetalCarpet carpet = surface.state();
            if (carpet != null) {
                // The landing column always grows, its neighbours by chance.
                int lx = PixelMath.floor(centerX - surface.x());
                for (int x = lx - 1; x <= lx + 1; x++) {
                    if ((x == lx) || this.random.chance(0.6f)) {
                        carpet.add(x);
                    }
                }
            }
            // A surface without a carpet still stops the petal.
            return true;
        }
        return false;
    }

    /** Carpets whose surface vanished hand their pile over to a fresh carpet that can inherit it; their canvases get recycled. */
    private void handOverVanishedCarpets() {
        List<PixelSurfaces.Surface<PetalCarpet>> carpetElements = this.surfaces.all();
        this.vanishedCarpets.clear();
        // Backwards so that removal by index skips no entries.
        for (int i = this.carpets.size() - 1; i >= 0; i--) {
            PetalCarpet carpet = this.carpets.get(i);
            boolean alive = false;
            for (int s = 0; s < carpetElements.size(); s++) {
                if (carpetElements.get(s).state() == carpet) {
                    alive = true;
                    break;
                }
            }
            if (!alive) {
                this.vanishedCarpets.add(carpet);
                this.carpets.remove(i);
            }
        }
        // Fresh carpets are checked only once, since the flag is cleared even without a match.
        // Each inherits from the first matching vanished carpet, and each vanished carpet goes to
        // one heir at most.
        for (PetalCarpet carpet : this.carpets) {
            if (!carpet.fresh) {
                continue;
            }
            carpet.fresh = false;
            for (int i = 0; i < this.vanishedCarpets.size(); i++) {
                PetalCarpet vanished = this.vanishedCarpets.get(i);
                if (carpet.canInherit(vanished)) {
                    carpet.inherit(vanished);
                    this.vanishedCarpets.remove(i);
                    this.recycle(vanished);
                    break;
                }
            }
        }
        for (PetalCarpet vanished : this.vanishedCarpets) {
            this.recycle(vanished);
        }
        this.vanishedCarpets.clear();
    }

    private void recycle(@NotNull PetalCarpet vanished) {
        if (this.spareCanvases.size() < MAX_SPARE_CANVASES) {
            this.spareCanvases.add(vanished.canvas());
        } else {
            vanished.canvas().close();
        }
    }

    // --- drawing ---

    @Override
    protected void drawBack(@NotNull PixelGraphics graphics) {
        // The furthest petals as tiny dark/light specks.
        List<Petal> specks = this.layers[0];
        for (int i = 0; i < specks.size(); i++) {
            Petal petal = specks.get(i);
            // Shade alternates by slot index, so it stays fixed through respawns.
            graphics.pixel(PixelMath.floor(petal.swayX()), PixelMath.floor(petal.y), ((i & 1) != 0) ? CherryBlossomArt.SPECK_DARK : CherryBlossomArt.SPECK_LIGHT);
        }
    }

    @Override
    protected void drawElement(@NotNull PixelGraphics graphics) {
        // Carpets lying on element surfaces.
        List<PixelSurfaces.Surface<PetalCarpet>> carpetElements = this.surfaces.elements();
        for (int i = 0; i < carpetElements.size(); i++) {
            PetalCarpet carpet = carpetElements.get(i).state();
            if (carpet != null) {
                carpet.draw(graphics);
            }
        }
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        if (this.showLeft) {
            this.branches[0].draw(graphics);
        }
        if (this.showRight) {
            this.branches[1].draw(graphics);
        }
        // The carpet on the screen floor.
        PetalCarpet floorCarpet = this.surfaces.floor().state();
        if (floorCarpet != null) {
            floorCarpet.draw(graphics);
        }
        float time = this.getTime();
        // Layer 0 is drawn in drawBack. Layers 1..3 come after the branches and floor carpet, so
        // they fly in front of them.
        for (int layer = 1; layer < this.layers.length; layer++) {
            List<Petal> pool = this.layers[layer];
            for (int i = 0; i < pool.size(); i++) {
                this.drawPetal(graphics, pool.get(i), time);
            }
        }
        for (int i = 0; i < this.loose.size(); i++) {
            this.drawPetal(graphics, this.loose.get(i), time);
        }
        // Gust streaks above everything.
        this.gust.drawStrokes(graphics, this.simple, 0x00FFF0F5);
    }

    private void drawPetal(@NotNull PixelGraphics graphics, @NotNull Petal petal, float time) {
        int x = PixelMath.floor(petal.swayX());
        int y = PixelMath.floor(petal.y);
        if (this.simple) {
            PixelSprite[] turns = (petal.layer == 1) ? CherryBlossomArt.SMALL_PETAL_TURNS : CherryBlossomArt.PETAL_TURNS;
            PixelSprite sprite = turns[petal.turn];
            // In the simple look the blink state toggles every 0.4 s, offset per petal.
            boolean blink = (PixelMath.floor((time * 2.5f) + petal.flutterOffset) & 1) == 1;
            graphics.sprite(sprite, CherryBlossomArt.SIMPLE_FACE, x, y, blink, false, 1);
            return;
        }
        if (petal.layer == 3) {
            // Blossoms alternate between two frames.
            int frame = PixelMath.floor((time * 2f) + petal.flutterOffset) & 1;
            graphics.sprite(CherryBlossomArt.BLOSSOM_TURNS[frame], CherryBlossomArt.FACE, x, y);
            return;
        }
        boolean large = petal.layer == 2;
        PixelSprite[] turns = large ? CherryBlossomArt.PETAL_TURNS : CherryBlossomArt.SMALL_PETAL_TURNS;
        // Four-step flutter: 0 face, 1 sliver, 2 back of the next turn, 3 mirrored sliver. The & 3
        // keeps the step in 0..3 even when floor is negative.
        int frame = PixelMath.floor((time * petal.flutterSpeed) + petal.flutterOffset) & 3;
        if (frame == 0) {
            graphics.sprite(turns[petal.turn], CherryBlossomArt.FACE, x, y);
        } else if (frame == 2) {
            graphics.sprite(turns[(petal.turn + 1) & 3], CherryBlossomArt.BACK, x, y);
        } else {
            boolean mirrored = frame == 3;
            PixelSprite sliver = large ? CherryBlossomArt.SLIVER : CherryBlossomArt.SMALL_SLIVER;
            graphics.sprite(sliver, mirrored ? CherryBlossomArt.BACK : CherryBlossomArt.FACE, x, y + 1, mirrored, mirrored, 1);
        }
    }

    // --- settings & lifecycle ---

    void refreshSettings() {
        this.settingsRead = true;
        boolean simple = this.look.isSimple();
        // Branches are repainted only when the look changes. Size changes go through
        // branchesDirty.
        if (simple != this.simple) {
            this.simple = simple;
            for (CherryBlossomBranch branch : this.branches) {
                branch.repaint(this.getWidth(), simple);
            }
        }
        this.showLeft = this.leftBranch.getBoolean();
        this.showRight = this.rightBranch.getBoolean();
        this.amountFactor = this.amount.getFactor();
    }

    @Override
    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
        super.onCloseScreen(closedScreen, newScreen);
        // Release the textures while the screen is closed.
        for (CherryBlossomBranch branch : this.branches) {
            branch.releaseTexture();
        }
        for (PetalCarpet carpet : this.carpets) {
            carpet.releaseTexture();
        }
        for (PixelCanvas canvas : this.spareCanvases) {
            canvas.releaseTexture();
        }
    }

    /** Package access to a branch, 0 = left, 1 = right. */
    @NotNull
    CherryBlossomBranch getBranch(int index) {
        return this.branches[index];
    }
}
