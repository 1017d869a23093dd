/*
 * Holds one petal's position and motion state for a simulation that owns many petals. respawn sets
 * every field up again, move advances the petal by one frame, and swayX and size give what drawing
 * needs. The fields are package-visible so the owner can read and nudge them directly. layer
 * indexes every per-layer table, so it must stay between 0 and 3.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cherryblossoms;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import org.jetbrains.annotations.NotNull;

/**
 * One falling petal of a depth layer (0 specks, 1 small petals, 2 large petals, 3 blossoms): it falls, drifts with
 * the wind and sways. A gust can lift it ({@link #lift}, upwards speed) and push it ({@link #kick}, sideways speed);
 * both fade out.
 */
final class Petal {

    /** Fall speed per layer, in pixels per second; nearer layers fall faster. */
    private static final float[] FALL_SPEED = {9f, 16f, 22f, 26f};
    /** How much of the wind reaches each layer. */
    private static final float[] WIND_SHARE = {0.35f, 0.7f, 1.0f, 0.85f};
    private static final int[] SIZE = {1, 2, 3, 3};

    int layer;
    float x;
    float y;
    float phase;
    float lift;
    float kick;
    int turn;
    float flutterOffset;
    float flutterSpeed;
    private float fallSpeed;
    private float swayAmplitude;
    private float swaySpeed;

    /**
     * Starts the petal anew in the layer: under a branch tip when one is given (tipX not NaN), else anywhere on
     * the screen ({@code anywhere}) or just above its top edge.
     */
    void respawn(int layer, boolean anywhere, float tipX, float tipY, int width, int height, @NotNull PixelRandom random) {
        this.layer = layer;
        // NaN stands for "no tip", since any real number is a possible tip coordinate.
        if (!Float.isNaN(tipX)) {
            this.x = tipX + random.range(-3f, 3f);
            this.y = tipY + random.range(0f, 3f);
        } else if (anywhere) {
            // Petals spawned anywhere may start a little past the left and top edges.
            this.x = random.range(-20f, width);
            this.y = random.range(-10f, height);
        } else {
            // Wind blows to the right, so petals start further left to cover the whole screen.
            this.x = random.range(-0.3f * width, width);
            // The petal starts wholly above the screen: its own size above the top edge, plus up
            // to 30 more pixels.
            this.y = -this.size() - random.range(0f, 30f);
        }
        this.fallSpeed = FALL_SPEED[layer] * random.range(0.8f, 1.2f);
        // Specks in layer 0 sway only half as far.
        this.swayAmplitude = random.range(1.5f, 4f) * ((layer == 0) ? 0.5f : 1f);
        this.swaySpeed = random.range(1.2f, 2.4f);
        // 6.2831855 is 2π as a float, so the sway starts at any point of its cycle.
        this.phase = random.range(0f, 6.2831855f);
        this.turn = random.rangeInt(0, 3);
        this.flutterOffset = random.range(0f, 4f);
        this.flutterSpeed = random.range(3f, 7f);
        this.lift = 0f;
        this.kick = 0f;
    }

    /**
     * Moves the petal by one frame in the wind (pixels per second to the right).
     */
    void move(float dt, float wind) {
        this.phase += this.swaySpeed * dt;
        // Lift is subtracted from the fall speed, so a lift larger than it makes the petal rise.
        this.y += (this.fallSpeed - this.lift) * dt;
        this.x += ((wind * WIND_SHARE[this.layer]) + this.kick) * dt;
        // Lift and kick decay exponentially and independently of frame rate: after one second they
        // keep exp(-1.5), about 22%, of their value.
        float fade = (float) Math.exp(-1.5f * dt);
        this.lift *= fade;
        this.kick *= fade;
    }

    /** The x the petal is drawn at, with its sway. */
    float swayX() {
        return this.x + ((float) Math.sin(this.phase) * this.swayAmplitude);
    }

    /** The petal's edge length in pixels. */
    int size() {
        return SIZE[this.layer];
    }

}
