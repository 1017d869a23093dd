/*
 * Draws the underline of a markdown link fragment. getUnderlineColor combines the style's colors
 * with isUnderlined and returns null when nothing should be drawn, and renderUnderline places a
 * bar of getUnderlineWidth at the font's underline offset, with an optional shadow beneath it.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyleOption;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownUnderlineMode;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MarkdownLinkPainter {

    private MarkdownLinkPainter() {
    }

    /**
     * ALWAYS underlines regardless of hover, ON_HOVER only while hovered, and any other mode never
     * does.
     */
    static boolean isUnderlined(@NotNull MarkdownTextFragment fragment, boolean hovered) {
        MarkdownUnderlineMode mode = fragment.parent.style.linkUnderline.get();
        return (mode == MarkdownUnderlineMode.ALWAYS) || ((mode == MarkdownUnderlineMode.ON_HOVER) && hovered);
    }

    /**
     * Without a base underline color this returns null even if a hover color is set; the hover
     * color replaces the base one only when set and hovered.
     */
    @Nullable
    static MarkdownStyleOption.ColorOption getUnderlineColor(@NotNull MarkdownTextFragment fragment) {
        MarkdownStyle style = fragment.parent.style;
        boolean hovered = fragment.isLinkHovered();
        if (!style.linkUnderlineColor.isSet() || !isUnderlined(fragment, hovered)) {
            return null;
        }
        return (hovered && style.linkHoverUnderlineColor.isSet()) ? style.linkHoverUnderlineColor : style.linkUnderlineColor;
    }

    /**
     * The glyph spacing is trimmed before scaling and the result is clamped at zero: for example,
     * width 10, spacing 1 and scale 2 give 18.
     */
    static float getUnderlineWidth(@NotNull MarkdownTextFragment fragment) {
        MarkdownRenderer renderer = fragment.parent;
        float width = fragment.getUnscaledStyledTextWidth();
        if (renderer.style.trimGlyphSpacing.get()) {
            width -= renderer.textFont.metrics().glyphSpacing;
        }
        return Math.max(0.0f, width) * fragment.getScale();
    }

    static void renderUnderline(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownTextFragment fragment) {

        MarkdownStyleOption.ColorOption colorOption = getUnderlineColor(fragment);
        if (colorOption == null) {
            return;
        }

        MarkdownRenderer renderer = fragment.parent;
        MarkdownFontMetrics metrics = renderer.textFont.metrics();
        float scale = fragment.getScale();
        float x = fragment.getTextX();
        // Baseline plus underline offset is in unscaled font units, so it is scaled before being
        // added to the text's top.
        float y = fragment.getTextY() + ((metrics.baseline + metrics.underlineOffset) * scale);
        float width = getUnderlineWidth(fragment);
        float thickness = metrics.underlineThickness * scale;

        int color = renderer.getRenderColor(colorOption);
        // The shadow is filled first, shifted one scaled unit right and down, so the underline is
        // drawn over it.
        if (renderer.textFont.hasShadow()) {
            RenderingUtils.fillF(graphics, x + scale, y + scale, x + scale + width, y + scale + thickness, MarkdownPixelArt.shadowColor(color));
        }
        RenderingUtils.fillF(graphics, x, y, x + width, y + thickness, color);
    }

}
