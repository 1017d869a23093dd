package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.sunbeams;

import de.ixlevia.fancymenu.util.rendering.overlay.CollisionAreaBounds;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-pixel geometry for the sunbeams overlay: the angular bin and sun distance of every pixel,
 * plus shade levels for pixels behind collision rectangles and the rim pixels of those rectangles
 * that face the sun.
 * <p>
 * Bins and distances depend only on the sun anchor and the output size.
 */
final class SunbeamsRig {

    /**
     * Bins are stored as char, so BINS must stay at or below 65536.
     */
    static final int BINS = 2048;
    /** Light factor of the umbra shade level. */
    static final float UMBRA = 0.12f;
    /** Light factor of the penumbra shade level. */
    static final float PENUMBRA = 0.5f;
    /** Share of a pixel's distance behind the exit point that is taken off its shade depth. */
    static final float TAPER = 0.50f;
    /**
     * Depth in pixels past which a shadowed pixel becomes umbra rather than penumbra.
     */
    private static final float UMBRA_DEPTH = 3f;
    /** Per-pixel shade levels: inside a rectangle, umbra, penumbra, lit. */
    static final byte SHADE_FACE = 0;
    static final byte SHADE_UMBRA = 1;
    static final byte SHADE_PENUMBRA = 2;
    static final byte SHADE_LIT = 3;
    /** Light factor per shade level, indexed by the shade code. */
    static final float[] SHADE_LIGHT = {0f, UMBRA, PENUMBRA, 1f};
    private static final float PI = (float) Math.PI;

    final int width;
    final int height;
    final float sunX;
    final float sunY;
    private final float centerAngle;
    final float fanStart;
    final float fanWidth;
    final float binScale;
    /** Per-pixel angular bin relative to the sun, used to skip pixels outside a rectangle's shadow fan. */
    final char[] bins;
    /** Sun distance per pixel. */
    final float[] distances;
    /** Per-pixel shade level; starts as SHADE_LIT, shadeBehind() darkens it per rectangle. */
    final byte[] shade;
    /** Per-pixel glow strength, filled by setGlow(). */
    final float[] glow;
    /** Last glow parameters — glow refills only when either changes. */
    private float glowStrength = 0f;
    /**
     * Both start at 0 on a fresh rig, so setGlow(0, 0) is skipped; the glow array is already all
     * zero then.
     */
    private float glowRadius = 0f;
    /** Rectangle edge pixels facing the sun, each with its bevel pixel. */
    int rimCount = 0;
    int[] rimX = new int[0];
    int[] rimY = new int[0];
    int[] rimIndex = new int[0];
    int[] rimBevelX = new int[0];
    int[] rimBevelY = new int[0];
    /** Bounding box of all rim and bevel pixels. */
    int rimLeft = 0;
    int rimTop = 0;
    int rimRight = 0;
    int rimBottom = 0;
    /** Source rectangles the shade/rim were built from, stored as (x, y, w, h) quads, so hasShadeFor can detect unchanged inputs. */
    @Nullable
    int[] shadeBoxes = null;

    SunbeamsRig(float sunX, float sunY, int width, int height) {
        this.width = width;
        this.height = height;
        this.sunX = sunX;
        this.sunY = sunY;
        // Angles are measured relative to the sun-to-center direction, so the corners of a screen
        // with the sun outside fall in one range without crossing ±π.
        this.centerAngle = (float) Math.atan2((height * 0.5f) - sunY, (width * 0.5f) - sunX);

        float first = Float.MAX_VALUE;
        float last = -Float.MAX_VALUE;
        float[][] corners = {{0f, 0f}, {width, 0f}, {0f, height}, {width, height}};
        for (float[] corner : corners) {
            float angle = relativeAngle(corner[0] - sunX, corner[1] - sunY);
            first = Math.min(first, angle);
            last = Math.max(last, angle);
        }
        this.fanStart = first;
        // The floor keeps binScale finite when all corners share one angle, such as for a
        // zero-size output. A 1 radian fan gives 2047 bins per radian.
        this.fanWidth = Math.max(0.0001f, last - first);
        this.binScale = (BINS - 1) / this.fanWidth;

        int size = width * height;
        this.bins = new char[size];
        this.distances = new float[size];
        this.shade = new byte[size];
        this.glow = new float[size];
        Arrays.fill(this.shade, SHADE_LIT);
        int j = 0;
        for (int y = 0; y < height; y++) {
            // Distances and angles use pixel centers, hence +0.5.
            float dy = (y + 0.5f) - sunY;
            for (int x = 0; x < width; x++, j++) {
                float dx = (x + 0.5f) - sunX;
                this.distances[j] = (float) Math.sqrt((dx * dx) + (dy * dy));
                this.bins[j] = (char) binOf(relativeAngle(dx, dy));
            }
        }
    }

