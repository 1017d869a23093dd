/*
 * Draws the non-text parts of rendered markdown as axis-aligned fills through
 * RenderingUtils.fillF. Rounded boxes and two-colored frames are built row by row from
 * MarkdownPixelArt corner insets, and small marker shapes are composed from fills, boxes, frames
 * and pixel-art triangles and diamonds. Every length goes through the renderer's scaling, and
 * style colors go through renderer.getRenderColor. The block methods (quote, callout, headline,
 * separator, callout icon) reuse box, frame and marker, and marker calls itself for composite
 * shapes. renderBlock chooses a decoration from the line's block type.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownCalloutIcons;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownHeadlineDecoration;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownMarkerShape;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownQuoteBarPosition;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownSeparatorStyle;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Boxes, frames and markers, and the decorations of quotes, callouts, headlines and separators.
 */
final class MarkdownPaint {

    /**
     * calloutIcon indexes this array by the callout type's ordinal, so its order must match the
     * ordinals; a type with ordinal 5 or more would index past its end.
     */
    private static final MarkdownMarkerShape[] CALLOUT_ICONS = {
            MarkdownMarkerShape.DISC, MarkdownMarkerShape.STAR, MarkdownMarkerShape.DIAMOND, MarkdownMarkerShape.CURSOR, MarkdownMarkerShape.SQUARE
    };

    private MarkdownPaint() {
    }

    static float cornerRadius(@NotNull MarkdownRenderer renderer, float radius) {
        // A negative scaled radius is clamped to zero, which gives square corners.
        return Math.max(0.0F, renderer.scaling.sized(radius));
    }

    static void box(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownRenderer renderer, float x1, float y1, float x2, float y2, float radius, int color) {
        box(graphics, renderer, x1, y1, x2, y2, radius, radius, color);
    }

    /**
     * A filled box whose top and bottom corners are rounded by their own radius.
     */
    static void box(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownRenderer renderer, float x1, float y1, float x2, float y2, float topRadius, float bottomRadius, int color) {
        // Nothing is drawn for a color whose alpha byte is zero or for an empty or inverted
        // rectangle. Both radii are capped at half the shorter side, so the rounded bands stay
        // inside the box. Example: a 10 by 6 box with radius 5 gets radius 3.
        if (((color >>> 24) == 0) || (x2 <= x1) || (y2 <= y1)) return;
        float maxRadius = Math.min(x2 - x1, y2 - y1) / 2.0F;
        float top = Math.min(topRadius, maxRadius);
        float bottom = Math.min(bottomRadius, maxRadius);
        boolean smooth = renderer.style.smoothCorners.get();
        // Each corner row is one unit tall and narrowed by that row's inset. The last row is cut
        // at y1 + top, so a radius of 2.5 gives rows of height 1, 1 and 0.5.
        for (float row = 0.0F; row < top; row++) {
            float inset = MarkdownPixelArt.cornerInset(top, row, smooth);
            RenderingUtils.fillF(graphics, x1 + inset, y1 + row, x2 - inset, Math.min(y1 + row + 1.0F, y1 + top), color);
        }
        // This is the full-width middle band between the two rounded bands. It is empty when the
        // two radii together take up the whole height.
        RenderingUtils.fillF(graphics, x1, y1 + top, x2, y2 - bottom, color);
        // This mirrors the top rows, counting upward from y2 so that row 0 is the bottom edge.
        for (float row = 0.0F; row < bottom; row++) {
            float inset = MarkdownPixelArt.cornerInset(bottom, row, smooth);
            RenderingUtils.fillF(graphics, x1 + inset, Math.max(y2 - row - 1.0F, y2 - bottom), x2 - inset, y2 - row, color);
        }
    }

