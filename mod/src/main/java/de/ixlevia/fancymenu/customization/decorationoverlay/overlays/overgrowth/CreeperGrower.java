package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.overgrowth;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Grows the overgrowth vines: three thick stems climb up from the lower left corner, and shoots,
 * tendrils, leaves and flowers sprout from them. The finished vines can be mirrored onto the right side.
 */
final class CreeperGrower {

    private static final double UP = -Math.PI / 2.0;
    private static final double DOWN = Math.PI / 2.0;

    /** Layout values are given for a 480x270 screen and scaled to the real size. */
    private static final double DESIGN_WIDTH = 480.0;
    private static final double DESIGN_HEIGHT = 270.0;

    private final PixelRandom random;
    private final int height;
    private final double widthScale;
    private final double heightScale;
    /** Shoots right of this x and below y 18 get pulled toward a down-right heading. */
    private final double centerX;
    /** Stems left of this x may send long hanging shoots, further right they stay short. */
    private final double sideX;

    private final List<Draft> vines = new ArrayList<>();

    private CreeperGrower(@NotNull PixelRandom random, int width, int height) {
        this.random = random;
        this.height = height;
        this.widthScale = width / DESIGN_WIDTH;
        this.heightScale = height / DESIGN_HEIGHT;
        // Scaled with the width, e.g. width 960 gives scale 2 and centerX 272.
        this.centerX = 136.0 * this.widthScale;
        this.sideX = 128.0 * this.widthScale;
    }

    @NotNull
    static List<Creeper> grow(@NotNull PixelRandom random, int flowerSeed, boolean mirrored, int width, int height) {
        CreeperGrower grower = new CreeperGrower(random, width, height);
        grower.growStems();
        // Spare flowers draw from their own random, seeded separately and used after the stems are
        // grown, so flowerSeed never changes the shape of the vines.
        grower.addSpareFlowers(new PixelRandom(flowerSeed));
        List<OvergrowthFlower> flowers = new ArrayList<>();
        for (Draft vine : grower.vines) {
            flowers.addAll(vine.flowers);
        }
        // List.sort is stable, so regular flowers come before spare ones and each group keeps its
        // growth order before ranking.
        flowers.sort((a, b) -> Boolean.compare(a.spare, b.spare));
        OvergrowthArt.rank(flowers);

        List<Creeper> creepers = new ArrayList<>(grower.vines.size());
        for (Draft vine : grower.vines) {
            // -1 tells build not to mirror.
            creepers.add(vine.build(mirrored ? width : -1));
        }
        return creepers;
    }

    /* ----- stems ----- */

    private void growStems() {
        int h = this.height;
        // The outermost stem climbs the left wall and runs along the top edge,
        // the other two climb the wall for a while and then arch away from it.
        Draft outer = this.frame(5,  h - 5, 6.0, 12.0 + this.random.next() * 6.0, (200.0 + this.random.next() * 34.0) * this.widthScale);
        Draft droop = this.arch(12, h - 4, 10.0, h * (0.42 + this.random.next() * 0.20), (230.0 + this.random.next() * 70.0) * this.heightScale, 1.2);
        Draft flat  = this.arch(20, h - 3, 16.0, h * (0.72 + this.random.next() * 0.10), (110.0 + this.random.next() * 40.0) * this.heightScale, 2.5);
        this.sprout(outer);
        this.sprout(droop);
        this.sprout(flat);
    }

    /** Signed jitter spread in [-0.5, 0.5). */
    private double jitter() {
        return this.random.next() - 0.5;
    }

    @NotNull
    private Draft make(@NotNull Points point, double birth, double speed, int kind, int leafGap, int bloomKind, double flowerDensity) {
        Draft draft = new Draft(point, birth, speed, kind, flowerDensity, this.random.next() * 6.0);
        if (leafGap != 0) {
            int total = point.count;
            // The first leaf goes 3 to 5 points in, and none within 2 points of the end.
            int index = 3 + (int) Math.floor(this.random.next() * 3.0);
            int side = this.random.next() < 0.5 ? 1 : -1;
            while (index < total - 2) {
                int a = Math.max(0, index - 2);
                int b = Math.min(total - 1, index + 2);
                double tx = point.xs[b] - point.xs[a];
                double ty = point.ys[b] - point.ys[a];
                double length = Math.hypot(tx, ty);
                // Points four apart can coincide on a tight curl; length 1 avoids dividing by
                // zero.
                if (length == 0.0) length = 1.0;
                // The leaf sits 2 pixels off the line on the given side, e.g. tangent (4,0) with
                // side 1 gives offset (0,2).
                int ox = (int) Math.round(-ty / length * side * 2.0);
                int oy = (int) Math.round(tx / length * side * 2.0);
                // Leaves on the last 7 points always get bloom 1.
                int bloom = index > total - 8 ? 1 : bloomKind;
                int color = this.random.next() < 0.55 ? 0 : 1;
                draft.addLeaf(index, ox, oy, bloom, color, side < 0);
                index += leafGap + (int) Math.floor(this.random.next() * 3.0);
                side = -side;
            }
        }
        this.vines.add(draft);
        return draft;
    }