    /**
     * Copy that shares bins and distances with the given rig but starts with fresh shade and glow.
     */
    SunbeamsRig(@NotNull final SunbeamsRig geometry) {
        this.width = geometry.width;
        this.height = geometry.height;
        this.sunX = geometry.sunX;
        this.sunY = geometry.sunY;
        this.centerAngle = geometry.centerAngle;
        this.fanStart = geometry.fanStart;
        this.fanWidth = geometry.fanWidth;
        this.binScale = geometry.binScale;
        // bins and distances are shared with the source rig, so they must never be written after
        // construction.
        this.bins = geometry.bins;
        this.distances = geometry.distances;
        this.shade = new byte[geometry.shade.length];
        this.glow = new float[geometry.glow.length];
        Arrays.fill(this.shade, SHADE_LIT);
    }

    /**
     * Places the sun beyond the given screen side, with its direction from the screen center rotated
     * by {@code angleDegrees} and pushed {@code margin} past the border. Writes (x, y) into {@code result}.
     */
    static void placeSun(@NotNull final SunbeamsSide side, final float angleDegrees, final int width,
                         final int height, final float margin, @NotNull final float[] result) {
        final double angle = Math.toRadians(angleDegrees);
        final float cos = (float) Math.cos(angle);
        final float sin = (float) Math.sin(angle);
        final float ux = (side.outwardX * cos) - (side.outwardY * sin);
        final float uy = (side.outwardX * sin) + (side.outwardY * cos);

        // An axis-aligned direction would divide by zero. Example: TOP at 0° on 1920x1080 with
        // margin 100 gives uy = -1, distance 640, sun (960, -100).
        final float toSideX = (Math.abs(ux) > 0.000001f) ? (width * 0.5f) / Math.abs(ux) : Float.MAX_VALUE;
        final float toSideY = (Math.abs(uy) > 0.000001f) ? (height * 0.5f) / Math.abs(uy) : Float.MAX_VALUE;
        final float distance = Math.min(toSideX, toSideY) + margin;
        result[0] = (width * 0.5f) + (ux * distance);
        result[1] = (height * 0.5f) + (uy * distance);
    }

    /**
     * Fills the glow falloff around the sun; skipped when strength and radius are unchanged.
     */
    void setGlow(final float strength, final float radius) {
        if ((strength == this.glowStrength) && (radius == this.glowRadius)) return;
        this.glowStrength = strength;
        this.glowRadius = radius;
        // A radius of 0 makes this infinite; q is then -infinity or NaN, and every pixel gets 0
        // glow.
        final float inverseRadius = 1f / radius;
        for (int j = 0; j < this.glow.length; j++) {
            float q = 1f - (this.distances[j] * inverseRadius);
            // Falloff is q^1.5. At half the radius, q = 0.5 and glow is about 0.354 times
            // strength.
            this.glow[j] = (q > 0f) ? strength * q * (float) Math.sqrt(q) : 0f;
        }
    }