    /**
     * A border of the given thickness; top and left take the first color, bottom and right the
     * second. Rounded corners follow the outer radius.
     */
    static void frame(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownRenderer renderer, float x1, float y1, float x2, float y2, float thickness, float radius, int topLeftColor, int bottomRightColor) {
        // Only the thickness and the size are checked here. The colors are drawn as given, even
        // when fully transparent.
        if ((thickness <= 0.0F) || (x2 <= x1) || (y2 <= y1)) return;
        float r = Math.min(radius, Math.min(x2 - x1, y2 - y1) / 2.0F);
        boolean smooth = renderer.style.smoothCorners.get();
        // This is the radius of the inner curve. Once the thickness reaches the outer radius it is
        // zero, and the inside of the corner becomes square.
        float inner = Math.max(0.0F, r - thickness);
        for (float row = 0.0F; row < r; row++) {
            float outer = MarkdownPixelArt.cornerInset(r, row, smooth);
            // Rows within the thickness belong to the top and bottom edges and run to the straight
            // part; lower rows only cover the ring between the outer and the inner curve.
            boolean edgeRow = row < thickness;
            // A row below the thickness runs from the outer curve's inset to the thickness plus
            // the inner curve's inset. The inner curve is sampled at the row shifted up by the
            // thickness, and the result is capped at r.
            float innerEnd = edgeRow ? r : Math.min(r, thickness + MarkdownPixelArt.cornerInset(inner, row - thickness, smooth));
            // Skips rows where the ring would have no width, for example where the inner curve
            // still reaches past the outer one.
            if (innerEnd <= outer) continue;
            float topRowEnd = Math.min(y1 + row + 1.0F, y1 + r);
            float bottomRowStart = Math.max(y2 - row - 1.0F, y2 - r);
            RenderingUtils.fillF(graphics, x1 + outer, y1 + row, x1 + innerEnd, topRowEnd, topLeftColor);
            // In the top-right and bottom-left corners, edge rows take the color of their
            // horizontal edge and the rows below take the color of the vertical side. The color
            // changes where the thickness ends, matching the straight edges.
            RenderingUtils.fillF(graphics, x2 - innerEnd, y1 + row, x2 - outer, topRowEnd, edgeRow ? topLeftColor : bottomRightColor);
            RenderingUtils.fillF(graphics, x1 + outer, bottomRowStart, x1 + innerEnd, y2 - row, edgeRow ? bottomRightColor : topLeftColor);
            RenderingUtils.fillF(graphics, x2 - innerEnd, bottomRowStart, x2 - outer, y2 - row, bottomRightColor);
        }
        // The straight edges run between the corners, r in from each end. The corner pieces
        // therefore never overlap them, except when r is below the thickness.
        RenderingUtils.fillF(graphics, x1 + r, y1, x2 - r, y1 + thickness, topLeftColor);
        RenderingUtils.fillF(graphics, x1 + r, y2 - thickness, x2 - r, y2, bottomRightColor);
        RenderingUtils.fillF(graphics, x1, y1 + r, x1 + thickness, y2 - r, topLeftColor);
        RenderingUtils.fillF(graphics, x2 - thickness, y1 + r, x2, y2 - r, bottomRightColor);
    }

    /**
     * Draws a marker shape into the square at x, y. One pixel unit is scale wide.
     */
    static void marker(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownRenderer renderer, @NotNull MarkdownMarkerShape shape, float x, float y, float size, float scale, float baseline, int color) {
        // The unit is at least 0.5, so a tiny scale still gives visible steps. bar is the stroke
        // width of PLUS, MINUS, WAVE and RING: about a third of the size, rounded to whole units
        // and at least one unit. Example: size 9 and scale 1 give 3; size 8 and scale 2 give
        // round(1.33) * 2 = 2.
        float unit = Math.max(0.5F, scale);
        float bar = Math.max(unit, Math.round(size / 3.0F / unit) * unit);
        // The top edge of a bar centered vertically in the square.
        float middle = y + ((size - bar) / 2.0F);
        // The darker detail color is used only for the inner shape of the ICON_ shapes.
        int detail = MarkdownPixelArt.shadowColor(color);
        switch (shape) {
            case NONE -> {
            }
            case SQUARE -> RenderingUtils.fillF(graphics, x, y, x + size, y + size, color);
            case DOT -> RenderingUtils.fillF(graphics, x + (size / 4.0F), y + (size / 4.0F), x + (size * 0.75F), y + (size * 0.75F), color);
            case CURSOR -> MarkdownPixelArt.triangle(graphics, x, y, size, size, unit, color);
            case CURSOR_SMALL -> MarkdownPixelArt.triangle(graphics, x + (size * 0.2F), y + (size * 0.2F), size * 0.6F, size * 0.6F, unit, color);
            case PLUS -> {
                RenderingUtils.fillF(graphics, x, middle, x + size, middle + bar, color);
                RenderingUtils.fillF(graphics, x + ((size - bar) / 2.0F), y, x + ((size + bar) / 2.0F), y + size, color);
            }
            case MINUS -> RenderingUtils.fillF(graphics, x, middle, x + size, middle + bar, color);
            case WAVE -> {
                // The wave is three segments, each a third of the size wide. The middle one is
                // raised by one unit and the outer ones lowered by one unit.
                float third = size / 3.0F;
                RenderingUtils.fillF(graphics, x, middle + unit, x + third, middle + unit + bar, color);
                RenderingUtils.fillF(graphics, x + third, middle - unit, x + (2.0F * third), middle - unit + bar, color);
                RenderingUtils.fillF(graphics, x + (2.0F * third), middle + unit, x + size, middle + unit + bar, color);
            }
            case STAR -> {
                // STAR draws PLUS with the same arguments, then overlays a diamond 70% of the
                // size, centered by a 15% inset on each side.
                marker(graphics, renderer, MarkdownMarkerShape.PLUS, x, y, size, scale, baseline, color);
                MarkdownPixelArt.diamond(graphics, x + (size * 0.15F), y + (size * 0.15F), size * 0.7F, unit, color);
            }
            case DIAMOND -> MarkdownPixelArt.diamond(graphics, x, y, size, unit, color);
            case DISC -> box(graphics, renderer, x, y, x + size, y + size, size / 2.0F, color);
            // RING is a frame with half the size as radius, so it is as round as DISC. Its stroke
            // is bar wide and both of its sides use the one color.
            case RING -> frame(graphics, renderer, x, y, x + size, y + size, bar, size / 2.0F, color, color);
            case ICON_ADD, ICON_REMOVE, ICON_EDIT, ICON_STAR -> {
                // The ICON shapes draw a filled disc, then an inner shape in the detail color
                // inside the square inset by a quarter of the size on each side. The inner shape
                // is never an ICON shape, so the recursion is one level deep.
                box(graphics, renderer, x, y, x + size, y + size, size / 2.0F, color);
                float inset = size * 0.25F;
                MarkdownMarkerShape inner = switch (shape) {
                    case ICON_ADD -> MarkdownMarkerShape.PLUS;
                    case ICON_REMOVE -> MarkdownMarkerShape.MINUS;
                    case ICON_EDIT -> MarkdownMarkerShape.CURSOR_SMALL;
                    default -> MarkdownMarkerShape.DIAMOND;
                };
                marker(graphics, renderer, inner, x + inset, y + inset, size - (2.0F * inset), scale, baseline, detail);
            }
        }
    }

