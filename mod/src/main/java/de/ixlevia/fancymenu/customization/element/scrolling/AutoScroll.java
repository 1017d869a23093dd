package de.ixlevia.fancymenu.customization.element.scrolling;

import org.jetbrains.annotations.NotNull;

/**
 * Runtime state of the continuous drift: the drift begins after a rest and moves at a constant
 * speed. When the content runs out it either stays at the end or, when looping, starts over from
 * the beginning after another rest. A scroll by the user resets the rhythm, so the drift never
 * fights whoever holds the wheel.
 */
public final class AutoScroll {

    /** Rest before the first drift and after jumping back to the start. */
    private static final double START_REST_SECONDS = 0.75;
    /** Rest at the end of a travel, before jumping back to the start. */
    private static final double END_REST_SECONDS = 1.5;
    /** Rest after a user scroll. */
    private static final double USER_REST_SECONDS = 2.0;

    /** Seconds left of the current rest, during which the drift doesn't move. */
    private double restSeconds = START_REST_SECONDS;
    /**
     * Set only when a looping drift hits the end, so the rest then running is the end rest and is
     * followed by a jump back to the start.
     */
    private boolean restartsAfterRest = false;

    /** Advances the drift by {@code deltaSeconds}; the axis decides if and how far it actually moves. */
    public void update(@NotNull ContentScroller.Axis axis, double deltaSeconds, double speed, boolean loop) {
        // An axis that can't scroll, or a zero speed or time step, also freezes the rest timer, so
        // a pending rest resumes where it stopped.
        if (!axis.canScroll() || deltaSeconds <= 0.0 || speed <= 0.0) return;
        if (this.restSeconds > 0.0) {
            this.restSeconds -= deltaSeconds;
            if (this.restSeconds > 0.0) return;
            if (this.restartsAfterRest) {
                this.restartsAfterRest = false;
                axis.scrollTo(0.0, false);
                this.restSeconds = START_REST_SECONDS;
                return;
            }
        }
        // Once a plain rest runs out, this same frame already drifts by the full step.
        double notMoved = axis.drift(speed * deltaSeconds);
        // Without loop, the drift keeps pushing against the end every frame and stays there.
        if (notMoved > 0.0 && loop) {
            this.restartsAfterRest = true;
            this.restSeconds = END_REST_SECONDS;
        }
    }

    /** A scroll by the user happened: drift again only after another rest. */
    public void onUserScrolled() {
        // Also cancels a pending jump to the start, so a user scroll during the end rest keeps the
        // position.
        this.restartsAfterRest = false;
        this.restSeconds = USER_REST_SECONDS;
    }

}
