package de.ixlevia.fancymenu.util.rendering;

/** GUI blur radius limits and conversion to framebuffer pixels. */
public final class GuiBlurRadius {
    /** Upper bound for a GUI-space blur radius. */
    public static final float MAX_RADIUS = 16.0f;
    /** Upper bound for a framebuffer-pixel blur radius. */
    public static final float MAX_FRAMEBUFFER_RADIUS = 256.0f;

    private GuiBlurRadius() {
    }

    /** Non-positive, NaN and infinite values collapse to blur-off; positive values are capped. */
    public static float sanitize(float radius) {
        // The finiteness check comes first because NaN <= 0 is false.
        if (!Float.isFinite(radius) || radius <= 0.0f) return 0.0f;
        return Math.min(radius, MAX_RADIUS);
    }

    /** Multiplies an already sanitized GUI radius by the GUI scale and caps the result again. */
    public static float resolveFramebufferRadius(float guiRadius, double guiScale) {
        if (!Float.isFinite(guiRadius) || guiRadius <= 0.0f
                || !Double.isFinite(guiScale) || guiScale <= 0.0) {
            return 0.0f;
        }
        // Computed in double and capped afterwards. Example: radius 16 at scale 4 gives 64, and at
        // scale 20 it is capped to 256.
        double framebufferRadius = guiRadius * guiScale;
        return !Double.isFinite(framebufferRadius) || framebufferRadius >= MAX_FRAMEBUFFER_RADIUS
                ? MAX_FRAMEBUFFER_RADIUS
                : (float) framebufferRadius;
    }
}
