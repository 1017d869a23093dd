package de.ixlevia.fancymenu.customization.element.scrolling;

import org.jetbrains.annotations.NotNull;

/**
 * The scroll mechanics of a scrollable element: one {@link Axis} per direction, each holding a
 * position that chases a target — either smoothly or instantly.
 */
public final class ContentScroller {

    /** How fast positions chase their targets: ~98% of the distance is covered after a quarter of a second. */
    private static final double SMOOTH_SCROLL_RATE = 16.0;

    /** At less distance than this, smooth movement snaps onto the target instead of creeping forever. */
    private static final double REST_DISTANCE = 0.05;

    /** How close to the content start or end counts as "at start" or "at end". */
    private static final double END_TOLERANCE = 0.5;

    private final Axis x = new Axis();
    private final Axis y = new Axis();

    private boolean smooth = true;

    @NotNull
    public Axis x() {
        return this.x;
    }

    @NotNull
    public Axis y() {
        return this.y;
    }

    @NotNull
    public Axis axis(boolean horizontal) {
        return horizontal ? this.x : this.y;
    }

    /** Smooth scrolling on/off — off is the traditional instant movement. */
    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    /** Maximum useful scroll position per axis (content size minus visible view); positions clamp to it. */
    public void setRange(int maxX, int maxY) {
        this.x.setMax(maxX);
        this.y.setMax(maxY);
    }

    /** Advances all positions chasing their targets; call once per frame with the seconds since the last one. */
    public void update(double deltaSeconds) {
        this.x.update(deltaSeconds, this.smooth);
        this.y.update(deltaSeconds, this.smooth);
    }

    /** One scroll direction of a {@link ContentScroller}. */
    public final class Axis {

        /**
         * Position and target stay within 0..max through scrollTo, drift and setMax; restore only
         * enforces the lower bound.
         */
        private double position = 0.0;
        private double target = 0.0;
        private int max = 0;

        private Axis() {
        }

        /** Where the content currently is. */
        public double getPosition() {
            return this.position;
        }

        /** Where the position is chasing. Equal to {@link #getPosition()} once moving has stopped. */
        public double getTarget() {
            return this.target;
        }

        /** The maximum position, 0 if the content fits the view. */
        public int getMax() {
            return this.max;
        }

        /** Scroll position as a fraction of the maximum: {@code 0.0} at the top/left, {@code 1.0} at the bottom/right. */
        public double getProgress() {
            // With no range the progress is 0, not a division by zero; the clamp covers a position
            // above max.
            return this.max > 0 ? Math.min(1.0D, Math.max(0.0D, this.position / this.max)) : 0.0D;
        }

        /** Scroll position as a percentage (rounded to two decimals): {@code 0.0} at the top/left, {@code 100.0} at the bottom/right. */
        public double getPercent() {
            // For example, progress 0.123456 becomes 1234.56, rounds to 1235 and gives 12.35.
            return Math.round(this.getProgress() * 10000.0D) / 100.0D;
        }

        /** Whether the content is larger than the view on this axis. */
        public boolean canScroll() {
            return this.max > 0;
        }

        /** Whether the content sits (within {@link #END_TOLERANCE}) at its start on this axis. */
        public boolean isAtStart() {
            return this.position <= END_TOLERANCE;
        }

        /** Whether the content sits (within {@link #END_TOLERANCE}) at its end on this axis. */
        public boolean isAtEnd() {
            // With max 0 both this and isAtStart hold at position 0.
            return this.position >= this.max - END_TOLERANCE;
        }

        /**
         * Whether the position moves right now: either it is still chasing a target, or a target
         * just got delivered that the next {@link #update} hasn't chased yet.
         */
        public boolean isScrolling() {
            return this.position != this.target;
        }

        private void setMax(int max) {
            this.max = Math.max(0, max);
            // A shrinking range pulls both values in; a growing range leaves them untouched.
            if (this.target > this.max) this.target = this.max;
            if (this.position > this.max) this.position = this.max;
        }

        /** Scrolls by {@code amount}, relative to the target rather than the current position. */
        public boolean scrollBy(double amount) {
            // Repeated wheel steps during an animation add up: position 60, target 100,
            // scrollBy(20) aims at 120, not 80.
            return this.scrollTo(this.target + amount, true);
        }

        /** Scrolls to {@code position}; with {@code animate}, smoothly if enabled, instantly if not. */
        public boolean scrollTo(double position, boolean animate) {
            // NaN is rejected, because the clamp below would pass it through into target and
            // position.
            if (Double.isNaN(position)) return false;
            double clamped = Math.min(this.max, Math.max(0.0D, position));
            // False when clamping leaves the target where it was, e.g. scrolling further down
            // while already at max.
            boolean changed = clamped != this.target;
            this.target = clamped;
            if (!animate || !ContentScroller.this.smooth) {
                this.position = clamped;
            }
            return changed;
        }

        /** Snaps position and target onto {@code position} (not below 0), without animation. */
        public void restore(double position) {
            if (Double.isNaN(position)) return;
            // A value above max is kept until the next setMax.
            this.position = Math.max(0.0D, position);
            this.target = this.position;
        }

        /**
         * Moves position and target by exactly {@code delta} (clamped to the content) right now,
         * without any animation — used by auto-scroll, so the drift always happens at the set speed.
         * @return how much of {@code delta} could not be applied because the content edge was hit
         */
        public double drift(double delta) {
            // A NaN delta moves nothing and reports nothing as left over.
            if (Double.isNaN(delta)) return 0.0D;
            double wanted = this.position + delta;
            double clamped = Math.min(this.max, Math.max(0.0D, wanted));
            double applied = clamped - this.position;
            this.position = clamped;
            // The target moves by what was actually applied, so a running smooth chase keeps its
            // offset: position 10, target 30, delta 5 gives 15 and 35.
            this.target = Math.min(this.max, Math.max(0.0D, this.target + applied));
            // Signed leftover: max 100, position 98, delta 5 returns 3; hitting the start with a
            // negative delta returns a negative value.
            return wanted - clamped;
        }

        private void update(double deltaSeconds, boolean smooth) {
            // Exact equality is reachable because the smooth step snaps onto the target.
            if (this.position == this.target) return;
            if (!smooth) {
                this.position = this.target;
                return;
            }
            // A non-positive time step leaves a smooth chase where it is.
            if (deltaSeconds <= 0.0D) return;
            double remaining = this.target - this.position;
            // exponential approach: covers a fixed part of the remaining distance per time unit
            remaining *= Math.exp(-SMOOTH_SCROLL_RATE * deltaSeconds);
            // At 60 fps, a remaining 10 shrinks by exp(-16/60) ≈ 0.766 to about 7.66; below 0.05
            // it snaps.
            this.position = (Math.abs(remaining) < REST_DISTANCE) ? this.target : (this.target - remaining);
        }

    }

}
