/*
 * Provides the float, hash, noise and ARGB color helpers the pixel overlays build on, with no
 * shared state. valueNoise combines latticeHash, smoothstep and lerp. Both hashes end in mixBits,
 * so every hash and noise value is a pure function of its inputs. The packing helpers mask each
 * channel to 8 bits, so out-of-range channels wrap rather than clamp, except in withAlpha and mix,
 * which clamp explicitly.
 */
package de.ixlevia.fancymenu.util.rendering.overlay.pixel;

/**
 * Small math and color helpers shared by the pixel overlays.<br>
 * Colors are packed ARGB ints; the hash and noise functions are deterministic and return values in {@code [0, 1)}.
 */
public final class PixelMath {

    private PixelMath() {
    }

    public static int floor(float value) {
        // Math.floor before the cast makes negatives round down: -0.5 gives -1, where a plain cast
        // would give 0.
        return (int) Math.floor(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float lerp(float from, float to, float t) {
        return from + ((to - from) * t);
    }

    /**
     * The smooth Hermite curve of {@code t} clamped to {@code [0, 1]}.
     */
    public static float smoothstep(float t) {
        t = clamp(t, 0.0F, 1.0F);
        // Example: t = 0.25 gives 0.0625 * 2.5 = 0.15625; the curve meets 0 and 1 with zero slope.
        return t * t * (3.0F - (2.0F * t));
    }

    /**
     * A triangle wave with a period of 1 that is 0 at whole numbers and 1 halfway between them.
     */
    public static float tri(float value) {
        // Using floor rather than a cast keeps the fraction in [0, 1) for negative values too;
        // value 1.25 gives fraction 0.25 and 1 - |0.5 - 1| = 0.5.
        float fraction = value - (float) Math.floor(value);
        return 1.0F - Math.abs((fraction * 2.0F) - 1.0F);
    }

    /**
     * A hash of a position, in {@code [0, 1)}.
     */
    public static float hash(float x, float y) {
        // Adding 0.0F turns -0.0 into +0.0, so both zeros give the same bits and the same hash.
        int h = Float.floatToIntBits(x + 0.0F) * 0x27D4EB2D;
        h ^= Float.floatToIntBits(y + 0.0F) * 0x165667B1;
        return mixBits(h);
    }

    /**
     * A hash of a lattice point, in {@code [0, 1)}.
     */
    public static float latticeHash(int x, int y) {
        // Integer multiplication overflow wraps in Java, so any lattice coordinate, negative ones
        // included, gives a defined hash.
        return mixBits((x * 0x27D4EB2D) ^ (y * 0x165667B1));
    }

    private static float mixBits(int h) {
        // Alternating xor-shifts and multiplications spread every input bit over the word; the top
        // 24 bits divided by 2^24 give a float in [0, 1) that a float holds exactly.
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return (h >>> 8) / (float) (1 << 24);
    }

    /**
     * Smooth value noise, the lattice hashes interpolated with faded weights, in {@code [0, 1)}.
     */
    public static float valueNoise(float x, float y) {
        // At whole coordinates u and v are 0, so the result is that lattice point's hash; x = 2.5
        // gives xi = 2 and u = 0.5, halfway between columns 2 and 3. A weighted mix of values in
        // [0, 1) stays in [0, 1).
        int xi = floor(x);
        int yi = floor(y);
        float u = smoothstep(x - xi);
        float v = smoothstep(y - yi);
        float lowerLeft = latticeHash(xi, yi);
        float lowerRight = latticeHash(xi + 1, yi);
        float upperLeft = latticeHash(xi, yi + 1);
        float upperRight = latticeHash(xi + 1, yi + 1);
        return lerp(lerp(lowerLeft, lowerRight, u), lerp(upperLeft, upperRight, u), v);
    }

    public static int argb(int alpha, int red, int green, int blue) {
        return ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
    }

    public static int alpha(int argb) {
        // The unsigned shift already yields 0..255, so alpha needs no mask, unlike the other
        // channels.
        return argb >>> 24;
    }

    public static int red(int argb) {
        return (argb >> 16) & 0xFF;
    }

    public static int green(int argb) {
        return (argb >> 8) & 0xFF;
    }

    public static int blue(int argb) {
        return argb & 0xFF;
    }

    /**
     * The RGB part of the color with full alpha.
     */
    public static int opaque(int rgb) {
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /**
     * The RGB part of the color with the given alpha (clamped to 0..255).
     */
    public static int withAlpha(int rgb, int alpha) {
        return (clamp(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Mixes two ARGB colors channel by channel, {@code t = 0} gives {@code from}, {@code t = 1} gives {@code to}.
     */
    public static int mix(int from, int to, float t) {
        t = clamp(t, 0.0F, 1.0F);
        // Each channel is rounded separately; halfway between 0 and 255 gives 127.5, which rounds
        // to 128.
        return argb(Math.round(lerp(alpha(from), alpha(to), t)), Math.round(lerp(red(from), red(to), t)),
                Math.round(lerp(green(from), green(to), t)), Math.round(lerp(blue(from), blue(to), t)));
    }

    /**
     * Blends {@code src} over {@code dst} (straight alpha).
     */
    public static int blendOver(int dst, int src) {
        // Straight-alpha source-over: the result alpha is srcA + dstA * (255 - srcA) / 255, and
        // each channel is the alpha-weighted average. For example, source alpha 128 over an opaque
        // destination gives dstWeight 127 and result alpha 255, so red = (srcR * 128 + dstR * 127)
        // / 255. The early returns skip the arithmetic for opaque and fully transparent sources.
        int srcAlpha = alpha(src);
        if (srcAlpha == 0xFF) return src;
        if (srcAlpha == 0) return dst;
        int dstAlpha = alpha(dst);
        int outAlpha = srcAlpha + ((dstAlpha * (255 - srcAlpha)) / 255);
        if (outAlpha == 0) return 0;
        int dstWeight = (dstAlpha * (255 - srcAlpha)) / 255;
        int r = ((red(src) * srcAlpha) + (red(dst) * dstWeight)) / outAlpha;
        int g = ((green(src) * srcAlpha) + (green(dst) * dstWeight)) / outAlpha;
        int b = ((blue(src) * srcAlpha) + (blue(dst) * dstWeight)) / outAlpha;
        return argb(outAlpha, r, g, b);
    }

}