    private float relativeAngle(final float dx, final float dy) {
        float angle = (float) Math.atan2(dy, dx) - this.centerAngle;
        // One correction is enough: atan2 and centerAngle both lie in [-π, π], so the difference
        // stays within [-2π, 2π].
        if (angle > PI) angle -= 2f * PI;
        else if (angle < -PI) angle += 2f * PI;
        return angle;
    }

    private int binOf(final float relativeAngle) {
        // The clamp is needed because rectangle corners may lie off-screen, outside the corner
        // fan; their angles are pinned to the edge bins.
        return PixelMath.clamp(Math.round((relativeAngle - this.fanStart) * this.binScale), 0, BINS - 1);
    }

    /**
     * Rebuilds shade levels and rim pixels from the given collision rectangles; empty rectangles are skipped.
     */
    void buildShade(@NotNull final List<CollisionAreaBounds> boxes) {
        Arrays.fill(this.shade, SHADE_LIT);
        // The snapshot includes empty rectangles, so hasShadeFor compares against the list exactly
        // as passed in.
        this.shadeBoxes = snapshot(boxes);

        // Valid rectangles are counted first so the packed array is sized exactly.
        int count = 0;
        for (int i = 0; i < boxes.size(); i++) {
            CollisionAreaBounds box = boxes.get(i);
            if ((box.width() > 0) && (box.height() > 0)) count++;
        }
        int[] rects = new int[count * 4];
        count = 0;
        for (int i = 0; i < boxes.size(); i++) {
            CollisionAreaBounds box = boxes.get(i);
            if ((box.width() > 0) && (box.height() > 0)) {
                rects[count * 4] = box.x();
                rects[(count * 4) + 1] = box.y();
                rects[(count * 4) + 2] = box.width();
                rects[(count * 4) + 3] = box.height();
                count++;
            }
        }
        for (int i = 0; i < count; i++) shadeBehind(rects, i);
        buildRim(rects, count);
    }

    /**
     * Marks pixels inside the rectangle as SHADE_FACE and shades pixels behind it (seen from the sun)
     * as umbra or penumbra, depending on how deep they lie inside the rectangle's shadow fan.
     */
    private void shadeBehind(@NotNull final int[] rects, final int index) {
        int rx = rects[index * 4];
        int ry = rects[(index * 4) + 1];
        int rw = rects[(index * 4) + 2];
        int rh = rects[(index * 4) + 3];

        float startAngle = Float.MAX_VALUE, endAngle = -Float.MAX_VALUE;
        float startX = 0f, startY = 0f, endX = 0f, endY = 0f;
        int[][] corners = {{rx, ry}, {rx + rw, ry}, {rx, ry + rh}, {rx + rw, ry + rh}};
        for (int[] corner : corners) {
            float cx = corner[0] - this.sunX;
            float cy = corner[1] - this.sunY;
            float angle = relativeAngle(cx, cy);
            float length = (float) Math.sqrt((cx * cx) + (cy * cy));
            if (angle < startAngle) { startAngle = angle; startX = cx / length; startY = cy / length; }
            if (angle > endAngle) { endAngle = angle; endX = cx / length; endY = cy / length; }
        }
        // Widened by one bin on each side so pixels whose rounded bin sits next to an edge bin are
        // still ray-tested.
        int binFrom = binOf(startAngle) - 1;
        int binTo = binOf(endAngle) + 1;

        float[] hit = new float[2];
        int j = 0;
        for (int y = 0; y < this.height; y++) {
            boolean rowInside = (y >= ry) && (y < ry + rh);
            float dy = (y + 0.5f) - this.sunY;
            for (int x = 0; x < this.width; x++, j++) {
                if (rowInside && (x >= rx) && (x < rx + rw)) { this.shade[j] = SHADE_FACE; continue; }

                int bin = this.bins[j];
                // The bin test is a cheap rejection before the ray test for pixels outside the
                // fan.
                if ((bin < binFrom) || (bin > binTo)) continue;
                if (this.shade[j] == SHADE_FACE) continue;

                float dx = (x + 0.5f) - this.sunX;
                float d = this.distances[j];
                if (!hitBox(rx, ry, rw, rh, this.sunX, this.sunY, dx / d, dy / d, hit)) continue;
                // hit[1] is the exit distance along a unit direction, so it compares directly with
                // the pixel's distance d.
                if (hit[1] > d) continue; // pixel lies in front of the rectangle's exit point: no shadow here
                // Depth: distance inside the shadow fan's edges, reduced by the tapered distance behind the exit point
                float fromStart = (startX * dy) - (startY * dx);
                float fromEnd = (dx * endY) - (dy * endX);
                float depth = Math.min(fromStart, fromEnd) - ((d - hit[1]) * TAPER);
                if (depth <= 0f) continue;

                byte code = (depth > UMBRA_DEPTH) ? SHADE_UMBRA : SHADE_PENUMBRA;
                // Where shadows overlap, keep the darker level
                if (code < this.shade[j]) this.shade[j] = code;
            }
        }
    }

