package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.cobwebs;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import org.jetbrains.annotations.NotNull;

/**
 * One spider: it waits at its anchor, lowers on its own thread, hangs for a while and climbs back up, and scurries
 * back up fast if the cursor gets close (the scare is reported in by the overlay, which knows where the pointer is).
 */
final class CobwebSpider {

    /**
     * The order matters: isMoving() treats every state from CLIMBING up as moving, so CLIMBING and
     * SCURRYING must stay last.
     */
    static final int WAITING = 0;
    static final int DROPPING = 1;
    static final int HANGING = 2;
    static final int CLIMBING = 3;
    static final int SCURRYING = 4;

    private static final float DROP_SPEED = 26f;
    private static final float CLIMB_SPEED = 18f;
    private static final float SCURRY_SPEED = 75f;

    /**
     * The web index this spider anchors to, or -1 for one hanging from the top edge.
     */
    final int web;
    /**
     * Left web: the anchor's x. Right web: the anchor's distance from the right edge. No web: the x as a fraction of
     * the width.
     */
    final float anchor;
    final int anchorY;

    int state = WAITING;
    float timer;
    /**
     * How far it has dropped below its anchor, in pixels.
     */
    float drop = 0f;

    private float depth = 0f;

    CobwebSpider(int web, float anchor, int anchorY, float startWaiting) {
        this.web = web;
        this.anchor = anchor;
        this.anchorY = anchorY;
        this.timer = startWaiting;
    }

    void advance(float delta, boolean scared, @NotNull PixelRandom random) {
        // A scare overrides any state on that tick. The spider then climbs at scurry speed until
        // its drop reaches 0.
        if (scared) {
            this.state = SCURRYING;
        }
        switch (this.state) {
            case WAITING -> {
                this.timer -= delta;
                if (this.timer <= 0) {
                    this.state = DROPPING;
                    // The drop depth is 34 to 78 pixels. At 26 per unit of delta, a 52 pixel drop
                    // takes 2 units.
                    this.depth = random.range(34f, 78f);
                }
            }
            case DROPPING -> {
                this.drop += DROP_SPEED * delta;
                if (this.drop >= this.depth) {
                    // Clamped so an overshoot in the last tick never leaves the spider below its
                    // depth.
                    this.drop = this.depth;
                    this.state = HANGING;
                    this.timer = random.range(2f, 4.5f);
                }
            }
            case HANGING -> {
                this.timer -= delta;
                if (this.timer <= 0) {
                    this.state = CLIMBING;
                }
            }
            // This branch covers both CLIMBING and SCURRYING. Both end back at the anchor with a
            // fresh wait of 5 to 11.
            default -> {
                this.drop -= (this.state == SCURRYING ? SCURRY_SPEED : CLIMB_SPEED) * delta;
                if (this.drop <= 0) {
                    this.drop = 0f;
                    this.state = WAITING;
                    this.timer = random.range(5f, 11f);
                }
            }
        }
    }

    boolean isMoving() {
        return this.state == DROPPING || this.state >= CLIMBING;
    }

}
