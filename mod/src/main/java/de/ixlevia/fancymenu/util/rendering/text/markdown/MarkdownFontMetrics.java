/*
 * Builds metrics for the renderer's text font. A non-game font uses the UI smooth font at the
 * normal UI text size. The game font scales its fixed glyph geometry by lineHeight over 9.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.text.smooth.SmoothFont;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;

import org.jetbrains.annotations.NotNull;

/**
 * Vertical font metrics in unscaled text units, measured from the top of a text line: where the
 * baseline lies, where underlines go and how thick they are, the x-height, and the spacing the
 * font leaves behind each glyph.
 */
final class MarkdownFontMetrics {

    /** The game font's glyphs: 7 above the baseline, 1 pixel spacing, lowercase 5 high. */
    private static final float GAME_FONT_LINE_HEIGHT = 9.0F;

    final float baseline;
    final float underlineOffset;
    final float underlineThickness;
    final float glyphSpacing;
    final float xHeight;

    private MarkdownFontMetrics(float baseline, float underlineOffset, float underlineThickness, float glyphSpacing, float xHeight) {
        this.baseline = baseline;
        this.underlineOffset = underlineOffset;
        this.underlineThickness = underlineThickness;
        this.glyphSpacing = glyphSpacing;
        this.xHeight = xHeight;
    }

    @NotNull
    static MarkdownFontMetrics of(@NotNull MarkdownRenderer renderer) {
        if (!renderer.textFont.isMinecraftFont()) {
            SmoothFont font = UIBase.getUIFont();
            float size = UIBase.getUITextSizeNormal();
            float ascent = font.getAscent(size);
            float descent = font.getDescent(size);
            float baseline = ascent + font.getYOffset(size);
            // Thickness is size / 12 but at least half a unit, and the underline offset is 40% of
            // the descent but never less than the thickness. The smooth font adds no glyph
            // spacing, and its x-height is taken as 55% of the ascent.
            float thickness = Math.max(0.5F, size / 12.0F);
            return new MarkdownFontMetrics(baseline, Math.max(thickness, descent * 0.4F), thickness, 0.0F, ascent * 0.55F);
        }
        // The game font, possibly scaled to the UI text size.
        float unit = renderer.textFont.lineHeight() / GAME_FONT_LINE_HEIGHT;
        return new MarkdownFontMetrics(7.0F * unit, unit, unit, unit, 5.0F * unit);
    }

}
