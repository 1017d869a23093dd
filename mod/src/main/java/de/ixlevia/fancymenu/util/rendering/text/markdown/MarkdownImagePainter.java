/*
 * Lays out and draws image fragments: their size comes from the texture, with optional
 * whole-multiple enlargement and clamping to the text area, and they get a two-line frame and an
 * optional word-wrapped alt-text caption below. updateCaption fills or clears
 * fragment.imageCaption, and getHeight and render both read it, so it must run before them
 * whenever width or text changes. A supplier that returns no texture gives a fixed placeholder
 * size, and render then draws nothing.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import com.mojang.blaze3d.systems.RenderSystem;

import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownImageScaling;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;
import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/** Internal image fragment metrics, caption layout, and drawing. */
@SuppressWarnings({"deprecation", "removal"})
final class MarkdownImagePainter {

	// Width and height reported for an image fragment whose supplier returns no texture.
	private static final float PLACEHOLDER_SIZE = 10.0F;

	private MarkdownImagePainter() {
	}

	// Per-side thickness is two frame lines (outer and inner), each the scaled imageFrameWidth;
	// e.g. a sized width of 1 adds 2 per side, 4 in total.
	static float getFrameThickness(@NotNull MarkdownRenderer renderer) {
		return renderer.scaling.sized(renderer.style.imageFrameWidth.get()) * 2.0F;
	}

	static float getImageWidth(@NotNull MarkdownTextFragment fragment) {
		MarkdownRenderer renderer = fragment.parent;
		ITexture image = fragment.imageSupplier.get();
		if (image == null) {
			return PLACEHOLDER_SIZE;
		}
		// Padding and frame are subtracted on both sides so that the framed image fits inside the
		// text area.
		float available = renderer.getRealWidth()
				- renderer.scaling.padding() * 2.0F
				- getFrameThickness(renderer) * 2.0F;
		float width = image.getWidth();
		// Only WHOLE_MULTIPLE enlarges; otherwise the native width is kept, though the clamp below
		// can still shrink it.
		if (renderer.style.imageScaling.get() == MarkdownImageScaling.WHOLE_MULTIPLE) {
			width *= getWholeMultiple(image.getWidth(), available, renderer.style.imageMaxScale.get());
		}
		return Math.min(width, available);
	}

	// The factor is the smaller of the floored max scale and the number of whole copies that fit,
	// and never below 1; e.g. width 32, available 100, max 4 gives min(4, 3) = 3, and available 20
	// gives 1. A width of zero or less returns 1 and so avoids dividing by it.
	static int getWholeMultiple(float imageWidth, float availableWidth, float maxFactor) {
		if (imageWidth <= 0.0F) {
			return 1;
		}
		return (int) Math.max(1.0F, Math.min((float) Math.floor(maxFactor),
				(float) Math.floor(availableWidth / imageWidth)));
	}

	static float getImageHeight(@NotNull MarkdownTextFragment fragment) {
		ITexture image = fragment.imageSupplier.get();
		if (image == null) {
			return PLACEHOLDER_SIZE;
		}
		// Height follows the texture's aspect ratio from the width truncated to an int.
		return image.getAspectRatio().getAspectRatioHeight((int) getImageWidth(fragment));
	}

	static float getWidth(@NotNull MarkdownTextFragment fragment) {
		if (fragment.imageSupplier.get() == null) {
			return PLACEHOLDER_SIZE;
		}
		// The frame is added on both the left and right sides.
		return getImageWidth(fragment) + getFrameThickness(fragment.parent) * 2.0F;
	}

	static float getHeight(@NotNull MarkdownTextFragment fragment) {
		if (fragment.imageSupplier.get() == null) {
			return PLACEHOLDER_SIZE;
		}
		MarkdownRenderer renderer = fragment.parent;
		float height = getImageHeight(fragment) + getFrameThickness(renderer) * 2.0F;
		Caption caption = fragment.imageCaption;
		if (caption != null) {
			// The caption adds the gap, one line height per line, and spacing only between lines;
			// e.g. 2 lines of height 9, spacing 2 and gap 3 add 3 + 18 + 2 = 23.
			height += renderer.scaling.sized(renderer.style.imageCaptionGap.get())
					+ caption.lines.length * getCaptionLineHeight(fragment)
					+ (caption.lines.length - 1) * renderer.scaling.lineSpacing();
		}
		return height;
	}

	private static float getCaptionLineHeight(@NotNull MarkdownTextFragment fragment) {
		return fragment.unscaledTextHeight * fragment.parent.scaling.bodyScale();
	}