    /** A short thin vine that curls ever tighter to one side. */
    @NotNull
    private Draft tendril(int x, int y, double heading, double birth) {
        int lean = this.random.next() < 0.5 ? 1 : -1;
        // The turn grows by 0.045 each step, so the tendril curls tighter toward its tip; it has 7
        // to 12 points.
        Points point = CreeperGrower.grow(x, y, heading, 7 + (int) Math.floor(this.random.next() * 6.0), (px, py, h, i) -> lean * (0.10 + i * 0.045));
        return this.make(point, birth, 8.0, Creeper.TENDRIL, 0, 0, 0.0);
    }

    /** A longer shoot that reaches out and either curls or ends in a small bud. */
    @NotNull
    private Draft shoot(int x, int y, double heading, double length, double pull, double birth, double droop, int bloomKind) {
        double drift = this.random.next() * 6.0;
        Points point = CreeperGrower.grow(x, y, heading, (int) Math.round(length), (px, py, h, i) -> {
            double wander = 0.11 * Math.sin(i * 0.23 + drift) + this.jitter() * 0.06;
            wander += CreeperGrower.clamp(CreeperGrower.angleDifference(DOWN, h), -1.0, 1.0) * pull;
            if (px > this.centerX && py > 18.0) {
                wander += CreeperGrower.clamp(CreeperGrower.angleDifference(2.2707963267948967, h), -0.25, 0.25);
            }
            return wander;
        });
        Draft draft = this.make(point, birth, 13.0, Creeper.SHOOT, 5, bloomKind, droop);
        int total = point.count;
        int endX = point.xs[total - 1];
        int endY = point.ys[total - 1];
        // The last four points give the end heading the tendril continues from.
        int back = Math.max(0, total - 4);
        // Matches the speed of 13 given to make, e.g. 26 points born at 1.0 finish at 3.0.
        double grown = birth + total / 13.0;
        // Half the shoots end in a tendril, 35 percent in a bud and the rest in nothing.
        double fate = this.random.next();
        if (fate < 0.50) {
            this.tendril(endX, endY, Math.atan2(endY - point.ys[back], endX - point.xs[back]), grown + 0.2);
        } else if (fate < 0.85) {
            draft.flowers.add(new OvergrowthFlower(total - 1, (int) Math.floor(this.random.next() * 5.0F), false, (float) (grown + 0.5), false, 0, 2, 0, 0.0F, false));
        }
        return draft;
    }

    /** A thick stem: each point is widened sideways on vertical stretches and downwards on the others. */
    @NotNull
    private Draft stem(@NotNull Points point, double birth, double speed) {
        Draft draft = this.make(point, birth, speed, Creeper.STEM, 7, 0, 0.0);
        int total = point.count;
        draft.thickX = new byte[total];
        draft.thickY = new byte[total];
        for (int i = 0; i < total; i++) {
            int a = Math.max(0, i - 2);
            int b = Math.min(total - 1, i + 2);
            // A stretch is steeper than flat when y changes more than x across the five points
            // around it.
            boolean diagonal = Math.abs(point.ys[b] - point.ys[a]) > Math.abs(point.xs[b] - point.xs[a]);
            draft.thickX[i] = (byte) (diagonal ? 1 : 0);
            draft.thickY[i] = (byte) (diagonal ? 0 : 1);
        }
        return draft;
    }

    /**
     * Steering that climbs a wall: it heads upwards and leans toward a wavy line at
     * inset + 3*sin(0.05*i + phase) + 1.6*sin(0.13*i + 2*phase) from the left edge.
     */
    private static double hug(double x, double h, int i, double inset, double phase) {
        // The lean is 0.3 per pixel of distance to the wavy line, capped at 0.7, e.g. inset 6 at x
        // 10 with both sines 0 gives -1.2, capped to -0.7.
        double target = UP + CreeperGrower.clamp((inset + 3.0 * Math.sin(i * 0.05 + phase) + 1.6 * Math.sin(i * 0.13 + phase * 2.0) - x) * 0.3, -0.7, 0.7);
        // At most 0.2 radians of turn per step keeps the stem smooth.
        return CreeperGrower.clamp(CreeperGrower.angleDifference(target, h), -0.2, 0.2);
    }

