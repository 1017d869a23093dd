/*
 * Decides whether a markdown link fragment gets an underline and draws it. isUnderlined checks the
 * style's underline mode against the hover state, and getUnderlineColor returns the hover or
 * normal color, or null for no underline. getUnderlineWidth measures the fragment's styled text.
 * renderUnderline combines these with the font metrics to fill an optional shadow strip and then
 * the underline.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.gui.GuiGraphics;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyleOption;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownUnderlineMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Internal link underline policy and drawing. */
@SuppressWarnings({"deprecation", "removal"})
final class MarkdownLinkPainter {

	private MarkdownLinkPainter() {
	}

	// Only ALWAYS, or ON_HOVER while hovered, gives true; every other mode gives false.
	static boolean isUnderlined(@NotNull MarkdownTextFragment fragment, boolean hovered) {
		MarkdownUnderlineMode mode = fragment.parent.style.linkUnderline.get();
		return mode == MarkdownUnderlineMode.ALWAYS
				|| (mode == MarkdownUnderlineMode.ON_HOVER && hovered);
	}

	@Nullable
	static MarkdownStyleOption.ColorOption getUnderlineColor(@NotNull MarkdownTextFragment fragment) {
		MarkdownStyle style = fragment.parent.style;
		boolean hovered = fragment.isLinkHovered();
		// Null means nothing is drawn; an unset base color suppresses the underline even when a
		// hover color is set.
		if (!style.linkUnderlineColor.isSet() || !isUnderlined(fragment, hovered)) {
			return null;
		}
		// The hover color wins only while hovered and only if it is set.
		return (hovered && style.linkHoverUnderlineColor.isSet())
				? style.linkHoverUnderlineColor : style.linkUnderlineColor;
	}

	static float getUnderlineWidth(@NotNull MarkdownTextFragment fragment) {
		MarkdownRenderer renderer = fragment.parent;
		float width = fragment.getUnscaledStyledTextWidth();
		// Glyph spacing is trimmed before scaling, and negative widths clamp to zero; e.g.
		// unscaled 20, spacing 1, scale 2 gives (20 - 1) * 2 = 38.
		if (renderer.style.trimGlyphSpacing.get()) {
			width -= renderer.textFont.metrics().glyphSpacing;
		}
		return Math.max(0.0F, width) * fragment.getScale();
	}

	static void renderUnderline(@NotNull GuiGraphics graphics, @NotNull MarkdownTextFragment fragment) {
		MarkdownStyleOption.ColorOption colorOption = getUnderlineColor(fragment);
		if (colorOption == null) {
			return;
		}
		MarkdownRenderer renderer = fragment.parent;
		MarkdownFontMetrics metrics = renderer.textFont.metrics();
		float scale = fragment.getScale();
		float x = fragment.getTextX();
		// The top edge sits at the baseline plus the underline offset, scaled with the fragment.
		float y = fragment.getTextY() + (metrics.baseline + metrics.underlineOffset) * scale;
		float width = getUnderlineWidth(fragment);
		float thickness = metrics.underlineThickness * scale;
		int color = renderer.getRenderColor(colorOption);
		// The shadow is filled first, shifted one scaled unit right and down, so the real
		// underline paints over it.
		if (renderer.textFont.hasShadow()) {
			RenderingUtils.fillF(graphics, x + scale, y + scale, x + scale + width,
					y + scale + thickness, MarkdownPixelArt.shadowColor(color));
		}
		RenderingUtils.fillF(graphics, x, y, x + width, y + thickness, color);
	}

}
