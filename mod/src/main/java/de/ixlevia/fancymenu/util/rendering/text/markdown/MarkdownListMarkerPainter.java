/*
 * Positions and draws list markers and ordered-item numbers, and chooses marker shapes and colors.
 * markListsWithPlusItems scans the fragment list line by line, groups the lines into lists, and
 * flags the bullet fragments of any list that contains a plus item. isRemovedItem reads that flag
 * so that top-level dash items can switch to the minus marker style. prepareNumber sets a line's
 * number text and width, and render and getNumberX then use them.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownMarkerAlignment;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownMarkerShape;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownNumberAlignment;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyleOption;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/** Internal list marker and ordered-number layout and drawing. */
@SuppressWarnings({"deprecation", "removal"})
final class MarkdownListMarkerPainter {

	private MarkdownListMarkerPainter() {
	}

	// Indent is listIndent per level plus listTextOffset, plus listNumberIndent for numbered
	// items; e.g. indent 8, level 2, offset 4 gives 20, and 26 with a number indent of 6.
	static float getTextIndent(@NotNull MarkdownTextFragment fragment) {
		MarkdownStyle style = fragment.parent.style;
		float indent = style.listIndent.get() * fragment.bulletListLevel + style.listTextOffset.get();
		if (fragment.listItemMarker == MarkdownTextFragment.ListItemMarker.NUMBER) {
			indent += style.listNumberIndent.get();
		}
		return indent;
	}

	static void markListsWithPlusItems(@NotNull List<MarkdownTextFragment> fragments) {
		int listStart = -1;
		boolean listHasPlusItems = false;
		MarkdownTextFragment.QuoteContext listQuote = null;
		int lineStart = 0;
		int size = fragments.size();
		for (int index = 0; index < size; index++) {
			// A logical line ends at a fragment with naturalLineBreakAfter, or at the last
			// fragment.
			if (!fragments.get(index).naturalLineBreakAfter && index < size - 1) {
				continue;
			}
			MarkdownTextFragment item = null;
			boolean blank = true;
			// The item is the first list fragment of the line, replaced by any later one that
			// starts an item; blank stays true only if every non-list fragment is blank.
			for (int i = lineStart; i <= index; i++) {
				MarkdownTextFragment fragment = fragments.get(i);
				if (fragment.bulletListLevel > 0) {
					if (item == null || fragment.bulletListItemStart) {
						item = fragment;
					}
				} else if (!isBlank(fragment)) {
					blank = false;
				}
			}
			if (item != null) {
				// A change of quote context ends the current list, even with no break between
				// them.
				if (listStart >= 0 && item.quoteContext != listQuote) {
					if (listHasPlusItems) {
						markItems(fragments, listStart, lineStart);
					}
					listStart = -1;
				}
				if (listStart < 0) {
					listStart = lineStart;
					listHasPlusItems = false;
					listQuote = item.quoteContext;
				}
				if (item.listItemMarker == MarkdownTextFragment.ListItemMarker.PLUS) {
					listHasPlusItems = true;
				}
			} else if (listStart >= 0 && !blank) {
				if (listHasPlusItems) {
					markItems(fragments, listStart, lineStart);
				}
				listStart = -1;
			}
			// Because markItems ranges end at lineStart, the line that closes a list is never
			// flagged.
			lineStart = index + 1;
		}
		// Flushes a list that runs to the end of the fragments.
		if (listStart >= 0 && listHasPlusItems) {
			markItems(fragments, listStart, size);
		}
	}

	// Blank means whitespace-only text that carries no image, separator, callout, headline, table
	// or code block.
	private static boolean isBlank(@NotNull MarkdownTextFragment fragment) {
		return fragment.text.isBlank() && fragment.imageSupplier == null
				&& !fragment.separationLine && !fragment.calloutMarker
				&& fragment.headlineType == MarkdownTextFragment.HeadlineType.NONE
				&& fragment.tableContext == null && fragment.codeBlockContext == null;
	}

	private static void markItems(@NotNull List<MarkdownTextFragment> fragments, int start, int end) {
		for (int i = start; i < end; i++) {
			MarkdownTextFragment fragment = fragments.get(i);
			if (fragment.bulletListLevel > 0) {
				fragment.listHasPlusItems = true;
			}
		}
	}

	// Only level-1 dash items qualify: ALWAYS always does, AUTOMATIC only in lists with plus
	// items, and other modes never.
	static boolean isRemovedItem(@NotNull MarkdownTextFragment fragment) {
		if (fragment.listItemMarker != MarkdownTextFragment.ListItemMarker.DASH
				|| fragment.bulletListLevel != 1) {
			return false;
		}
		switch (fragment.parent.style.listMinusMarkerMode.get()) {
			case ALWAYS:
				return true;
			case AUTOMATIC:
				return fragment.listHasPlusItems;
			default:
				return false;
		}
	}