    /**
     * A stem that {@link #hug hugs} the left wall up to {@code descendY}, then follows a wavy line along
     * the top edge and stops once it reaches {@code undershoot}.
     */
    @NotNull
    private Draft frame(int x, int startY, double margin, double descendY, double undershoot) {
        double phase = this.random.next() * 6.0;
        // The limit is generous so the stem normally ends by reaching undershoot, which returns
        // NaN below, rather than by running out of points.
        int limit = Math.max(999, 2 * (this.height + (int) Math.ceil(undershoot)));
        Points point = CreeperGrower.grow(x, startY, UP, limit, (px, py, h, i) -> {
            // Below descendY the stem still climbs the wall; above it, it follows the top edge.
            if (py > descendY) {
                return CreeperGrower.hug(px, h, i, margin, phase);
            }
            if (px >= undershoot) return Double.NaN;
            double target = CreeperGrower.clamp((margin + 3.0 * Math.sin(i * 0.05 + phase) + 1.6 * Math.sin(i * 0.13 + phase * 2.0) - py) * 0.3, -0.7, 0.7);
            return CreeperGrower.clamp(CreeperGrower.angleDifference(target, h), -0.14, 0.14);
        });
        return this.stem(point, 0.0, 26.0);
    }

    /**
     * A stem that climbs the left wall until it passes {@code leaveY}, then leaves the wall up and to
     * the right and slowly bends over until it hangs down.
     */
    @NotNull
    private Draft arch(int startX, int startY, double ceiling, double leaveY, double leapLength, double birth) {
        double phase = this.random.next() * 6.0;
        // Index at which the stem left the wall, -1 while it still climbs.
        int[] shelf = {-1};
        Points point = CreeperGrower.grow(startX, startY, UP, (int) Math.round(leapLength), (px, py, h, i) -> {
            // Once the stem has left the wall it never returns to hugging, even if it later drops
            // below leaveY again.
            if (shelf[0] >= 0 || py <= leaveY) {
                if (shelf[0] < 0) {
                    shelf[0] = i;
                }
                // The target heading starts at -1.0 (up and right) and grows by 0.032 per step up
                // to 1.4 after 75 steps, near straight down, with a wobble of up to 0.25.
                double target = -1.0 + Math.min(2.4, (i - shelf[0]) * 0.032) + 0.25 * Math.sin(i * 0.17 + phase);
                return CreeperGrower.clamp(CreeperGrower.angleDifference(target, h), -0.10, 0.10);
            }
            return CreeperGrower.hug(px, h, i, ceiling, phase);
        });
        return this.stem(point, birth, 22.0);
    }

    /* ----- spurs ----- */

    /** Sends shoots and tendrils off a stem at randomized intervals along it. */
    private void sprout(@NotNull Draft draft) {
        Points point = draft.points;
        double branchIn = 14.0 + this.random.next() * 16.0;
        double specialIn = 6.0 + this.random.next() * 8.0;
        // Starting at 6 and stopping 4 before the end keeps i-3 and i+3 inside the points; stems
        // of 10 points or fewer sprout nothing.
        for (int i = 6; i < point.count - 4; i++) {
            int x = point.xs[i];
            int y = point.ys[i];
            double h = Math.atan2(point.ys[i + 3] - point.ys[i - 3], point.xs[i + 3] - point.xs[i - 3]);
            // A point appears speed points per time unit after the draft's birth, and spurs are
            // timed from that.
            double birth = draft.birth + i / draft.speed;
            if (--branchIn <= 0.0) {
                // On steep stretches the shoot heads up and to the right; on flatter ones it hangs
                // down.
                if (Math.abs(Math.sin(h)) > 0.7) {
                    this.shoot(x, y, -0.30 + this.jitter() * 0.9, 14.0 + this.random.next() * 30.0, 0.03 + this.random.next() * 0.02, birth + 0.4, 0.0, 1);
                    branchIn = 24.0 + this.random.next() * 20.0;
                } else {
                    double length = x < this.sideX
                            ? 16.0 + this.random.next() * this.random.next() * 72.0
                            : 6.0 + this.random.next() * 9.0;
                    Draft shoot = this.shoot(x, y, DOWN + this.jitter() * 0.9, length, 0.05, birth + 0.4, length * 0.05, length > 34.0 ? 0 : 1);
                    if (length > 42.0) {
                        // Long shoots get a side shoot starting 30 to 60 percent along their
                        // points.
                        int at = (int) Math.floor(shoot.points.count * (0.30 + this.random.next() * 0.30));
                        this.shoot(shoot.points.xs[at], shoot.points.ys[at], DOWN + this.jitter() * 1.6, 10.0 + this.random.next() * 16.0, 0.05, shoot.birth + at / 13.0 + 0.4, 2.0, 1);
                    }
                    branchIn = 15.0 + this.random.next() * 17.0;
                }
            }
            if (--specialIn <= 0.0) {
                double turn = (this.random.next() < 0.5 ? 1.0 : -1.0) * (1.1 + this.random.next() * 0.6);
                this.tendril(x, y, h + turn, birth + 0.8);
                specialIn = 12.0 + this.random.next() * 12.0;
            }
        }
    }

