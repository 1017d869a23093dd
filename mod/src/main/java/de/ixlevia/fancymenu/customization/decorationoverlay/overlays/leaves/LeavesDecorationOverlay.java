/*
 * Simulates and draws falling leaves in three layers. Each update scales the leaf count to the
 * screen area, runs a gust countdown, and moves every leaf. A near leaf lands when it crosses a
 * surface edge, waits out its land time and is respawned. Far leaves are drawn behind, landed
 * leaves on elements or the floor, and flying near leaves plus gust strokes in front. The leaf
 * list, the gust and the surfaces are shared between update and the draw passes, so a draw always
 * shows the state from the last update.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.leaves;

import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayLook;
import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayOptions;
import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Falling autumn leaves: far leaves drift in the back, near ones glide and turn, land on the element tops and the
 * floor, lie there a while and crumble away. Wind gusts sweep over the screen now and then, blowing the leaves in
 * their way up and along.
 */
public class LeavesDecorationOverlay extends PixelDecorationOverlay<LeavesDecorationOverlay> {

    /** Near and far leaves at the stage area (360x360). */
    private static final float NEAR_LEAVES = 22F;
    private static final float FAR_LEAVES = 16F;
    private static final float STAGE_AREA = 360F * 360F;
    /**
     * Caps near and far leaves together, however large the screen or the amount factor.
     */
    private static final int MAX_LEAVES = 600;
    /**
     * One distance serves three roles: where a gust starts off screen, how close a leaf must be to
     * its front, and the reach handed to the gust when it advances.
     */
    private static final float GUST_REACH = 50F;
    /**
     * Share of a landed leaf's lifetime spent crumbling: the last 30% is split into a dissolving
     * half and a dissolved half.
     */
    private static final float DISSOLVE_SHARE = 0.3F;

    public final DecorationOverlayOptions.Amount amount = new DecorationOverlayOptions.Amount(this);
    public final DecorationOverlayOptions.Look look = new DecorationOverlayOptions.Look(this, DecorationOverlayLook.DETAILED);

