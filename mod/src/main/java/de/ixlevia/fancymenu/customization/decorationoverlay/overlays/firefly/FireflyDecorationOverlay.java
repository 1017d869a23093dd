/*
 * Runs groups of fireflies on a pixel overlay. update rebuilds the colour art when the hex setting
 * changes, keeps the number of groups in step with the screen area and the amount setting, and
 * moves each group and then its members. A member's flash can nudge nearby members of the same
 * group. Members move between flying, landing and landed, and landing targets come from the
 * screen's surfaces. Drawing takes two passes: fireflies resting on an element go in the element
 * layer, and all others go in front. A resize drops every group, and the next update builds new
 * ones.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.firefly;

import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayLook;
import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayOptions;
import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Fireflies: groups of fireflies drifting over the screen, each flashing at its own pace (a flash nudges its
 * neighbours), now and then landing on an element or the floor to rest. A group near the pointer follows it.
 */
public class FireflyDecorationOverlay extends PixelDecorationOverlay<FireflyDecorationOverlay> {

    private static final String KEY = "fancymenu.decoration_overlays.fireflies.";
    /** Groups at the stage area (360x360). */
    private static final float GROUPS = 3F;
    /**
     * Upper limit on the group count, however large the screen or the amount.
     */
    private static final int MAX_GROUPS = 12;
    private static final float STAGE_AREA = 360F * 360F;
    /**
     * Pixel distance within which a flash nudges other members; fireflies in other groups are
     * never nudged.
     */
    private static final float NUDGE_RADIUS = 30F;

    public final Property.ColorProperty color = this.putProperty(Property.hexColorProperty("fireflies_color", "#FFE08A", true, KEY + "color"));
    public final Property.BooleanProperty followPointer = this.putProperty(Property.booleanProperty("fireflies_follow_pointer", true, KEY + "follow_pointer"));
    public final DecorationOverlayOptions.Amount amount = new DecorationOverlayOptions.Amount(this);
    public final DecorationOverlayOptions.Look look = new DecorationOverlayOptions.Look(this, DecorationOverlayLook.DETAILED);