    /**
     * Draws the decorations of the line's block: quote and callout backgrounds and bars, and
     * headline decorations.
     */
    static void renderBlock(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownTextLine line) {
        // Block types other than quotes, callouts and headlines get no decoration here.
        if ((line.blockType == MarkdownBlockType.QUOTE) || (line.blockType == MarkdownBlockType.CALLOUT)) {
            renderQuote(graphics, line);
        } else if (line.blockType == MarkdownBlockType.HEADLINE) {
            renderHeadlineDecoration(graphics, line);
        }
    }

    private static void renderQuote(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownTextLine line) {
        MarkdownRenderer renderer = line.parent;
        MarkdownStyle style = renderer.style;
        MarkdownScaling scaling = renderer.scaling;
        // The quote context comes from the line's first fragment, so the line must have at least
        // one fragment.
        MarkdownTextFragment first = line.fragments.get(0);
        MarkdownTextFragment.CalloutType callout = first.quoteContext.calloutType;
        // A neighbour continues the block only when its first fragment holds the same QuoteContext
        // instance (compared by reference) and it is not collapsed. blockStart and blockEnd then
        // choose padding, rounding and bar overhang.
        boolean blockStart = !isSameQuote(line.getNeighbour(-1), first);
        boolean blockEnd = !isSameQuote(line.getNeighbour(1), first);
        float left = blockLeft(renderer);
        float right = blockRight(renderer);
        // A continuation line's background starts at the previous line's bottom, so consecutive
        // slices join without gaps. That neighbour is never null here, because isSameQuote held
        // for it.
        float top = blockStart ? (renderer.y + line.offsetY - MarkdownBlockSpacing.paddingAbove(renderer, line)) : lineBottom(line.getNeighbour(-1));
        float bottom = renderer.y + line.offsetY + line.lineHeight + (blockEnd ? MarkdownBlockSpacing.paddingBelow(renderer, line) : 0.0F);
        float radius = cornerRadius(renderer, style.quoteCornerRadius.get());
        // A callout takes its background and bar colors from the style entry at its type's
        // ordinal. A plain quote uses the quote colors.
        int background = renderer.getRenderColor((callout != null) ? style.callout(callout.ordinal()).backgroundColor : style.quoteBackgroundColor);
        // Each line draws its own slice of the block. Only the first slice rounds its top corners
        // and only the last rounds its bottom. Example: in a three-line quote, the middle slice is
        // square at both ends.
        box(graphics, renderer, left, top, right, bottom, blockStart ? radius : 0.0F, blockEnd ? radius : 0.0F, background);
        float barWidth = scaling.sized(style.quoteBarWidth.get());
        // With BORDER the bar sits at the background's left edge. Otherwise it is centered in the
        // scaled quote indent; for example, indent 10 and bar width 2 put it at left + 4, and a
        // bar wider than the indent is clamped to the left edge.
        float barX = (style.quoteBarPosition.get() == MarkdownQuoteBarPosition.BORDER) ? left : (left + Math.max(0.0F, (scaling.sized(style.quoteIndent.get()) - barWidth) / 2.0F));
        // The bar overhangs only at the start and end of a block, so it runs without a gap through
        // the middle slices.
        float barTop = top - (blockStart ? scaling.sized(style.quoteBarOverhangTop.get()) : 0.0F);
        float barBottom = bottom + (blockEnd ? scaling.sized(style.quoteBarOverhangBottom.get()) : 0.0F);
        int barColor = renderer.getRenderColor((callout != null) ? style.callout(callout.ordinal()).color : style.quoteBarColor);
        RenderingUtils.fillF(graphics, barX, barTop, barX + barWidth, barBottom, barColor);
    }

