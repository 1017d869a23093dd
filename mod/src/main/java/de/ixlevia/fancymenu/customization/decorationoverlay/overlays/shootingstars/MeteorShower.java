package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.shootingstars;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import org.jetbrains.annotations.NotNull;

/**
 * Meteor scheduler and simulator: stray meteors on a timer, occasionally joined by shower
 * bursts.
 */
final class MeteorShower {

    /** At most this many meteors at once. */
    static final int CAPACITY = 16;

    // ---- timing (seconds) ----------------------------------------------------------------

    /** Delay before the first stray meteor. */
    static final float FIRST_SINGLE_DELAY = 1.2F;
    /** Delay before the first shower. */
    static final float FIRST_SHOWER_DELAY = 9.0F;
    /**
     * Gap between stray meteors, rolled anew after each one.
     */
    static final float SINGLE_MIN_INTERVAL = 1.8F;
    static final float SINGLE_MAX_INTERVAL = 4.5F;
    /**
     * Gap between showers. It only counts down while no shower is running, so it is measured from
     * a shower's end.
     */
    static final float SHOWER_MIN_INTERVAL = 16.0F;
    static final float SHOWER_MAX_INTERVAL = 24.0F;
    static final int SHOWER_MIN_METEORS = 7;
    static final int SHOWER_MAX_METEORS = 11;
    /**
     * Gap between meteors within one shower.
     */
    static final float SHOWER_MIN_SPACING = 0.12F;
    static final float SHOWER_MAX_SPACING = 0.4F;

    /**
     * Degrees-to-radians factor (π / 180).
     */
    private static final float DEGREES = 0.017453292F;
    /** Stage height the tuning is authored against. */
    private static final float STAGE_HEIGHT = 270.0F;

    final Meteor[] meteors = new Meteor[CAPACITY];
    int count = 0;

    private float nextSingle = FIRST_SINGLE_DELAY;
    private float nextShower = FIRST_SHOWER_DELAY;
    /**
     * 1 means meteors travel right and down, -1 means left and down.
     */
    private int showerDirection = 1;
    private int showerLeft = 0;
    private float showerTimer = 0.0F;

    MeteorShower() {
        for (int i = 0; i < CAPACITY; i++) {
            this.meteors[i] = new Meteor();
        }
    }

    /** Runs the schedulers and advances every meteor. Dead meteors are compacted out. */
    void update(float deltaSeconds, @NotNull PixelRandom random, int screenWidth, int screenHeight) {
        this.nextSingle -= deltaSeconds;
        if (this.nextSingle <= 0.0F) {
            // Strays pick their direction independently of any running shower.
            launch(random.next() < 0.5F ? 1 : -1, random, screenWidth, screenHeight);
            this.nextSingle = random.range(SINGLE_MIN_INTERVAL, SINGLE_MAX_INTERVAL);
        }
        if (this.showerLeft > 0) {
            this.showerTimer -= deltaSeconds;
            if (this.showerTimer <= 0.0F) {
                launch(this.showerDirection, random, screenWidth, screenHeight);
                this.showerTimer = random.range(SHOWER_MIN_SPACING, SHOWER_MAX_SPACING);
                this.showerLeft--;
            }
        } else {
            this.nextShower -= deltaSeconds;
            if (this.nextShower <= 0.0F) {
                this.showerDirection = random.next() < 0.5F ? 1 : -1;
                this.showerLeft = random.rangeInt(SHOWER_MIN_METEORS, SHOWER_MAX_METEORS);
                // Zero so the shower's first meteor launches on the very next update.
                this.showerTimer = 0.0F;
                this.nextShower = random.range(SHOWER_MIN_INTERVAL, SHOWER_MAX_INTERVAL);
            }
        }
        // Compaction swaps rather than overwrites, so every Meteor object stays in the array. Dead
        // ones end up past count and are reused by launch without allocating.
        int kept = 0;
        for (int i = 0; i < this.count; i++) {
            Meteor m = this.meteors[i];
            m.life += deltaSeconds;
            m.x += m.dirX * m.speed * deltaSeconds;
            m.y += m.dirY * m.speed * deltaSeconds;
            if (m.life > m.maxLife) {
                continue; // dead: dropped from the compaction
            }
            if (kept != i) {
                this.meteors[i] = this.meteors[kept];
                this.meteors[kept] = m;
            }
            kept++;
        }
        this.count = kept;
    }

    boolean isShowerActive() {
        return this.showerLeft > 0;
    }

    int getShowerDirection() {
        return this.showerDirection;
    }

    private void launch(int direction, @NotNull PixelRandom random, int screenWidth, int screenHeight) {
        // With all 16 slots busy the meteor is dropped silently. A shower still counts it as
        // launched.
        if (this.count >= CAPACITY) {
            return;
        }
        Meteor m = this.meteors[this.count++];
        // Shallow angle: far more horizontal than vertical, heading toward the opposite rim.
        float slope = random.range(18.0F, 38.0F);
        // Positive direction keeps the angle at the slope, so cos and sin are both positive and
        // the meteor heads right and down on screen. Negative mirrors it to head left and down.
        float angle = (direction > 0 ? slope : 180.0F - slope) * DEGREES;
        m.dirX = (float) Math.cos(angle);
        m.dirY = (float) Math.sin(angle);
        // Spawn x is biased toward the side the meteor leaves from, so it crosses most of the
        // screen.
        m.x = (direction > 0) ? random.range(-20.0F, screenWidth * 0.7F) : random.range(screenWidth * 0.3F, screenWidth + 20.0F);
        // Spawn height scales with the screen. For example, at height 540 meteors start between
        // -10 and 180.
        m.y = random.range(-10.0F, 90.0F * screenHeight / STAGE_HEIGHT);
        m.speed = random.range(240.0F, 340.0F);
        m.life = 0.0F;
        m.maxLife = random.range(0.5F, 0.9F);
        m.length = random.rangeInt(18, 28);
    }

    /** One meteor's state; {@link #currentLength()} reflects its growth/fade envelope. */
    static final class Meteor {
        float x; float y;
        float dirX; float dirY;
        float speed;
        float life; float maxLife;
        int length;

        /** The visible trail length: it grows over the first 20% of life and fades over the last quarter. */
        int currentLength() {
            float f = this.life / this.maxLife;
            // Envelope example: at f = 0.1 the trail is half length, from 0.2 to 0.75 it is full,
            // and at f = 0.9 it is 0.4 of length.
            float envelope = (f < 0.2F) ? (f / 0.2F) : ((f > 0.75F) ? ((1.0F - f) / 0.25F) : 1.0F);
            return Math.round(this.length * envelope);
        }

        /** Most of the way through (or spent): the tip breaks up into sparks. */
        boolean isBreakingUp() {
            return this.life / this.maxLife > 0.85F;
        }
    }
}