	@NotNull
	static MarkdownMarkerShape getMarkerShape(@NotNull MarkdownTextFragment fragment) {
		MarkdownStyle style = fragment.parent.style;
		switch (fragment.listItemMarker) {
			case PLUS:
				return style.listPlusMarkerShape.get();
			case TILDE:
				return style.listTildeMarkerShape.get();
			case ASTERISK:
				return style.listAsteriskMarkerShape.get();
			// Markers other than plus, tilde and asterisk use the minus shape for removed items
			// and otherwise the per-level shape.
			default:
				return isRemovedItem(fragment) ? style.listMinusMarkerShape.get()
						: style.listLevel(fragment.bulletListLevel).markerShape.get();
		}
	}

	@NotNull
	static MarkdownStyleOption.ColorOption getMarkerColor(@NotNull MarkdownTextFragment fragment) {
		MarkdownStyle style = fragment.parent.style;
		switch (fragment.listItemMarker) {
			case PLUS:
				return style.listPlusMarkerColor;
			case TILDE:
				return style.listTildeMarkerColor;
			case ASTERISK:
				return style.listAsteriskMarkerColor;
			default:
				return isRemovedItem(fragment) ? style.listMinusMarkerColor
						: style.listLevel(fragment.bulletListLevel).markerColor;
		}
	}

	// The line needs at least one fragment, and a prepared number is drawn in place of the marker.
	static void render(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownTextLine line) {
		MarkdownRenderer renderer = line.parent;
		MarkdownTextFragment first = line.fragments.get(0);
		float scale = first.getScale();
		if (line.listNumber != null) {
			graphics.pose().pushMatrix();
			try {
				graphics.pose().translate(getNumberX(line), first.getTextY());
				graphics.pose().scale(scale, scale);
				renderer.textFont.draw(graphics, line.listNumber, 0.0F, 0.0F,
						renderer.getRenderColor(renderer.style.listNumberColor),
						renderer.textFont.hasShadow());
			} finally {
				graphics.pose().popMatrix();
			}
			return;
		}
		MarkdownPaint.marker(graphics, renderer, getMarkerShape(first), getMarkerX(first),
				getMarkerY(first), renderer.style.listMarkerSize.get() * scale, scale,
				renderer.textFont.metrics().baseline * scale,
				renderer.getRenderColor(getMarkerColor(first)));
	}

	static void prepareNumber(@NotNull MarkdownTextLine line) {
		// Only the first line of a numbered item with number text gets a number; other lines clear
		// listNumber but keep their old listNumberWidth.
		MarkdownTextFragment first = line.fragments.isEmpty() ? null : line.fragments.get(0);
		if (first != null && first.bulletListItemStart
				&& first.listItemMarker == MarkdownTextFragment.ListItemMarker.NUMBER
				&& first.listItemNumber != null) {
			line.listNumber = Component.literal(first.listItemNumber);
			line.listNumberWidth = line.parent.textFont.width(first.listItemNumber);
		} else {
			line.listNumber = null;
		}
	}

	static float getNumberX(@NotNull MarkdownTextLine line) {
		MarkdownStyle style = line.parent.style;
		MarkdownTextFragment first = line.fragments.get(0);
		float scale = first.getScale();
		// RIGHT puts the number's right edge listNumberGap before the text; otherwise the number
		// starts at a fixed distance left of the text, whatever its width.
		if (style.listNumberAlignment.get() == MarkdownNumberAlignment.RIGHT) {
			return first.getTextX() - (style.listNumberGap.get() + line.listNumberWidth) * scale;
		}
		return first.getTextX() - (style.listNumberIndent.get() + style.listMarkerGap.get()
				+ style.listMarkerSize.get()) * scale;
	}

	static float getMarkerX(@NotNull MarkdownTextFragment fragment) {
		MarkdownStyle style = fragment.parent.style;
		// The marker's left edge sits the gap plus the marker size before the text.
		return fragment.getTextX() - (style.listMarkerGap.get() + style.listMarkerSize.get())
				* fragment.getScale();
	}

	static float getMarkerY(@NotNull MarkdownTextFragment fragment) {
		MarkdownRenderer renderer = fragment.parent;
		float scale = fragment.getScale();
		float size = renderer.style.listMarkerSize.get() * scale;
		// LINE_CENTER centers the marker on the fragment's render height; otherwise it is centered
		// half an x-height above the baseline.
		if (renderer.style.listMarkerAlignment.get() == MarkdownMarkerAlignment.LINE_CENTER) {
			return fragment.getTextY() + fragment.getTextRenderHeight() * 0.5F - size * 0.5F;
		}
		MarkdownFontMetrics metrics = renderer.textFont.metrics();
		return fragment.getTextY() + (metrics.baseline - metrics.xHeight * 0.5F) * scale - size * 0.5F;
	}

}
