/*
 * Static helpers for the mod's own UI: looking up the theme, measuring, drawing and wrapping text
 * with the smooth UI font at three fixed sizes, skinning widgets from the active theme, and
 * drawing rounded shapes out of axis-aligned fills. All text helpers go through
 * SmoothFontManager's UI font and SmoothTextRenderer, and the normal size is the default. Rounded
 * rectangles and borders are drawn as strips one unit tall along each corner's quarter circle,
 * with getCornerInset giving where the curve lies on each strip.
 */
package de.ixlevia.fancymenu.util.rendering.ui;

import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.text.smooth.SmoothFont;
import de.ixlevia.fancymenu.util.rendering.text.smooth.SmoothFontManager;
import de.ixlevia.fancymenu.util.rendering.text.smooth.SmoothTextRenderer;
import de.ixlevia.fancymenu.util.rendering.ui.theme.UITheme;
import de.ixlevia.fancymenu.util.rendering.ui.theme.themes.UIThemes;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;
import de.ixlevia.fancymenu.util.rendering.ui.widget.editbox.ExtendedEditBox;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.jetbrains.annotations.NotNull;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of the mod's UI look: the theme, text measured and drawn at UI text sizes, rounded
 * rectangles and borders.
 */
public class UIBase {

    /**
     * Text sizes, passed straight to SmoothFont and SmoothTextRenderer as the size that the font's
     * em metrics are scaled by.
     */
    private static final float TEXT_SIZE_NORMAL = 9.0F;
    private static final float TEXT_SIZE_SMALL = 7.0F;
    private static final float TEXT_SIZE_LARGE = 12.0F;
    /**
     * The default corner radius; the rounded shapes clamp any radius to half of the shorter side.
     */
    private static final float CORNER_ROUNDING_RADIUS = 6.0F;
    private static final float AREA_LABEL_VERTICAL_PADDING = 2.0F;

    @NotNull
    public static UITheme getUITheme() {
        return UIThemes.getActiveTheme();
    }

    /**
     * If the UI is drawn over a blurred background. The mod has no blur pass, so the UI always
     * uses its solid look.
     */
    public static boolean shouldBlur() {
        return false;
    }

    public static boolean shouldPlayAnimations() {
        return true;
    }

    /** The UI text is drawn with the smooth UI font, not the game font. */
    public static boolean shouldUseMinecraftFontForUIRendering() {
        return false;
    }

    @NotNull
    public static SmoothFont getUIFont() {
        return SmoothFontManager.getUIFont();
    }

    public static float getInterfaceCornerRoundingRadius() {
        return CORNER_ROUNDING_RADIUS;
    }

    /** The space between an area and the label above it. */
    public static float getAreaLabelVerticalPadding() {
        return AREA_LABEL_VERTICAL_PADDING;
    }

    public static float getUITextSizeNormal() {
        return TEXT_SIZE_NORMAL;
    }

    public static float getUITextSizeSmall() {
        return TEXT_SIZE_SMALL;
    }

    public static float getUITextSizeLarge() {
        return TEXT_SIZE_LARGE;
    }

    /** The height of a text line of the given size. */
    public static float getUITextHeight(float textSize) {
        return getUIFont().getLineHeight(textSize);
    }

    public static float getUITextHeightNormal() {
        return getUITextHeight(TEXT_SIZE_NORMAL);
    }

    public static float getUITextWidth(@NotNull String text, float textSize) {
        return SmoothTextRenderer.getTextWidth(getUIFont(), text, textSize);
    }

    public static float getUITextWidth(@NotNull Component text, float textSize) {
        return SmoothTextRenderer.getTextWidth(getUIFont(), text, textSize);
    }

    public static float getUITextWidth(@NotNull String text) {
        return getUITextWidth(text, TEXT_SIZE_NORMAL);
    }

    public static float getUITextWidthNormal(@NotNull Component text) {
        return getUITextWidth(text, TEXT_SIZE_NORMAL);
    }

    /** Draws a text line of the given size at (x, y). */
    public static void renderText(@NotNull GuiGraphicsExtractor graphics, @NotNull Component text, float x, float y, int color, float textSize) {
        SmoothTextRenderer.renderText(graphics, getUIFont(), text, x, y, color, textSize, false);
    }

    public static void renderText(@NotNull GuiGraphicsExtractor graphics, @NotNull Component text, float x, float y, int color) {
        renderText(graphics, text, x, y, color, TEXT_SIZE_NORMAL);
    }