    /**
     * Collects the edge pixels of each rectangle that face the sun, each with a bevel pixel one step
     * further away from the sun.
     */
    private void buildRim(@NotNull final int[] rects, final int count) {
        int capacity = 0;
        // Each rectangle adds at most one row (rw pixels) and one column (fewer than rh pixels),
        // so w + h per rectangle never overflows.
        for (int i = 0; i < count; i++) capacity += rects[(i * 4) + 2] + rects[(i * 4) + 3];
        this.rimX = new int[capacity];
        this.rimY = new int[capacity];
        this.rimIndex = new int[capacity];
        this.rimBevelX = new int[capacity];
        this.rimBevelY = new int[capacity];
        this.rimCount = 0;
        // These sentinels let the first added pixel set the bounds; line 292 resets them to 0 when
        // nothing was added.
        this.rimLeft = Integer.MAX_VALUE; this.rimTop = Integer.MAX_VALUE;
        this.rimRight = Integer.MIN_VALUE; this.rimBottom = Integer.MIN_VALUE;

        float[] hit = new float[2];
        for (int i = 0; i < count; i++) {
            int rx = rects[i * 4];
            int ry = rects[(i * 4) + 1];
            int rw = rects[(i * 4) + 2];
            int rh = rects[(i * 4) + 3];
            // Edges facing the sun and the bevel direction away from it
            int rowY = -1, bevelDy = 0, columnX = -1, bevelDx = 0;
            // When the sun lies within the rectangle's vertical span, no horizontal edge faces it
            // and rowY stays -1.
            if (this.sunY < ry) { rowY = ry; bevelDy = 1; }
            else if (this.sunY > ry + rh) { rowY = ry + rh - 1; bevelDy = -1; }
            if (this.sunX < rx) { columnX = rx; bevelDx = 1; }
            else if (this.sunX > rx + rw) { columnX = rx + rw - 1; bevelDx = -1; }

            if (rowY >= 0) for (int x = rx; x < rx + rw; x++)
                addRim(rects, count, i, x, rowY, x, rowY + bevelDy, hit);
            if (columnX >= 0) {
                // Skip the end row already covered by the top/bottom edge
                int from = (bevelDy > 0) ? ry + 1 : ry;
                int to = (bevelDy < 0) ? ry + rh - 1 : ry + rh;
                for (int y = from; y < to; y++) addRim(rects, count, i, columnX, y, columnX + bevelDx, y, hit);
            }
        }
        if (this.rimCount == 0) { this.rimLeft = 0; this.rimTop = 0; this.rimRight = 0; this.rimBottom = 0; }
    }