    private static boolean isSameQuote(@Nullable MarkdownTextLine line, @NotNull MarkdownTextFragment fragment) {
        return (line != null) && !line.fragments.isEmpty() && (line.fragments.get(0).quoteContext == fragment.quoteContext) && !line.collapsed;
    }

    /**
     * The left edge of block backgrounds: the text area's edge, inset by the block edge inset.
     */
    static float blockLeft(@NotNull MarkdownRenderer renderer) {
        return renderer.x + renderer.scaling.padding() + renderer.scaling.sized(renderer.style.blockEdgeInset.get());
    }

    static float blockRight(@NotNull MarkdownRenderer renderer) {
        // Mirrors blockLeft from the right end of the renderer's real width.
        return renderer.x + renderer.getRealWidth() - renderer.scaling.padding() - renderer.scaling.sized(renderer.style.blockEdgeInset.get());
    }

    static float lineBottom(@Nullable MarkdownTextLine line) {
        // Returns 0 for a null line instead of failing.
        return (line == null) ? 0.0F : (line.parent.y + line.offsetY + line.lineHeight);
    }

    private static void renderHeadlineDecoration(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownTextLine line) {
        MarkdownTextFragment last = line.fragments.get(line.fragments.size() - 1);
        // The decoration is drawn once per headline, on its last visual line. A line is skipped
        // unless its last fragment ends with a line break or it is the final line. The headline
        // must have at least one fragment.
        if (!last.naturalLineBreakAfter && (line.getNeighbour(1) != null)) return;
        MarkdownRenderer renderer = line.parent;
        MarkdownStyle style = renderer.style;
        MarkdownScaling scaling = renderer.scaling;
        MarkdownTextFragment first = line.fragments.get(0);
        MarkdownStyle.Headline headline = style.headline(first.headlineType.level);
        MarkdownHeadlineDecoration decoration = headline.decoration.get();
        if (decoration == MarkdownHeadlineDecoration.NONE) return;
        int color = renderer.getRenderColor(headline.decorationColor);
        float thickness = scaling.sized(headline.decorationThickness.get());
        float left = renderer.x + scaling.padding();
        float right = renderer.x + renderer.getRealWidth() - scaling.padding();
        float textEnd = last.x + last.getRenderWidth(true);
        // The decoration sits below the line's bottom by the scaled decoration offset, except
        // LEADER, which computes its own height.
        float y = renderer.y + line.offsetY + line.lineHeight + scaling.sized(headline.decorationOffset.get());
        float unit = scaling.sized(1.0F);
        switch (decoration) {
            // UNDERLINE spans the whole text area between the paddings, whatever the text length.
            case UNDERLINE -> RenderingUtils.fillF(graphics, left, y, right, y + thickness, color);
            case RULE -> {
                float fade = scaling.sized(style.headlineRuleFadeLength.get());
                // The RULE line starts one fade length before the text and ends one fade length
                // past its end, capped at the right padding edge. The one-unit shadow below it
                // starts at the text itself and is skipped when the shadow color is fully
                // transparent.
                float end = Math.min(right, textEnd + fade);
                int shadow = renderer.getRenderColor(style.headlineRuleShadowColor);
                if ((shadow >>> 24) != 0) RenderingUtils.fillF(graphics, first.x, y + thickness, end, y + thickness + unit, shadow);
                MarkdownPixelArt.fadedLine(graphics, first.x - fade, end, y, thickness, fade, unit, color);
            }
            case LEADER -> {
                MarkdownFontMetrics metrics = renderer.textFont.metrics();
                // LEADER centers on lowercase letters: the font's baseline minus half its
                // x-height, scaled by the fragment's scale and measured from the text top. The
                // line then runs from the leader gap after the text to the right edge.
                float middle = first.getTextY() + ((metrics.baseline - (metrics.xHeight / 2.0F)) * first.getScale());
                float start = textEnd + scaling.sized(style.headlineLeaderGap.get());
                RenderingUtils.fillF(graphics, start, middle, right, middle + thickness, color);
            }
            default -> {
            }
        }
    }