    public static void renderText(@NotNull GuiGraphicsExtractor graphics, @NotNull String text, float x, float y, int color) {
        // Plain strings are wrapped as literal components and drawn at the normal size.
        renderText(graphics, Component.literal(text), x, y, color, TEXT_SIZE_NORMAL);
    }

    /** Wraps the text into lines no wider than the width at the normal text size. */
    @NotNull
    public static List<MutableComponent> lineWrapUIComponentsNormal(@NotNull Component text, float maxWidth) {
        return lineWrapUIComponentsNormal(List.of(text), maxWidth);
    }

    @NotNull
    public static List<MutableComponent> lineWrapUIComponentsNormal(@NotNull List<? extends Component> lines, float maxWidth) {
        return lineWrap(lines, maxWidth, TEXT_SIZE_NORMAL);
    }

    @NotNull
    public static List<MutableComponent> lineWrapUIComponentsSmall(@NotNull Component text, float maxWidth) {
        return lineWrap(List.of(text), maxWidth, TEXT_SIZE_SMALL);
    }

    /**
     * Breaks each text at its line breaks and then between words (a word longer than the width
     * is broken between characters). The lines keep the style of their text.
     */
    @NotNull
    private static List<MutableComponent> lineWrap(@NotNull List<? extends Component> texts, float maxWidth, float textSize) {
        List<MutableComponent> lines = new ArrayList<>();
        for (Component text : texts) {
            // Only the flattened string of the text is wrapped, and every line gets the text's
            // top-level style. The limit -1 keeps trailing empty parts, so a text ending in a
            // newline yields an empty last line.
            for (String paragraph : text.getString().split("\n", -1)) {
                StringBuilder line = new StringBuilder();
                // Splits after each space and keeps the space on the word before it: "ab cd" gives
                // "ab " and "cd".
                for (String word : paragraph.split("(?<= )")) {
                    // Trailing spaces are left out of the measurement, so a line may end in spaces
                    // that reach past the width. Example: if "aa bb" is too wide but "aa" fits,
                    // "aa " is emitted as "aa" and "bb" starts the next line.
                    if ((line.length() > 0) && (getUITextWidth(line + word.stripTrailing(), textSize) > maxWidth)) {
                        lines.add(Component.literal(line.toString().stripTrailing()).setStyle(text.getStyle()));
                        line.setLength(0);
                    }
                    // Runs only on an empty line, so a too-long word gets lines of its own. A
                    // single character wider than the width is kept as it is, because the loop
                    // needs more than one character.
                    while ((line.length() == 0) && (word.length() > 1) && (getUITextWidth(word.stripTrailing(), textSize) > maxWidth)) {
                        int end = 1;
                        while ((end < word.length() - 1) && (getUITextWidth(word.substring(0, end + 1), textSize) <= maxWidth)) end++;
                        lines.add(Component.literal(word.substring(0, end)).setStyle(text.getStyle()));
                        word = word.substring(end);
                    }
                    line.append(word);
                }
                // Whatever is left of the paragraph, even if it is empty, always becomes a line.
                lines.add(Component.literal(line.toString().stripTrailing()).setStyle(text.getStyle()));
            }
        }
        return lines;
    }

    /** Gives the button the theme's widget colours (those for a blurred background, if blur). */
    public static void applyDefaultWidgetSkinTo(@NotNull ExtendedButton button, boolean blur) {
        UITheme theme = getUITheme();
        // The arguments are the normal colour, the hover colour, the normal colour again and the
        // area border colour; blur only swaps each one for its blurred-theme twin.
        button.setBackgroundColor(blur ? theme.ui_blur_interface_widget_background_color_normal : theme.ui_interface_widget_background_color_normal,
                blur ? theme.ui_blur_interface_widget_background_color_hover : theme.ui_interface_widget_background_color_hover,
                blur ? theme.ui_blur_interface_widget_background_color_normal : theme.ui_interface_widget_background_color_normal,
                blur ? theme.ui_blur_interface_area_border_color : theme.ui_interface_area_border_color);
        button.setLabelColor(blur ? theme.ui_blur_interface_widget_label_color_normal : theme.ui_interface_widget_label_color_normal,
                blur ? theme.ui_blur_interface_widget_label_color_inactive : theme.ui_interface_widget_label_color_inactive);
    }