    /* ----- flowers ----- */

    /**
     * Adds spare flowers to the shoots: a shoot without any flower sometimes gets one at its tip, and
     * further flowers sit on short stalks spaced along the shoot, alternating between its sides.
     */
    private void addSpareFlowers(@NotNull PixelRandom random) {
        for (Draft vine : this.vines) {
            if (vine.kind != Creeper.SHOOT) continue;
            Points point = vine.points;
            int total = point.count;
            if (vine.flowers.isEmpty() && random.next() < 0.45) {
                vine.flowers.add(new OvergrowthFlower(total - 1, (int) Math.floor(random.next() * 5.0F), false, (float) (vine.birth + total / 13.0 + 0.5), true, 0, 2, 0, 0.0F, false));
            }
            int index = 9 + (int) Math.floor(random.next() * 12.0);
            int side = random.next() < 0.5 ? 1 : -1;
            // Spare flowers stop 6 points before the shoot's end.
            while (index < total - 6) {
                // A spare flower next to a leaf moves one point forward, checked once.
                if (vine.hasLeafNear(index)) index++;
                int a = Math.max(0, index - 2);
                int b = Math.min(total - 1, index + 2);
                double tx = point.xs[b] - point.xs[a];
                double ty = point.ys[b] - point.ys[a];
                double length = Math.hypot(tx, ty);
                if (length == 0.0) length = 1.0;
                int bloom = (int) Math.floor(random.next() * 5.0F);
                vine.flowers.add(new OvergrowthFlower(index, bloom, true, (float) (vine.birth + index / 13.0 + 0.8), true, (int) Math.round(-ty / length * side * 2.0), (int) Math.round(tx / length * side * 2.0) + 1, 0, 0.0F, false));
                index += 20 + (int) Math.floor(random.next() * 16.0);
                side = -side;
            }
        }
    }

    /* ----- construction ----- */

    @FunctionalInterface
    interface Steering {
        double turn(double x, double y, double heading, int index);
    }

    /** Growable list of pixel coordinates. */
    static final class Points {
        int[] xs;
        int[] ys;
        int count = 0;

        Points(int capacity) {
            this.xs = new int[capacity];
            this.ys = new int[capacity];
        }

        void add(int x, int y) {
            if (this.count == this.xs.length) {
                this.xs = Arrays.copyOf(this.xs, this.count * 2);
                this.ys = Arrays.copyOf(this.ys, this.count * 2);
            }
            this.xs[this.count] = x;
            this.ys[this.count] = y;
            this.count++;
        }
    }

    /**
     * Walks forward in unit steps, turning by what the steering returns, and records each new rounded pixel.
     * Stops when the steering returns NaN or enough points were recorded. When a new pixel lies diagonal to
     * the one two steps back, the corner pixel between them is dropped so the line stays one pixel thin.
     */
    @NotNull
    static Points grow(double x, double y, double h, int limit, @NotNull CreeperGrower.Steering steering) {
        // Capacity is at least 1 because add grows by doubling the count, which would stay 0
        // forever.
        CreeperGrower.Points point = new CreeperGrower.Points(Math.max(1, Math.min(limit, 64)));
        point.add((int) Math.round(x), (int) Math.round(y));
        // Skipped steps add no point, so iterations are capped at twice the limit to stop a tight
        // curl from looping forever.
        for (int i = 0; i < limit * 2 && point.count < limit; i++) {
            double turn = steering.turn(x, y, h, i);
            if (Double.isNaN(turn)) break;
            h += turn;
            x += Math.cos(h);
            y += Math.sin(h);
            int px = (int) Math.round(x);
            int py = (int) Math.round(y);
            int last = point.count - 1;
            // Steps can round to the same pixel as the last one, especially while turning; those
            // are skipped so no point repeats back to back.
            if (px == point.xs[last] && py == point.ys[last]) continue;
            if (point.count >= 2) {
                int before = point.count - 2;
                // A new pixel diagonal to the one two steps back makes the pixel between them a
                // corner; dropping it keeps the line one pixel thin, e.g. (0,0),(1,0) then (1,1)
                // leaves (0,0),(1,1).
                if (Math.abs(px - point.xs[before]) == 1 && Math.abs(py - point.ys[before]) == 1) {
                    point.count--;
                }
            }
            point.add(px, py);
        }
        return point;
    }

