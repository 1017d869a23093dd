/*
 * Computes the text scales and the style sizes that follow them for one renderer, reading the
 * style's settings on every call so style changes apply at once. A fragment's scale is the body
 * scale times its headline's scale, optionally snapped to half steps. Padding and line spacing go
 * through sized, which scales them with the body text only when the style asks for it, and the
 * snap methods round positions to whole pixels when the style enables that.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;

import org.jetbrains.annotations.NotNull;

/**
 * Text scales and the sizes that follow them. Sizes of the style scale with the body text only
 * when the style says so; snapping rounds scales to half steps and positions to whole pixels.
 */
final class MarkdownScaling {

    private final MarkdownRenderer renderer;

    MarkdownScaling(@NotNull MarkdownRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The scale of body text: the renderer draws it at scale 1.
     */
    float bodyScale() {
        return 1.0F;
    }

    /**
     * The scale of a fragment's text: the body scale, times the headline scale for headlines.
     */
    float textScale(@NotNull MarkdownTextFragment fragment) {
        float scale = this.bodyScale();
        if (fragment.headlineType != MarkdownTextFragment.HeadlineType.NONE) {
            // The headline's level selects which headline style of the style supplies the factor.
            scale *= this.renderer.style.headline(fragment.headlineType.level).scale.get();
        }
        return this.snapScale(scale);
    }

    private float snapScale(float scale) {
        // Snapping rounds to the nearest half with a floor of 0.5: 1.3 becomes 1.5, and 0.2 rounds
        // to 0 and is raised to 0.5.
        return this.renderer.style.snapTextScale.get() ? Math.max(0.5F, Math.round(scale * 2.0F) / 2.0F) : scale;
    }

    float sized(float size) {
        MarkdownStyle style = this.renderer.style;
        // bodyScale returns 1, so both branches currently yield size.
        return style.scaleSizesWithText.get() ? (size * this.bodyScale()) : size;
    }

    float padding() {
        return this.sized(this.renderer.style.padding.get());
    }

    float lineSpacing() {
        return this.sized(this.renderer.style.lineSpacing.get());
    }

    float snapX(float x) {
        return this.renderer.style.snapPositions.get() ? Math.round(x) : x;
    }

    float snapOffset(float offset) {
        return this.renderer.style.snapPositions.get() ? Math.round(offset) : offset;
    }

}