    /** Gives a button or text box its skin; other widgets keep their look. */
    public static void applyDefaultWidgetSkinTo(@NotNull AbstractWidget widget, boolean blur) {
        // Widgets of neither type are left untouched.
        if (widget instanceof ExtendedButton button) applyDefaultWidgetSkinTo(button, blur);
        if (widget instanceof ExtendedEditBox editBox) applyDefaultWidgetSkinTo(editBox, blur);
    }

    /** Gives the text box the theme's input colours (those for a blurred background, if blur). */
    public static void applyDefaultWidgetSkinTo(@NotNull ExtendedEditBox editBox, boolean blur) {
        UITheme theme = getUITheme();
        // The third colour is the theme's info colour in both looks; all the others switch with
        // blur.
        editBox.setColors(blur ? theme.ui_blur_interface_area_background_color_type_1 : theme.ui_interface_area_background_color_type_1,
                blur ? theme.ui_blur_interface_area_border_color : theme.ui_interface_area_border_color,
                theme.info_color,
                blur ? theme.ui_blur_interface_generic_text_color : theme.ui_interface_generic_text_color,
                blur ? theme.ui_blur_interface_widget_label_color_inactive : theme.ui_interface_widget_label_color_inactive);
    }

    public static boolean isXYInArea(double targetX, double targetY, double x, double y, double width, double height) {
        // Half-open: the left and top edges are inside, the right and bottom edges are not. With x
        // = 0 and width 10, 9.99 is inside and 10 is outside. An area with zero or negative size
        // contains nothing.
        return (targetX >= x) && (targetX < x + width) && (targetY >= y) && (targetY < y + height);
    }

    public static void fillF(@NotNull GuiGraphicsExtractor graphics, float minX, float minY, float maxX, float maxY, int color) {
        RenderingUtils.fillF(graphics, minX, minY, maxX, maxY, color);
    }

    /**
     * A rectangle of the given size with rounded corners (radii from the top left, clockwise). A
     * corner is filled row by row along its quarter circle.
     */
    public static void renderRoundedRect(@NotNull GuiGraphicsExtractor graphics, float x, float y, float width, float height, float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius, int color) {
        if ((width <= 0) || (height <= 0)) return;
        // Radii are clamped to the range from 0 to half of the shorter side, so two corners on the
        // same side never overlap. A 20×10 rectangle limits every radius to 5.
        float maxRadius = Math.min(width, height) / 2.0F;
        float tl = Math.min(Math.max(0, topLeftRadius), maxRadius);
        float tr = Math.min(Math.max(0, topRightRadius), maxRadius);
        float br = Math.min(Math.max(0, bottomRightRadius), maxRadius);
        float bl = Math.min(Math.max(0, bottomLeftRadius), maxRadius);
        // Each band is as tall as the larger radius on its side. A row may therefore curve at one
        // end and run straight at the other, where getCornerInset returns 0 past the smaller
        // radius.
        float top = Math.max(tl, tr);
        float bottom = Math.max(bl, br);
        // The middle band, full width.
        RenderingUtils.fillF(graphics, x, y + top, x + width, y + height - bottom, color);
        // The top and bottom bands, row by row, inset where a corner curves.
        for (float row = 0; row < top; row++) {
            // Rows are one unit tall except the last, which takes whatever fraction is left. With
            // top = 6.5 there are rows 0 to 6, and the last one is half a unit tall.
            float rowHeight = Math.min(1.0F, top - row);
            // The inset is sampled at the middle of the row: for radius 6, row 0 is sampled at 0.5
            // and inset by 6 − √(36 − 5.5²) ≈ 3.6.
            float rowCenter = row + rowHeight / 2.0F;
            RenderingUtils.fillF(graphics, x + getCornerInset(tl, rowCenter), y + row, x + width - getCornerInset(tr, rowCenter), y + row + rowHeight, color);
        }
        for (float row = 0; row < bottom; row++) {
            float rowHeight = Math.min(1.0F, bottom - row);
            float rowCenter = row + rowHeight / 2.0F;
            // Bottom rows are counted up from the bottom edge, so row 0 is the lowest strip.
            RenderingUtils.fillF(graphics, x + getCornerInset(bl, rowCenter), y + height - row - rowHeight, x + width - getCornerInset(br, rowCenter), y + height - row, color);
        }
    }

    /** How far a corner of the radius is inset at the given distance from the edge. */
    private static float getCornerInset(float radius, float distanceFromEdge) {
        // At or past the radius, the row lies on the straight part of the side.
        if (distanceFromEdge >= radius) return 0.0F;
        float dy = radius - distanceFromEdge;
        // The corner's circle is centred radius units in from both edges, and the inset is how far
        // its edge lies from the side at height dy from that centre. max(0, …) keeps the argument
        // of the root from going below zero.
        return radius - (float) Math.sqrt(Math.max(0.0F, radius * radius - dy * dy));
    }