    /**
     * A separator across the text area, as a line or a line around an ornament.
     */
    static void separator(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownTextFragment fragment) {
        MarkdownRenderer renderer = fragment.parent;
        MarkdownStyle style = renderer.style;
        MarkdownScaling scaling = renderer.scaling;
        // The separator starts at the fragment's text x, so it keeps any indent the fragment has.
        float left = fragment.getTextX();
        float right = renderer.x + renderer.getRealWidth() - scaling.padding();
        float center = (left + right) / 2.0F;
        float reach = scaling.sized(style.separatorReach.get());
        // A positive reach limits the line to that distance on each side of the center; zero or
        // less keeps the full width. Example: an area from 10 to 210 with reach 50 becomes 60 to
        // 160.
        if (reach > 0.0F) {
            left = Math.max(left, center - reach);
            right = Math.min(right, center + reach);
        }
        float thickness = scaling.sized(style.separatorThickness.get());
        float middle = fragment.y + (fragment.getRenderHeight() / 2.0F);
        float fade = scaling.sized(style.separatorFadeLength.get());
        float unit = scaling.sized(1.0F);
        int color = renderer.getRenderColor(style.separatorColor);
        // In ORNAMENT style the marker is centered at the middle. The two faded lines end gap
        // before it and start gap after it, and the marker uses one scaled unit as its pixel size.
        if (style.separatorStyle.get() == MarkdownSeparatorStyle.ORNAMENT) {
            float size = scaling.sized(style.separatorOrnamentSize.get());
            float gap = scaling.sized(style.separatorOrnamentGap.get());
            marker(graphics, renderer, style.separatorOrnamentShape.get(), center - (size / 2.0F), middle - (size / 2.0F), size, unit, 0.0F, renderer.getRenderColor(style.separatorOrnamentColor));
            MarkdownPixelArt.fadedLine(graphics, left, center - (size / 2.0F) - gap, middle - (thickness / 2.0F), thickness, fade, unit, color);
            MarkdownPixelArt.fadedLine(graphics, center + (size / 2.0F) + gap, right, middle - (thickness / 2.0F), thickness, fade, unit, color);
        } else {
            MarkdownPixelArt.fadedLine(graphics, left, right, middle - (thickness / 2.0F), thickness, fade, unit, color);
        }
    }

    /**
     * The icon in front of a callout's label, in the callout's color with a detail mark.
     */
    static void calloutIcon(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownTextFragment fragment) {
        MarkdownRenderer renderer = fragment.parent;
        MarkdownStyle style = renderer.style;
        MarkdownCalloutIcons icons = style.calloutIcons.get();
        // Nothing is drawn when icons are turned off or when the fragment belongs to no callout.
        if ((icons == MarkdownCalloutIcons.NONE) || (fragment.quoteContext == null) || (fragment.quoteContext.calloutType == null)) return;
        int type = fragment.quoteContext.calloutType.ordinal();
        // The icon is a square as tall as the text, placed left of the text start by the icon gap.
        float size = fragment.getTextRenderHeight();
        float x = fragment.getTextX() - renderer.scaling.sized(style.calloutIconGap.get()) - size;
        float y = fragment.getTextY();
        // PIXEL icons step in whole units of at least 1 that grow with the fragment's scale. The
        // other mode uses half units for finer steps.
        float unit = (icons == MarkdownCalloutIcons.PIXEL) ? Math.max(1.0F, fragment.getScale()) : 0.5F;
        marker(graphics, renderer, CALLOUT_ICONS[type], x, y, size, unit, 0.0F, renderer.getRenderColor(style.callout(type).color));
        // A centered dot in the detail color is drawn over the icon: a fifth of the size, but at
        // least one unit. Example: size 9 with unit 1 gives a 1.8 square.
        float dot = Math.max(unit, size / 5.0F);
        RenderingUtils.fillF(graphics, x + ((size - dot) / 2.0F), y + ((size - dot) / 2.0F), x + ((size + dot) / 2.0F), y + ((size + dot) / 2.0F), renderer.getRenderColor(style.calloutIconDetailColor));
    }

}
