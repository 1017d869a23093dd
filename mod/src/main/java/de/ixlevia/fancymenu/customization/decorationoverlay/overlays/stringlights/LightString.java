package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.stringlights;

import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelMath;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelPalette;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelRandom;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One animated string of lights on the screen: a quadratic curve with
 * per-wire sag and a gentle wind wave. Holds the random wind traits, the
 * rasterized pixel positions an incremental erase uses, and the bulb and
 * bauble anchors. Screen-size dependent values (anchors, length, sag) are
 * recomputed by {@link #layout}.
 */
final class LightString {

    /** Most bulbs one string may hold, so a misconfigured amount stays sane. */
    static final int MAX_BULBS = 100;
    /** Auto bulb count: roughly one bulb every this many pixels of wire. */
    static final float BULB_SPACING = 24.0f;
    /** Keep the bottom string fully above this many pixels to the screen edge. */
    private static final float BOTTOM_MARGIN = 30.0f;

    @NotNull
    final StringLightsPosition position;
    final int index;

    // -- Layout for the current screen size --------------------------
    float startX;
    float startY;
    float endX;
    float endY;
    float length;
    float sag;
    float windAmplitude;
    final float windSpeed;
    final float windPhase;
    float windTime;

    // -- Rasterized curve ---------------------------------------------
    int[] rasterX = new int[0];
    int[] rasterY = new int[0];
    /** Curve parameter t of every raster point (for bulb anchoring). */
    float[] rasterT = new float[0];
    int rasterCount = 0;
    private int[] paintedX = new int[0];
    private int[] paintedY = new int[0];
    /**
     * -1 never equals a raster count, so the next raster() always reports a change.
     */
    private int paintedCount = -1;
    private int paintedMinX;
    private int paintedMinY;
    private int paintedMaxX;
    private int paintedMaxY;
    private boolean hasPaintedArea = false;
    // Per-point garland decisions, fixed at layout time so the knots stay
    // put while the wind wave moves the curve under them.
    private byte[] tuftLow = new byte[0];
    private byte[] tuftHigh = new byte[0];
    private boolean[] tuftLitAbove = new boolean[0];
    private boolean[] tuftDarkBelow = new boolean[0];

    // -- Bulbs ---------------------------------------------------------
    int bulbCount = 0;
    float[] bulbT = new float[0];
    int[] bulbScale = new int[0];
    StringLightsArt.BulbRamp[] bulbRamp = new StringLightsArt.BulbRamp[0];
    int[] bulbPoint = new int[0];

    // -- Baubles ---------------------------------------------------------
    int baubleCount = 0;
    float[] baubleT = new float[0];
    PixelPalette[] baublePalette = new PixelPalette[0];
    int[] baublePoint = new int[0];

    LightString(@NotNull StringLightsPosition position, @NotNull PixelRandom random) {
        this.position = position;
        this.index = position.ordinal();
        // Per-string wind traits, so strings on one screen do not move in lockstep.
        this.windSpeed = random.range(0.35f, 0.9f);
        this.windPhase = random.range(0.0f, 6.2831855f);
        this.windTime = random.range(0.0f, 6.2831855f);
    }

    /** Recomputes anchors, sag and curve length for the current screen size. */
    void layout(int screenWidth, int screenHeight, float scale) {
        StringLightsPosition p = position;
        // Fractions are taken of the last pixel index, so 1.0 lands on the last pixel; max(1, ...)
        // keeps a tiny screen from collapsing every anchor onto its offset.
        startX = p.startX * Math.max(1, screenWidth - 1) + p.startOffsetX;
        startY = p.startY * Math.max(1, screenHeight - 1) + p.startOffsetY;
        endX = p.endX * Math.max(1, screenWidth - 1) + p.endOffsetX;
        endY = p.endY * Math.max(1, screenHeight - 1) + p.endOffsetY;
        float dx = endX - startX;
        float dy = endY - startY;
        length = (float) Math.sqrt(dx * dx + dy * dy);
        // Sag grows mildly with scale.
        sag = length * p.sagFactor * (0.75f + 0.25f * scale);
        windAmplitude = length * 0.015f * p.windMultiplier;

        // Matches raster(): ceil(2 * length) samples plus the t = 0 point. Arrays only grow, and
        // tufts are rebuilt only when they do.
        int capacity = (int) Math.ceil(length * 2.0f) + 1;
        if (rasterX.length < capacity) {
            rasterX = new int[capacity];
            rasterY = new int[capacity];
            rasterT = new float[capacity];
            paintedX = new int[capacity];
            paintedY = new int[capacity];
            buildTufts(capacity);
        }
        this.paintedCount = -1; // force a full repaint
    }

    private void buildTufts(int capacity) {
        tuftLow = new byte[capacity];
        tuftHigh = new byte[capacity];
        tuftLitAbove = new boolean[capacity];
        tuftDarkBelow = new boolean[capacity];
        for (int i = 0; i < capacity; i++) {
            float h = PixelMath.hash(i, 11.0f);
            // Most tufts are small; a few get bigger lumps.
            tuftLow[i] = (byte) (PixelMath.hash(i, 17.0f) > 0.8f ? -2 : -1);
            tuftHigh[i] = (byte) (PixelMath.hash(i, 19.0f) < 0.15f ? 3 : (PixelMath.hash(i, 13.0f) > 0.5f ? 2 : 1));
            // Since h > 0.5 implies h > 0.3, every tuft lit above is also dark below.
            tuftLitAbove[i] = h > 0.5f;
            tuftDarkBelow[i] = h > 0.3f;
        }
    }

    /** Rasterizes the wind-swayed curve. Returns true when the wire moved. */
    boolean raster(int screenHeight, float windStrength, int bulbScale) {
        float windScale = windStrength * position.windMultiplier;
        float midX = (startX + endX) * 0.5f;
        float midY = (startY + endY) * 0.5f;
        // Sideways sway uses the full amplitude; the vertical bob uses a slower 0.7 frequency and
        // a fifth of the amplitude.
        float controlX = midX + (float) Math.sin(windTime + windPhase) * windAmplitude * windScale;
        float controlY = midY + sag + (float) Math.cos(windTime * 0.7f + windPhase) * windAmplitude * 0.2f * windScale;
        if (position == StringLightsPosition.BOTTOM_LEFT_TO_BOTTOM_RIGHT) {
            // The bottom string's curve midpoint (halfway between midY and
            // the control point) is kept above a fixed distance to the
            // screen edge.
            float maxCurveY = screenHeight - BOTTOM_MARGIN - 9.0f * bulbScale;
            // A quadratic curve's point at t = 0.5 is 0.25 start + 0.5 control + 0.25 end, i.e.
            // (midY + controlY) / 2, so capping controlY at 2 maxCurveY - midY keeps that point at
            // or above maxCurveY.
            controlY = Math.min(controlY, maxCurveY * 2.0f - midY);
        }

        // ~2 samples per pixel keeps the steepest end segments gap-free.
        int samples = Math.max(1, (int) Math.ceil(length * 2.0f));
        int count = 0;
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        for (int i = 0; i <= samples; i++) {
            float t = (float) i / samples;
            float inv = 1.0f - t;
            int x = Math.round(inv * inv * startX + 2.0f * inv * t * controlX + t * t * endX);
            int y = Math.round(inv * inv * startY + 2.0f * inv * t * controlY + t * t * endY);
            // Consecutive samples that round to the same pixel are stored once.
            if (x == lastX && y == lastY) {
                continue;
            }
            // Bounds the writes to the arrays layout() sized.
            if (count >= rasterX.length) {
                break;
            }
            rasterX[count] = x;
            rasterY[count] = y;
            rasterT[count] = t;
            count++;
            lastX = x;
            lastY = y;
        }
        // t values travel with their points, so anchorBulbs() still finds positions after corners
        // are removed.
        this.rasterCount = removeCorners(rasterX, rasterY, rasterT, count);

        return rasterDiffersFromPainted();
    }

    /**
     * Removes 1-pixel L corners: when the last kept point and the point
     * after the current one touch diagonally, the current point is dropped
     * so the line stays one pixel thin. Returns the new point count.
     */
    static int removeCorners(@NotNull int[] xs, @NotNull int[] ys, @NotNull float[] ts, int count) {
        if (count < 3) {
            return count;
        }
        int write = 1;
        int read = 1;
        for (; read < count - 1; read++) {
            // With (0,0), (1,0), (1,1), the outer points touch diagonally, so (1,0) is dropped.
            // The first and last points are always kept.
            int dx = Math.abs(xs[write - 1] - xs[read + 1]);
            int dy = Math.abs(ys[write - 1] - ys[read + 1]);
            if (dx == 1 && dy == 1) {
                // Skip the corner point; its neighbors already touch diagonally.
                read++;
            }
            xs[write] = xs[read];
            ys[write] = ys[read];
            ts[write] = ts[read];
            write++;
        }
        for (; read < count; read++) {
            xs[write] = xs[read];
            ys[write] = ys[read];
            ts[write] = ts[read];
            write++;
        }
        return write;
    }

    private boolean rasterDiffersFromPainted() {
        if (rasterCount != paintedCount) {
            return true;
        }
        for (int i = 0; i < rasterCount; i++) {
            if (rasterX[i] != paintedX[i] || rasterY[i] != paintedY[i]) {
                return true;
            }
        }
        return false;
    }

    /** Attaches each bulb and bauble to the first raster point at or past its curve parameter. */
    void anchorBulbs() {
        int last = rasterCount - 1;
        int i = 0;
        for (int b = 0; b < bulbCount; b++) {
            // The index never rewinds, which relies on bulbT ascending as layoutBulbs assigns it.
            // Each bulb lands on the first point with t at or past its own, or on the last point.
            while (i < last && rasterT[i] < bulbT[b]) {
                i++;
            }
            bulbPoint[b] = Math.max(0, i);
        }
        // Baubles scan from the start again because their t values interleave with the bulbs'.
        i = 0;
        for (int b = 0; b < baubleCount; b++) {
            while (i < last && rasterT[i] < baubleT[b]) {
                i++;
            }
            baublePoint[b] = Math.max(0, i);
        }
    }

    /** Erases the area painted last frame. */
    void clearPainted(@NotNull PixelCanvas canvas) {
        if (hasPaintedArea) {
            // The box includes the garland reach, so tufts are erased along with the wire.
            canvas.fillRect(paintedMinX, paintedMinY, paintedMaxX - paintedMinX + 1, paintedMaxY - paintedMinY + 1, 0);
        }
        this.hasPaintedArea = false;
        this.paintedCount = -1;
    }

    /**
     * Forgets the painted state without erasing. Only correct when the
     * whole canvas was wiped by something else.
     */
    void forgetPainted() {
        this.hasPaintedArea = false;
        this.paintedCount = -1;
    }

    /** Composites the wire, or the garland in its place. */
    void paint(@NotNull PixelCanvas canvas, boolean simple, boolean garland, int wireDark, int wireLight) {
        int[] xs = rasterX;
        int[] ys = rasterY;
        int count = rasterCount;
        if (garland) {
            paintGarland(canvas);
        } else if (wireDark >>> 24 != 0) {
            for (int i = 0; i < count; i++) {
                // (i / 3) & 1 alternates in runs of three points, 0 to 2 dark and 3 to 5 light;
                // simple mode uses dark throughout.
                canvas.set(xs[i], ys[i], simple || (i / 3 & 1) == 0 ? wireDark : wireLight);
            }
        }
        // Recorded even when nothing was drawn, so rasterDiffersFromPainted() compares against
        // this frame.
        System.arraycopy(xs, 0, paintedX, 0, count);
        System.arraycopy(ys, 0, paintedY, 0, count);
        this.paintedCount = count;

        if (count == 0) {
            return;
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        // Garland tufts reach a few pixels off the wire.
        int reach = garland ? 5 : 0;
        this.paintedMinX = minX - reach;
        this.paintedMinY = minY - reach;
        this.paintedMaxX = maxX + reach;
        this.paintedMaxY = maxY + reach;
        this.hasPaintedArea = true;
    }

    /**
     * A tinsel garland: a knotted green rope drawn across the wire, with
     * per-point tuft sizes and shades fixed at layout time so it does not
     * flicker.
     */
    private void paintGarland(@NotNull PixelCanvas canvas) {
        int[] xs = rasterX;
        int[] ys = rasterY;
        int last = rasterCount - 1;
        for (int i = 0; i <= last; i++) {
            int x = xs[i];
            int y = ys[i];

            // The local wire direction picks the tuft's orientation: steep
            // runs spread horizontally (mirrored by the slope's sign),
            // everything else spreads vertically.
            int a = Math.max(0, i - 3);
            int c = Math.min(last, i + 3);
            int dx = xs[c] - xs[a];
            int dy = ys[c] - ys[a];
            int ax = Math.abs(dx);
            int ay = Math.abs(dy);
            // side is 0 for runs at most 45 degrees steep; steeper runs get -1 or 1, set by
            // whether dx and dy have opposite signs.
            int side = ay > ax ? (dx * dy < 0 ? -1 : 1) : 0;
            // Slanted wires stretch the tuft by up to the diagonal factor,
            // so diagonal runs stay as thick as straight ones.
            int longer = Math.max(ax, ay);
            float r = (float) Math.min(ax, ay) / (longer == 0 ? 1 : longer);
            // A 45-degree run has r = 1 and a stretch of about 1.414, so a tuft with low -1 and
            // high 1 spans -2..2, five pixels instead of three.
            float stretch = (float) Math.sqrt(1.0f + r * r);

            int low = tuftLow[i];
            int high = tuftHigh[i];
            int from = (int) Math.ceil((low - 0.5f) * stretch);
            int to = (int) Math.floor((high + 0.5f) * stretch);
            for (int e = from; e <= to; e++) {
                // Map the stretched offset back to a tuft row.
                int d = PixelMath.clamp(Math.round(e / stretch), low, high);
                int color;
                // Negative rows lie above the wire, or to one side when side is set. Row -2 is
                // always lit rim, row -1 lit rim or core, row 0 core, row 1 shadow or core, and
                // row 2 and beyond shadow.
                if (d < -1) {
                    color = GARLAND_LIT_RIM;
                } else if (d < 0) {
                    color = tuftLitAbove[i] ? GARLAND_LIT_RIM : GARLAND_CORE;
                } else if (d < 1) {
                    color = GARLAND_CORE;
                } else if (d < 2) {
                    color = tuftDarkBelow[i] ? GARLAND_SHADOW_RIM : GARLAND_CORE;
                } else {
                    color = GARLAND_SHADOW_RIM;
                }
                if (side != 0) {
                    canvas.set(x - e * side, y, color);
                } else {
                    canvas.set(x, y + e, color);
                }
            }
        }
    }

    /** Garland rope shades: core, lit upper rim and shadowed lower rim. */
    private static final int GARLAND_CORE = 0xFF2E7A44;
    private static final int GARLAND_LIT_RIM = 0xFF56A85A;
    private static final int GARLAND_SHADOW_RIM = 0xFF1E5A34;

    /** Places the bulbs for the current wire length and settings. */
    void layoutBulbs(int configuredCount, float spacing, int spriteScale,
                     @NotNull StringLightsArt.BulbRamp lightRamp, boolean christmas,
                     @NotNull List<Float> sizes, @NotNull List<StringLightsArt.BulbRamp> customRamps) {
        // The density multiplier only affects the auto count; a configured count ignores wire
        // length.
        int count = resolveBulbCount(configuredCount, length * position.densityMultiplier, spacing);
        // Arrays only grow; entries past bulbCount are stale and ignored.
        if (bulbT.length < count) {
            bulbT = new float[count];
            bulbScale = new int[count];
            bulbRamp = new StringLightsArt.BulbRamp[count];
            bulbPoint = new int[count];
        }
        bulbCount = count;
        boolean customColors = false;
        for (int i = 0; i < count; i++) {
            // Even spacing with equal gaps at both ends: 3 bulbs sit at t = 0.25, 0.5 and 0.75.
            bulbT[i] = (i + 1) / (float) (count + 1);
            Float size = resolvePatternEntry(sizes, i);
            bulbScale[i] = resolveBulbScale(size, spriteScale);
            StringLightsArt.BulbRamp custom = resolvePatternEntry(customRamps, i);
            if (custom != null) {
                customColors = true;
            }
            bulbRamp[i] = custom != null ? custom
                    : (christmas ? StringLightsArt.CHRISTMAS[i % StringLightsArt.CHRISTMAS.length] : lightRamp);
        }

        // Baubles hang between the bulbs: red and gold on a plain warm
        // string, gold and silver with custom colors or a Christmas string.
        boolean warm = !christmas && !customColors && lightRamp.base == StringLightsArt.WARM_RGB;
        PixelPalette first = warm ? StringLightsArt.BAUBLE_RED : StringLightsArt.BAUBLE_GOLD;
        PixelPalette second = warm ? StringLightsArt.BAUBLE_GOLD : StringLightsArt.BAUBLE_SILVER;
        // With fewer than two bulbs there are no baubles.
        int baubles = count / 2;
        if (baubleT.length < baubles) {
            baubleT = new float[baubles];
            baublePalette = new PixelPalette[baubles];
            baublePoint = new int[baubles];
        }
        baubleCount = baubles;
        for (int i = 0; i < baubles; i++) {
            // Between the bulbs (bulbs hold t = (i+1)/(count+1)) ...
            baubleT[i] = (2 * i + 1.5f) / (count + 1);
            // ... alternating colors.
            baublePalette[i] = (i & 1) == 0 ? first : second;
        }
    }

    /**
     * Bulb count for a wire: auto-spread for {@code configured <= 0},
     * capped to {@link #MAX_BULBS}.
     */
    static int resolveBulbCount(int configured, float length, float spacing) {
        // A positive configured count ignores length and spacing.
        if (configured > 0) {
            return Math.min(configured, MAX_BULBS);
        }
        // A wire this short gets no bulbs, and anything longer gets at least one: length 100 at
        // spacing 24 gives round(4.17) = 4.
        if (length <= 0.1f) {
            return 0;
        }
        return PixelMath.clamp(Math.round(length / spacing), 1, MAX_BULBS);
    }

    /**
     * Per-bulb sprite scale: {@code null} keeps the base scale, anything
     * else multiplies the base scale by the given factor and rounds to a
     * whole multiplier in 1..4. Non-positive factors mean "no bulb on this
     * position".
     */
    static int resolveBulbScale(@Nullable Float size, int scale) {
        if (size == null) {
            return scale;
        }
        if (size <= 0.0f) {
            return 0;
        }
        // Size 0.5 at scale 3 gives round(1.5) = 2; size 2 at scale 3 gives 6, clamped to 4.
        return PixelMath.clamp(Math.round(size * scale), 1, 4);
    }

    /**
     * Wrap-around pattern cycling used for bulb colors and sizes. Empty
     * lists yield {@code null} (= string default / base scale).
     */
    @Nullable
    static <T> T resolvePatternEntry(@NotNull List<T> pattern, int bulbIndex) {
        if (pattern.isEmpty()) {
            return null;
        }
        // The index wraps around the pattern: with three entries, bulb 7 uses entry 1.
        return pattern.get(bulbIndex % pattern.size());
    }
}