    /**
     * A border of the given thickness around the area from (minX, minY) to (maxX, maxY), with
     * rounded corners (radii from the top left, clockwise).
     */
    public static void renderRoundedBorder(@NotNull GuiGraphicsExtractor graphics, float minX, float minY, float maxX, float maxY, float borderThickness, float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius, int color) {
        float width = maxX - minX;
        float height = maxY - minY;
        if ((width <= 0) || (height <= 0) || (borderThickness <= 0)) return;
        float maxRadius = Math.min(width, height) / 2.0F;
        float tl = Math.min(Math.max(0, topLeftRadius), maxRadius);
        float tr = Math.min(Math.max(0, topRightRadius), maxRadius);
        float br = Math.min(Math.max(0, bottomRightRadius), maxRadius);
        float bl = Math.min(Math.max(0, bottomLeftRadius), maxRadius);
        // The straight parts of the four sides.
        RenderingUtils.fillF(graphics, minX + tl, minY, maxX - tr, minY + borderThickness, color);
        RenderingUtils.fillF(graphics, minX + bl, maxY - borderThickness, maxX - br, maxY, color);
        RenderingUtils.fillF(graphics, minX, minY + tl, minX + borderThickness, maxY - bl, color);
        RenderingUtils.fillF(graphics, maxX - borderThickness, minY + tr, maxX, maxY - br, color);
        // The corners, row by row between the outer and the inner curve.
        renderCornerBorder(graphics, minX, minY, tl, borderThickness, false, false, color);
        renderCornerBorder(graphics, maxX, minY, tr, borderThickness, true, false, color);
        renderCornerBorder(graphics, maxX, maxY, br, borderThickness, true, true, color);
        renderCornerBorder(graphics, minX, maxY, bl, borderThickness, false, true, color);
    }

    private static void renderCornerBorder(@NotNull GuiGraphicsExtractor graphics, float cornerX, float cornerY, float radius, float thickness, boolean right, boolean bottom, int color) {
        // Walks one-unit rows of the corner's square, starting from the corner's horizontal edge.
        // The right and bottom flags mirror each row across the corner point, so one routine
        // serves all four corners.
        for (float row = 0; row < radius; row++) {
            float rowHeight = Math.min(1.0F, radius - row);
            float rowCenter = row + rowHeight / 2.0F;
            float outer = getCornerInset(radius, rowCenter);
            float innerRadius = Math.max(0.0F, radius - thickness);
            // Rows within the thickness of the edge fill out to the full radius and join the
            // straight top or bottom side. Lower rows stop at the inner curve, a circle of radius
            // − thickness offset by the thickness. Example with radius 6 and thickness 1: row 0
            // fills from 3.6 to 6, and row 1 fills from about 2.03 to 3.82.
            float inner = (rowCenter < thickness) ? radius : (thickness + getCornerInset(innerRadius, rowCenter - thickness));
            float from = right ? cornerX - inner : cornerX + outer;
            float to = right ? cornerX - outer : cornerX + inner;
            float rowY = bottom ? cornerY - row - rowHeight : cornerY + row;
            RenderingUtils.fillF(graphics, from, rowY, to, rowY + rowHeight, color);
        }
    }

    /** A border of the given thickness around the area from (minX, minY) to (maxX, maxY), only on the given sides. */
    public static void renderBorder(@NotNull GuiGraphicsExtractor graphics, float minX, float minY, float maxX, float maxY, float borderThickness, @NotNull Color color, boolean renderTop, boolean renderLeft, boolean renderRight, boolean renderBottom) {
        int argb = color.getRGB();
        if (renderTop) RenderingUtils.fillF(graphics, minX, minY, maxX, minY + borderThickness, argb);
        // The sides run between the top and bottom strips, so each corner square is filled only
        // once.
        if (renderLeft) RenderingUtils.fillF(graphics, minX, minY + borderThickness, minX + borderThickness, maxY - borderThickness, argb);
        if (renderRight) RenderingUtils.fillF(graphics, maxX - borderThickness, minY + borderThickness, maxX, maxY - borderThickness, argb);
        if (renderBottom) RenderingUtils.fillF(graphics, minX, maxY - borderThickness, maxX, maxY, argb);
    }

}