	static void updateCaption(@NotNull MarkdownTextFragment fragment) {
		MarkdownRenderer renderer = fragment.parent;
		String text = fragment.imageAltText;
		float scale = renderer.scaling.bodyScale();
		// The caption is cleared when disabled, when the alt text is null or only whitespace, when
		// there is no texture, or when the body scale is not positive, since it is divided by
		// below.
		if (!renderer.style.imageCaption.get() || text == null || text.trim().isEmpty()
				|| fragment.imageSupplier.get() == null || scale <= 0.0F) {
			fragment.imageCaption = null;
			return;
		}
		// Word widths are measured unscaled, so the available width is converted into unscaled
		// units.
		float available = (renderer.getRealWidth() - renderer.scaling.padding() * 2.0F) / scale;
		float space = renderer.getUnscaledSpaceWidth();
		List<Component> lines = new ArrayList<>();
		List<Float> widths = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		float lineWidth = 0.0F;
		// Greedy wrapping over runs of spaces: a break happens only when the line already has a
		// word, so an overlong word stays whole on its own line.
		for (String word : text.trim().split(" +")) {
			float wordWidth = renderer.textFont.width(word);
			if (line.length() > 0 && lineWidth + space + wordWidth > available) {
				lines.add(Component.literal(line.toString()));
				widths.add(lineWidth);
				line.setLength(0);
				lineWidth = 0.0F;
			}
			if (line.length() > 0) {
				line.append(' ');
				lineWidth += space;
			}
			line.append(word);
			lineWidth += wordWidth;
		}
		// The last line is always flushed, so a caption has at least one line.
		lines.add(Component.literal(line.toString()));
		widths.add(lineWidth);
		// Unscaled line widths are kept beside the lines for alignment in renderCaption.
		float[] widthArray = new float[widths.size()];
		for (int i = 0; i < widthArray.length; i++) {
			widthArray[i] = widths.get(i);
		}
		fragment.imageCaption = new Caption(lines.toArray(new Component[0]), widthArray);
	}

	static void render(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownTextFragment fragment) {
		ITexture image = fragment.imageSupplier.get();
		Identifier texture = (image != null) ? image.getResourceLocation() : null;
		if (texture == null) {
			return;
		}
		MarkdownRenderer renderer = fragment.parent;
		MarkdownStyle style = renderer.style;
		float lineThickness = renderer.scaling.sized(style.imageFrameWidth.get());
		float frame = lineThickness * 2.0F;
		float width = getImageWidth(fragment);
		float height = getImageHeight(fragment);
		if (lineThickness > 0.0F) {
			// The outer box covers the whole framed area and the inner box is inset by one line,
			// which leaves an outer-colored ring; the image is drawn inset by the full frame on
			// top.
			MarkdownPaint.box(graphics, renderer, fragment.x, fragment.y,
					fragment.x + width + frame * 2.0F, fragment.y + height + frame * 2.0F,
					0.0F, renderer.getRenderColor(style.imageFrameOuterColor));
			MarkdownPaint.box(graphics, renderer, fragment.x + lineThickness,
					fragment.y + lineThickness, fragment.x + width + frame + lineThickness,
					fragment.y + height + frame + lineThickness, 0.0F,
					renderer.getRenderColor(style.imageFrameInnerColor));
		}
		RenderSystem.enableBlend();
		// The texture alpha follows textOpacity, and the shader color is reset afterwards so that
		// later draws are not tinted.
		graphics.setColor(1.0F, 1.0F, 1.0F, renderer.textOpacity);
		RenderingUtils.blitF(graphics, texture, fragment.x + frame, fragment.y + frame, 0.0F, 0.0F,
				width, height, width, height);
		RenderingUtils.resetShaderColor(graphics);
		if (fragment.imageCaption != null) {
			// The caption starts below the framed image plus the scaled caption gap.
			renderCaption(graphics, fragment, fragment.imageCaption,
					fragment.y + height + frame * 2.0F + renderer.scaling.sized(style.imageCaptionGap.get()));
		}
	}

	private static void renderCaption(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownTextFragment fragment,
									  @NotNull Caption caption, float y) {
		MarkdownRenderer renderer = fragment.parent;
		MarkdownScaling scaling = renderer.scaling;
		float scale = scaling.bodyScale();
		// Captions align across the whole padded text area, not the image width.
		float textAreaX = renderer.x + scaling.padding();
		float textAreaWidth = renderer.getRealWidth() - scaling.padding() * 2.0F;
		MarkdownRenderer.MarkdownLineAlignment alignment = (fragment.parentLine != null)
				? fragment.parentLine.alignment : MarkdownRenderer.MarkdownLineAlignment.LEFT;
		int color = renderer.getRenderColor(renderer.style.imageCaptionColor);
		for (int i = 0; i < caption.lines.length; i++) {
			// Free space is measured at the scaled width and clamped; e.g. area 200, width 80 at
			// scale 1.5 leaves 80, so centered lines are offset by 40.
			float free = Math.max(0.0F, textAreaWidth - caption.widths[i] * scale);
			float offset = (alignment == MarkdownRenderer.MarkdownLineAlignment.CENTERED) ? free / 2.0F
					: (alignment == MarkdownRenderer.MarkdownLineAlignment.RIGHT) ? free : 0.0F;
			graphics.pose().pushMatrix();
			// The try/finally keeps the pose stack balanced if drawing throws.
			try {
				graphics.pose().translate(scaling.snapX(textAreaX + scaling.snapOffset(offset)), y);
				graphics.pose().scale(scale, scale);
				renderer.textFont.draw(graphics, caption.lines[i], 0.0F, 0.0F, color, renderer.textFont.hasShadow());
			} finally {
				graphics.pose().popMatrix();
			}
			y += getCaptionLineHeight(fragment) + scaling.lineSpacing();
		}
	}

	// Wrapped caption lines paired index by index with their unscaled widths.
	static final class Caption {

		final Component[] lines;
		final float[] widths;

		private Caption(@NotNull Component[] lines, @NotNull float[] widths) {
			this.lines = lines;
			this.widths = widths;
		}

	}

}