    /** Adds one rim pixel unless it is off-screen or hidden from the sun by another rectangle. */
    private void addRim(@NotNull final int[] rects, final int count, final int owner, final int x, final int y,
                        final int bevelX, final int bevelY, @NotNull final float[] hit) {
        // Only the rim pixel is bounds-checked; its bevel pixel can lie one step off-screen, and
        // the bounds include it.
        if ((x < 0) || (y < 0) || (x >= this.width) || (y >= this.height)) return;
        float dx = (x + 0.5f) - this.sunX;
        float dy = (y + 0.5f) - this.sunY;
        float d = (float) Math.sqrt((dx * dx) + (dy * dy));
        for (int n = 0; n < count; n++) {
            if (n == owner) continue;
            // Hidden only when the ray leaves the other rectangle before reaching this pixel, so
            // that rectangle is between the pixel and the sun.
            if (hitBox(rects[n * 4], rects[(n * 4) + 1], rects[(n * 4) + 2], rects[(n * 4) + 3], this.sunX, this.sunY, dx / d, dy / d, hit) && (hit[1] < d)) return;
        }

        int k = this.rimCount++;
        this.rimX[k] = x;
        this.rimY[k] = y;
        this.rimIndex[k] = (y * this.width) + x;
        this.rimBevelX[k] = bevelX;
        this.rimBevelY[k] = bevelY;
        this.rimLeft = Math.min(this.rimLeft, Math.min(x, bevelX));
        this.rimTop = Math.min(this.rimTop, Math.min(y, bevelY));
        // Right and bottom are exclusive, hence the +1.
        this.rimRight = Math.max(this.rimRight, Math.max(x, bevelX) + 1);
        this.rimBottom = Math.max(this.rimBottom, Math.max(y, bevelY) + 1);
    }

    /** Ray vs axis-aligned box (slab method): ray is origin + t*(dirX, dirY) for t >= 0. */
    static boolean hitBox(final int bx, final int by, final int bw, final int bh, final float originX, final float originY,
                          final float dirX, final float dirY, @NotNull final float[] result) {
        // An axis-aligned direction divides by zero into ±infinity, which the min/max slab test
        // absorbs.
        float t1x = (bx - originX) / dirX;
        float t2x = ((bx + bw) - originX) / dirX;
        float t1y = (by - originY) / dirY;
        float t2y = ((by + bh) - originY) / dirY;
        float tNear = Math.max(Math.min(t1x, t2x), Math.min(t1y, t2y));
        float tFar = Math.min(Math.max(t1x, t2x), Math.max(t1y, t2y));
        // tFar > tNear rejects zero-length overlaps, and tFar > 0 rejects boxes behind the origin.
        // tNear is negative when the origin is inside the box.
        if ((tFar > tNear) && (tFar > 0f)) {
            result[0] = tNear;
            result[1] = tFar;
            return true;
        }
        return false;
    }

    @NotNull
    static int[] snapshot(@NotNull final List<CollisionAreaBounds> boxes) {
        int[] snapshot = new int[boxes.size() * 4];
        for (int i = 0; i < boxes.size(); i++) {
            CollisionAreaBounds box = boxes.get(i);
            snapshot[i * 4] = box.x();
            snapshot[(i * 4) + 1] = box.y();
            snapshot[(i * 4) + 2] = box.width();
            snapshot[(i * 4) + 3] = box.height();
        }
        return snapshot;
    }

    /** True when the shade grid was built from exactly these rectangles. */
    boolean hasShadeFor(@NotNull final List<CollisionAreaBounds> boxes) {
        int[] built = this.shadeBoxes;
        // null means buildShade has not run; a length mismatch means the rectangle count changed.
        if ((built == null) || (built.length != boxes.size() * 4)) return false;
        for (int i = 0; i < boxes.size(); i++) {
            CollisionAreaBounds box = boxes.get(i);
            if ((built[i * 4] != box.x())
                    || (built[(i * 4) + 1] != box.y())
                    || (built[(i * 4) + 2] != box.width())
                    || (built[(i * 4) + 3] != box.height())) return false;
        }
        return true;
    }

    /** True when the rig was built for exactly this sun anchor and output size. */
    boolean matches(final float sunX, final float sunY, final int width, final int height) {
        // Exact float equality: any change of anchor or size calls for a new rig.
        return (this.sunX == sunX) && (this.sunY == sunY) && (this.width == width) && (this.height == height);
    }

}