    /**
     * Leaves keep no state per surface, so null is passed; land only reads each surface's span,
     * rest height and floor flag.
     */
    private final PixelSurfaces<Object> surfaces = this.createSurfaces(null);
    private final List<Leaf> leaves = new ArrayList<>();
    private final Gust gust = new Gust();
    /**
     * Counts down only while no gust is active; the first gust comes once 4 has passed, later ones
     * after 6 to 11.
     */
    private float nextGust = 4F;
    private final LeafArt art = LeafArt.AUTUMN;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        this.amount.addEntry(menu, this);
        this.look.addEntry(menu, this);
    }

    /**
     * Dropping every leaf makes the next update refill the list for the new size, scattering
     * leaves afresh rather than keeping old positions.
     */
    @Override
    protected void onResize(int width, int height) {
        this.leaves.clear();
    }

    @Override
    protected void update(float dt) {
        int width = this.getWidth();
        int height = this.getHeight();
        // Example: a 720x360 screen at factor 1 gives load 2, so 44 near and 32 far leaves, 76 in
        // all.
        float load = (width * (float) height / STAGE_AREA) * this.amount.getFactor();
        int wantedNear = Math.round(NEAR_LEAVES * load);
        int wanted = Math.min(MAX_LEAVES, wantedNear + Math.round(FAR_LEAVES * load));
        // Leaves added while the count is below wantedNear are near and the rest far, the same
        // flag respawn later gets as leaf.far; the fill passes true, recycling passes false. A
        // surplus is trimmed from the end of the list.
        while (this.leaves.size() < wanted) {
            Leaf leaf = new Leaf();
            leaf.respawn(true, this.leaves.size() >= wantedNear, width, height, this.random);
            this.leaves.add(leaf);
        }
        while (this.leaves.size() > wanted) this.leaves.removeLast();
        // A gust moving right starts GUST_REACH left of the screen and one moving left starts
        // GUST_REACH past its right edge, so its front enters from outside.
        if (this.gust.isActive()) {
            this.gust.advance(dt, width, GUST_REACH);
        } else if ((this.nextGust -= dt) <= 0F) {
            this.nextGust = this.random.range(6F, 11F);
            int direction = this.random.chance(0.5F) ? 1 : -1;
            this.gust.start(direction, (direction > 0) ? -GUST_REACH : width + GUST_REACH, height, this.random);
        }
        for (Leaf leaf : this.leaves) this.moveLeaf(leaf, dt, width, height);
    }

    /**
     * A landed leaf only ages until its land time runs out; a flying one takes gust kicks, falls,
     * drifts, and is recycled off screen or tested for landing.
     */
    private void moveLeaf(@NotNull Leaf leaf, float dt, int width, int height) {
        if (leaf.landed) {
            leaf.landTime += dt;
            if (leaf.landTime >= leaf.landDuration) leaf.respawn(false, leaf.far, width, height, this.random);
            return;
        }
        // A gust front passing the leaf blows it up and along, once per gust.
        if (this.gust.isActive() && (leaf.lastGust != this.gust.id()) && (Math.abs(leaf.glideX() - this.gust.x()) < GUST_REACH)) {
            leaf.lastGust = this.gust.id();
            // The gust id stored on the leaf keeps one gust from kicking it twice; far leaves get
            // half the push, e.g. 60 becomes 30.
            leaf.kick = this.gust.direction() * this.random.range(40F, 90F) * (leaf.far ? 0.5F : 1F);
            leaf.lift = this.random.range(15F, 35F);
        }
        float lastY = leaf.y;
        leaf.phase += leaf.swing * dt;
        leaf.y += (leaf.fallSpeed - leaf.lift) * dt;
        leaf.x += leaf.kick * dt;
        // Decays kick and lift by the same factor whatever the frame time; both halve in about
        // 0.58, so a lift of 35 falls below 4 after about 1.8.
        float fade = (float) Math.exp(-1.2F * dt);
        leaf.kick *= fade;
        leaf.lift *= fade;
        // The leaf shows its edge while its glide turns, and its back on every other swing.
        leaf.edgeTime = Math.abs((float) Math.cos(leaf.phase));
        leaf.back = Math.sin(leaf.phase * 0.5F) < 0;
        // The 10 and 40 pixel margins let a leaf leave the screen fully before it is respawned at
        // the top.
        if ((leaf.y > height + 10) || (leaf.glideX() < -40) || (leaf.glideX() > width + 40)) {
            leaf.respawn(false, leaf.far, width, height, this.random);
            return;
        }
        // Far leaves never land, and a near leaf still lifted by a gust cannot land until its lift
        // decays below 4.
        if (!leaf.far && (leaf.lift < 4F)) this.land(leaf, lastY);
    }

    /**
     * Takes the first surface in list order that spans the leaf's centre column and whose rest
     * height the leaf's bottom edge crossed this step.
     */
    private void land(@NotNull Leaf leaf, float lastY) {
        int size = leaf.big ? 7 : 5;
        float x = leaf.glideX() + (size / 2F);
        for (PixelSurfaces.Surface<Object> surface : this.surfaces.all()) {
            if (!surface.spans(x)) continue;
            int restY = surface.restY();
            // The bottom edge (y + size) must start at or above restY and end below it, so a leaf
            // already under a surface's top does not snap onto it.
            if ((lastY + size <= restY) && (leaf.y + size > restY)) {
                leaf.landed = true;
                leaf.landedOnElement = !surface.isFloor();
                leaf.landX = PixelMath.floor(leaf.glideX());
                // One row above the surface, so the flat sprite rests on it instead of overlapping
                // it.
                leaf.landY = restY - 1;
                leaf.landTime = 0F;
                leaf.landDuration = this.random.range(5F, 12F);
                leaf.landFlip = this.random.chance(0.5F);
                return;
            }
        }
    }

    /**
     * Only far leaves are drawn here, as tiny sprites, so they sit behind the elements.
     */
    @Override
    protected void drawBack(@NotNull PixelGraphics graphics) {
        boolean simple = this.look.isSimple();
        for (Leaf leaf : this.leaves) {
            if (!leaf.far) continue;
            graphics.sprite(simple ? LeafArt.SIMPLE_TINY : LeafArt.TINY, this.palette(leaf, simple), PixelMath.floor(leaf.glideX()), PixelMath.floor(leaf.y));
        }
    }

    @Override
    protected void drawElement(@NotNull PixelGraphics graphics) {
        this.drawLanded(graphics, true);
    }

    /**
     * Floor leaves come first, then flying near leaves, then gust strokes, so strokes cover leaves
     * and flying leaves cover resting ones.
     */
    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        this.drawLanded(graphics, false);
        boolean simple = this.look.isSimple();
        float time = this.getTime();
        for (Leaf leaf : this.leaves) {
            if (leaf.far || leaf.landed) continue;
            PixelSprite sprite;
            if (simple) {
                sprite = LeafArt.SIMPLE_LEAF;
            } else if (leaf.edgeTime < 0.2F) {
                sprite = LeafArt.EDGE;
            } else if (leaf.type == Leaf.MAPLE) {
                // The & 3 keeps the index in 0..3 even for a negative sum; e.g. time 2.3, spinRate
                // 2 and offset 1 give (4 + 1) & 3 = 1.
                int turn = (PixelMath.floor(time * leaf.spinRate) + leaf.spinOffset) & 3;
                sprite = leaf.big ? LeafArt.BIG_MAPLE_TURNS[turn] : LeafArt.MAPLE_TURNS[turn];
            } else {
                sprite = LeafArt.OVATE;
            }
            graphics.sprite(sprite, this.palette(leaf, simple), PixelMath.floor(leaf.glideX()), PixelMath.floor(leaf.y), leaf.back, false, 1);
        }
        this.gust.drawStrokes(graphics, simple, LeafArt.AUTUMN_RAMPS[0][1]);
    }

    /**
     * Run twice per frame: with true in the element pass for leaves on elements, with false in the
     * front pass for leaves on the floor.
     */
    private void drawLanded(@NotNull PixelGraphics graphics, boolean onElements) {
        boolean simple = this.look.isSimple();
        for (Leaf leaf : this.leaves) {
            if (!leaf.landed || (leaf.landedOnElement != onElements)) continue;
            // Runs from 1 at landing to 0 at respawn; with a land time of 10 the leaf lies flat
            // for 7, dissolves for 1.5 and shows its last crumbs for 1.5.
            float left = 1F - (leaf.landTime / leaf.landDuration);
            PixelSprite sprite;
            if (left > DISSOLVE_SHARE) {
                sprite = simple ? LeafArt.SIMPLE_FLAT : LeafArt.FLAT;
            } else if (left > DISSOLVE_SHARE / 2F) {
                sprite = simple ? LeafArt.SIMPLE_FLAT_DISSOLVING : LeafArt.FLAT_DISSOLVING;
            } else {
                sprite = simple ? LeafArt.SIMPLE_FLAT_DISSOLVED : LeafArt.FLAT_DISSOLVED;
            }
            // Subtracting the sprite height puts its bottom row on landY, so sprites of any height
            // rest on the same line.
            graphics.sprite(sprite, this.palette(leaf, simple), leaf.landX, leaf.landY - sprite.height() + 1, leaf.landFlip, false, 1);
        }
    }

    /**
     * The simple look uses one palette per ramp; the detailed look picks the back or face palette
     * by which side the leaf shows.
     */
    @NotNull
    private PixelPalette palette(@NotNull Leaf leaf, boolean simple) {
        return simple ? this.art.simple[leaf.ramp] : (leaf.back ? this.art.back[leaf.ramp] : this.art.face[leaf.ramp]);
    }

}
