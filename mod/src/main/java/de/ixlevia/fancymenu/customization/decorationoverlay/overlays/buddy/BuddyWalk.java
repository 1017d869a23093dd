/*
 * Simulates one small creature on the scene's surfaces. Each update either advances a hop along an
 * arc, or walks the creature to and fro on its current surface with random pauses while counting
 * down to the next hop. The scene supplies the scale, the surfaces, the random source and the
 * choice of landing spot. The floor is the fallback whenever the current surface is missing or no
 * longer live. Drawing is split between two passes: the element pass while the creature rests on
 * an element, and the front pass while it is on the floor or in the air.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.buddy;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureScene;
import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.creatures.CreatureSimulation;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSprite;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelSurfaces;

import org.jetbrains.annotations.NotNull;

/**
 * The buddy's walk: it stands on a surface, walks to and fro on it, idles, and now and then hops in an arc to a
 * spot on another surface. When its surface goes away it drops onto the floor.
 */
final class BuddyWalk extends CreatureSimulation {

    /** No buddy art exists: standing and mid-step are one blank placeholder, a plain rectangle of one colour. */
    static final PixelSprite STAND = PixelSprite.of(
            "bbbb",
            "bbbb",
            "bbbb",
            "bbbb");
    static final PixelPalette PALETTE = PixelPalette.builder().rgb('b', 0x6FB56A).build();
    /**
     * In pixels per second. Unlike the sprite size, it is not multiplied by the scale.
     */
    private static final float WALK_SPEED = 14F;
    /**
     * A hop lasts this many seconds, and u runs from 0 to 1 over it.
     */
    private static final float HOP_TIME = 0.8F;

    private final CreatureScene.Spot spot = new CreatureScene.Spot();
    private PixelSurfaces.Surface<?> surface = null;
    private float x;
    private float y;
    private int direction = 1;
    private float idle = 0F;
    /**
     * Seconds until the first hop attempt. Later waits are drawn between 5 and 10 seconds.
     */
    private float nextHop = 6F;
    private boolean hopping = false;
    private float hopTime = 0F;
    private float hopFromX;
    private float hopFromY;
    private float hopToX;
    private float hopToY;
    private PixelSurfaces.Surface<?> hopTarget = null;

    BuddyWalk(@NotNull CreatureScene scene) {
        super(scene);
    }

    @Override
    public void update(float dt) {
        int scale = this.scene.scale();
        // Liveness is checked only on frames where the scene reports changed surfaces. Setting
        // hopping to false cancels a hop in progress.
        if ((this.surface == null) || (this.scene.surfacesChanged() && !this.scene.isSurfaceLive(this.surface))) {
            // Starts on (or falls back to) the floor.
            this.surface = this.scene.surfaces().floor();
            this.hopping = false;
            // Keeps the 4-cell-wide sprite on screen: with scene width 100 and scale 2, x is
            // clamped to 0..92. The max with 0 keeps the range valid on screens narrower than the
            // sprite.
            this.x = PixelMath.clamp(this.x, 0F, Math.max(0F, this.scene.width() - 4F * scale));
            this.y = this.surface.restY();
        }
        if (this.hopping) {
            this.hopTime += dt;
            float u = Math.min(1F, this.hopTime / HOP_TIME);
            this.x = PixelMath.lerp(this.hopFromX, this.hopToX, u);
            // The arc lifts the creature sin(u*pi)*24*scale pixels above the straight line. That
            // lift is zero at both ends and, at u=0.5 with scale 2, 48 pixels.
            this.y = PixelMath.lerp(this.hopFromY, this.hopToY, u) - (float) Math.sin(u * Math.PI) * 24F * scale;
            if (u >= 1F) {
                this.hopping = false;
                // If the target surface vanished during the hop, the creature lands on the floor
                // instead.
                this.surface = this.scene.isSurfaceLive(this.hopTarget) ? this.hopTarget : this.scene.surfaces().floor();
                this.y = this.surface.restY();
            }
            // While a hop runs, walking, idling and the hop countdown are all paused.
            return;
        }
        if (this.idle > 0F) {
            this.idle -= dt;
        } else {
            this.x += this.direction * WALK_SPEED * dt;
            float left = this.surface.x();
            // right is the last x where the 4-cell sprite still fits on the surface. On a surface
            // narrower than the sprite, max(left, right) pins x to left.
            float right = this.surface.right() - 4F * scale;
            if ((this.x < left) || (this.x > right)) {
                this.x = PixelMath.clamp(this.x, left, Math.max(left, right));
                this.direction = -this.direction;
            }
            // The chance is proportional to dt, so pauses start at a steady rate per second of
            // walking whatever the frame rate. Each pause lasts 1 to 3 seconds.
            if (this.scene.random().chance(0.3F * dt)) this.idle = this.scene.random().range(1F, 3F);
        }
        // The countdown also runs while idle. If pickSpot finds no spot, nextHop stays at or below
        // zero and a spot is tried again every frame.
        if (((this.nextHop -= dt) <= 0F) && this.scene.pickSpot(2F * scale, 6F * scale, 8 * scale, this.spot)) {
            this.nextHop = this.scene.random().range(5F, 10F);
            this.hopping = true;
            this.hopTime = 0F;
            this.hopFromX = this.x;
            this.hopFromY = this.y;
            this.hopToX = this.spot.x;
            this.hopToY = this.spot.y;
            this.hopTarget = this.spot.surface;
            this.direction = (this.hopToX >= this.x) ? 1 : -1;
        }
    }

    @Override
    public void drawElement(@NotNull PixelGraphics graphics) {
        // The conditions here and in drawFront are exact opposites, so each frame the creature is
        // drawn in exactly one pass.
        if ((this.surface != null) && !this.surface.isFloor() && !this.hopping) this.draw(graphics);
    }

    @Override
    public void drawFront(@NotNull PixelGraphics graphics) {
        if ((this.surface == null) || this.surface.isFloor() || this.hopping) this.draw(graphics);
    }

    private void draw(@NotNull PixelGraphics graphics) {
        int scale = this.scene.scale();
        // y is the feet row: the top is placed height*scale-1 pixels above it, so the bottom
        // sprite row lands on floor(y). The sprite is mirrored while facing left.
        this.sprite(graphics, STAND, PALETTE, PixelMath.floor(this.x), PixelMath.floor(this.y) - (STAND.height() * scale) + 1, this.direction < 0, scale);
    }

}