    static double angleDifference(double to, double from) {
        // Wraps the difference into [-pi, pi] so steering always turns the short way, e.g. to 3.0
        // from -3.0 gives about -0.28, not 6.0.
        return Math.atan2(Math.sin(to - from), Math.cos(to - from));
    }

    private static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /**
     * A vine under construction, turned into a {@link Creeper} by {@link #build}.
     */
    private static final class Draft {
        final Points points;
        final double birth;
        final double speed;
        final int kind;
        final double sway;
        final double phase;
        final List<OvergrowthFlower> flowers = new ArrayList<>();

        private final List<int[]> leaves = new ArrayList<>();
        byte[] thickX = new byte[0];
        byte[] thickY = new byte[0];

        Draft(@NotNull Points points, double birth, double speed, int kind, double sway, double phase) {
            this.points = points;
            this.birth = birth;
            this.speed = speed;
            this.kind = kind;
            this.sway = sway;
            this.phase = phase;
        }

        void addLeaf(int index, int offsetX, int offsetY, int variant, int tone, boolean flip) {
            this.leaves.add(new int[]{index, offsetX, offsetY, variant, tone, flip ? 1 : 0});
        }

        /** Whether a leaf sits within one point of the given index. */
        boolean hasLeafNear(int index) {
            for (int[] leaf : this.leaves) {
                if (Math.abs(leaf[0] - index) < 2) return true;
            }
            return false;
        }

        @NotNull
        Creeper build(int mirrorWidth) {
            boolean mirror = mirrorWidth >= 0;
            int total = this.points.count;
            int[] xs = Arrays.copyOf(this.points.xs, total);
            int[] ys = Arrays.copyOf(this.points.ys, total);
            // Only stems fill the thickness arrays; other drafts have empty ones and get zero
            // thickness at every point.
            byte[] thickX = this.thickX.length == total ? this.thickX.clone() : new byte[total];
            byte[] thickY = this.thickY.length == total ? this.thickY.clone() : new byte[total];
            if (mirror) {
                for (int i = 0; i < total; i++) {
                    // Mirrors inside the width, e.g. width 480 turns x 5 into 474.
                    xs[i] = mirrorWidth - 1 - xs[i];
                    // Only the sideways widening changes sign when mirrored; the downward widening
                    // stays as it is.
                    thickX[i] = (byte) -thickX[i];
                }
            }
            int count = this.leaves.size();
            int[] leafAt = new int[count];
            int[] leafX = new int[count];
            int[] leafY = new int[count];
            byte[] leafKind = new byte[count];
            byte[] leafColor = new byte[count];
            boolean[] leafFlip = new boolean[count];
            for (int i = 0; i < count; i++) {
                int[] leaf = this.leaves.get(i);
                leafAt[i] = leaf[0];
                leafX[i] = mirror ? -leaf[1] : leaf[1];
                leafY[i] = leaf[2];
                leafKind[i] = (byte) leaf[3];
                leafColor[i] = (byte) leaf[4];
                // Mirroring turns each leaf to face the other way, so the stored flip is inverted.
                leafFlip[i] = (leaf[5] != 0) != mirror;
            }
            OvergrowthFlower[] flowers = this.flowers.toArray(new OvergrowthFlower[0]);
            if (mirror) {
                for (OvergrowthFlower bloom : flowers) {
                    // This changes the flower objects held by the draft itself, not copies, so
                    // each draft is built once.
                    bloom.offsetX = -bloom.offsetX;
                }
            }
            return new Creeper(this.kind, (float) this.birth, (float) this.speed, (float) this.sway, (float) this.phase, xs, ys, thickX, thickY, leafAt, leafX, leafY, leafKind, leafColor, leafFlip, flowers);
        }
    }
}