    private final PixelSurfaces<Object> surfaces = this.createSurfaces(null);
    private final List<FireflyGroup> groups = new ArrayList<>();
    private FireflyArt art = FireflyArt.DEFAULT;
    /**
     * The hex the current art was built from; starting as null makes the first update build the
     * art.
     */
    private String artHex = null;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        this.color.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.PALETTE);
        this.followPointer.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.HIGHLIGHT_MOUSE_CURSOR);
        this.amount.addEntry(menu, this);
        this.look.addEntry(menu, this);
    }

    @Override
    protected void onResize(int width, int height) {
        // The groups were placed for the old size; clearing them lets update fill the list again
        // at the new size.
        this.groups.clear();
    }

    @Override
    protected void update(float dt) {
        int width = this.getWidth();
        int height = this.getHeight();
        String hex = this.color.getHex();
        // Rebuilding only when the hex changes keeps FireflyArt.of out of every frame.
        if (!hex.equals(this.artHex)) {
            this.artHex = hex;
            this.art = FireflyArt.of(this.color.getDrawable().getColorInt());
        }
        // Example: 720x360 at amount 1 gives round(3 * 2.0) = 6 groups; a tiny screen still gets
        // one group.
        int wanted = PixelMath.clamp(Math.round(GROUPS * (width * (float) height / STAGE_AREA) * this.amount.getFactor()), 1, MAX_GROUPS);
        while (this.groups.size() < wanted) {
            // The centre keeps 40 pixels from the edges, and the radius is 28 to 48. The 41 floor
            // keeps the range valid on screens 81 pixels or smaller, where the centre then falls
            // between 40 and 41.
            FireflyGroup group = new FireflyGroup(this.random.range(40F, Math.max(41F, width - 40F)), this.random.range(40F, Math.max(41F, height - 40F)), this.random.range(28F, 48F));
            int members = this.random.rangeInt(6, 10);
            for (int i = 0; i < members; i++) group.addMember(this.random);
            this.groups.add(group);
        }
        while (this.groups.size() > wanted) this.groups.removeLast();
        float time = this.getTime();
        boolean follow = this.followPointer.getBoolean();
        boolean detailed = !this.look.isSimple();
        for (FireflyGroup group : this.groups) {
            group.move(dt, time, this.pointer, follow, width, height, this.random);
            for (Firefly firefly : group.members) {
                // The nudge happens before this firefly moves, so distances use its position from
                // before this frame's move.
                if (firefly.advanceFlash(dt, this.random, detailed)) this.nudgeNeighbours(group, firefly);
                this.moveFirefly(group, firefly, dt, time);
            }
        }
    }

    private void nudgeNeighbours(@NotNull FireflyGroup group, @NotNull Firefly flashing) {
        for (Firefly other : group.members) {
            if ((other != flashing) && (Math.hypot(other.x - flashing.x, other.y - flashing.y) < NUDGE_RADIUS)) other.nudge();
        }
    }

    private void moveFirefly(@NotNull FireflyGroup group, @NotNull Firefly firefly, float dt, float time) {
        switch (firefly.state) {
            case Firefly.LANDING -> {
                // approachTarget reports arrival; the rest that follows lasts 3 to 9 seconds.
                if (firefly.approachTarget(dt, time)) {
                    firefly.state = Firefly.LANDED;
                    firefly.restTime = 0F;
                    firefly.restDuration = this.random.range(3F, 9F);
                }
            }
            case Firefly.LANDED -> {
                firefly.restTime += dt;
                if (firefly.restTime >= firefly.restDuration) {
                    firefly.state = Firefly.FLYING;
                    // After resting, a firefly waits 6 to 14 seconds before it may try to land
                    // again.
                    firefly.landingCooldown = this.random.range(6F, 14F);
                }
            }
            default -> {
                firefly.fly(dt, time, group.x, group.y, group.radius, this.random);
                firefly.recordTrail(dt);
                firefly.landingCooldown -= dt;
                // Members of a group that follows the pointer never start a landing. Their
                // cooldown keeps running down, so they can try to land as soon as the group stops
                // following.
                if ((firefly.landingCooldown <= 0F) && !group.following) this.pickLanding(firefly);
            }
        }
    }

    /** Picks a spot on a surface to land on; without room the firefly keeps flying a while longer. */
    private void pickLanding(@NotNull Firefly firefly) {
        // The cooldown is reset before any check, so a failed pick is retried after 2 to 5 seconds
        // rather than every frame.
        firefly.landingCooldown = this.random.range(2F, 5F);
        if (this.surfaces.totalWidth() <= 0) return;
        PixelSurfaces.Surface<Object> surface = this.surfaces.pick(this.random);
        // Skips surfaces narrower than 4 pixels and those whose rest row is above row 2 or below
        // the bottom edge.
        if ((surface.width() < 4) || (surface.restY() < 2) || (surface.restY() >= this.getHeight())) return;
        // Starts one pixel in from the surface's x and spreads over width - 2 pixels. Example: a
        // surface at 50 that is 20 wide gives targets from 51 across 18 pixels.
        firefly.targetX = surface.x() + 1 + this.random.next() * (surface.width() - 2);
        firefly.targetY = surface.restY();
        firefly.targetOnElement = !surface.isFloor();
        firefly.landingSpeed = this.random.range(14F, 24F);
        firefly.state = Firefly.LANDING;
        // Clears the trail so no old trail pixels are drawn while the firefly lands or rests.
        firefly.trailCount = 0;
    }

    @Override
    protected void drawElement(@NotNull PixelGraphics graphics) {
        this.drawFireflies(graphics, true);
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        this.drawFireflies(graphics, false);
    }

    private void drawFireflies(@NotNull PixelGraphics graphics, boolean onElements) {
        boolean simple = this.look.isSimple();
        for (FireflyGroup group : this.groups) {
            for (Firefly firefly : group.members) {
                // Only a firefly that has finished landing on an element counts as on it; one
                // still on its way, or resting on the floor, is drawn in front.
                boolean onElement = (firefly.state == Firefly.LANDED) && firefly.targetOnElement;
                if (onElement != onElements) continue;
                int x = PixelMath.floor(firefly.x);
                int y = PixelMath.floor(firefly.y);
                int level = firefly.level();
                if (!simple) {
                    for (int t = 0; t < firefly.trailCount; t++) {
                        // The trail is drawn only in the detailed look, each point using the alpha
                        // for its index.
                        graphics.pixel(PixelMath.floor(firefly.trailX[t]), PixelMath.floor(firefly.trailY[t]), PixelMath.withAlpha(this.art.trailRgb, FireflyArt.TRAIL_ALPHAS[t]));
                    }
                }
                // At level 0 there is no sprite: a dark body pixel is drawn, plus a wing pixel to
                // its right for big fireflies.
                if (level == 0) {
                    graphics.pixel(x, y, FireflyArt.UNLIT_BODY);
                    if (firefly.big) graphics.pixel(x + 1, y, FireflyArt.UNLIT_WINGS);
                    continue;
                }
                // The simple look picks a sprite by size and level, while the detailed look uses
                // the level's halo for every size. Subtracting half the sprite's size centres it
                // on the firefly.
                PixelSprite sprite = simple ? FireflyArt.SIMPLE[firefly.big ? 1 : 0][level] : FireflyArt.HALOS[level];
                graphics.sprite(sprite, simple ? this.art.simple[level] : this.art.detailed[level], x - (sprite.width() / 2), y - (sprite.height() / 2), false, false, 1, this.art.tint);
            }
        }
    }

}
