/*
 * Holds one leaf's mutable state. respawn redraws every field from the random source: far leaves
 * are never big and get a smaller sway (4 to 9 px) and a slower fall. glideX adds the current sway
 * to the base x.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.leaves;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import org.jetbrains.annotations.NotNull;

/**
 * Pure leaf state — where it is, how it sways, how it spins. {@link #glideX} gives the
 * horizontal position including the sway.
 */
final class Leaf {

    static final int OVATE = 0;
    static final int MAPLE = 1;

    // identity (respawn-scoped)
    boolean far;
    boolean big;
    int type;
    int ramp;

    // glide
    float x;
    float y;
    float amplitude;
    float phase;
    float swing;
    float fallSpeed;

    // tumble
    boolean back;
    float edgeTime;
    float kick;
    float lift;
    float spinRate;
    int spinOffset;
    int lastGust = -1;

    /** Landing state. */
    boolean landed;
    boolean landedOnElement;
    int landX;
    int landY;
    float landTime;
    float landDuration;
    boolean landFlip;

    void respawn(boolean scatter, boolean far, int screenWidth, int screenHeight, @NotNull PixelRandom random) {

        this.far = far;
        // Only near leaves can be big, and then with a 16% chance.
        this.big = !far && random.chance(0.16F);
        this.type = random.chance(0.6F) ? OVATE : MAPLE;
        this.ramp = random.rangeInt(0, LeafArt.RAMP_COUNT - 1);

        this.x = random.range(-10.0F, screenWidth + 10.0F);
        // With scatter, the leaf lands anywhere from just above the top edge to the bottom.
        // Otherwise it starts 8 to 60 px above the top so it falls into view.
        this.y = scatter ? random.range(-10.0F, screenHeight) : -random.range(8.0F, 60.0F);

        this.amplitude = far ? random.range(4.0F, 9.0F) : random.range(10.0F, 22.0F);
        this.phase = random.range(0.0F, (float) (Math.PI * 2.0));
        this.swing = random.range(1.6F, 3.0F);
        this.fallSpeed = far ? random.range(10.0F, 16.0F) : random.range(18.0F, 30.0F);

        this.back = false;
        this.edgeTime = 0.0F;
        this.kick = 0.0F;
        this.lift = 0.0F;
        this.landed = false;

        this.spinRate = random.range(2.0F, 4.0F);
        this.spinOffset = random.rangeInt(0, 3);
        // -1 matches no Gust id, because a gust's id is already 1 after its first start.
        this.lastGust = -1;

    }

    /** Falling glide: the current horizontal position including the sway offset. */
    float glideX() {
        // Example: x=100, amplitude=10, phase=π/2 gives 110, the right edge of the sway.
        return this.x + ((float) Math.sin(this.phase) * this.amplitude);
    }

}
