package de.ixlevia.fancymenu.customization.element.elements.scrollarea;

import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.TooltipHandler;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Guide-like hint drawn inside empty scroll areas.
 *
 * @implNote The wrapped text lines are cached and only rebuilt when the width, text size
 *           or language changes.
 */
public final class ScrollAreaEmptyGuide {

    private static final String LOCALIZATION_KEY_BASE = "fancymenu.elements.scroll_area.guide.";
    private static final int TIP_COUNT = 4;

    private static final int PADDING = 8;
    private static final int ICON_SIZE = 16;
    private static final int SECTION_GAP = 5;
    private static final int TIP_GAP = 2;
    // Extra space between text lines.
    private static final float LINE_SPACING = 2.0F;
    // Tip lines are indented past the bullet dot.
    private static final int BULLET_INDENT = 7;
    private static final float BULLET_SIZE = 2.0F;

    private static final int BACKDROP_COLOR = 0x8C000000;
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int TIP_COLOR = 0xFFD0D0D0;
    private static final int NOTE_COLOR = 0xFFA0A0A0;

    private final Component title = Component.translatable(LOCALIZATION_KEY_BASE + "title");
    private final Component[] tips = new Component[TIP_COUNT];
    private final Component note = Component.translatable(LOCALIZATION_KEY_BASE + "note");

    private final List<List<MutableComponent>> wrappedTips = new ArrayList<>();
    private final List<MutableComponent> wrappedNote = new ArrayList<>();
    /**
     * Built lazily and dropped whenever the lines are re-wrapped, so a language change also
     * rebuilds the tooltip.
     */
    private Component @Nullable [] tooltipLines;
    /**
     * A value of -1 marks "never wrapped". The null language probe alone already forces the first
     * call to wrap, since equals(null) is always false.
     */
    private float wrappedForWidth = -1F;
    private float wrappedForTextSize = -1F;
    @Nullable
    private String wrappedForLanguageProbe;

    public ScrollAreaEmptyGuide() {
        for (int i = 0; i < TIP_COUNT; i++) {
            this.tips[i] = Component.translatable(LOCALIZATION_KEY_BASE + "tip_" + (i + 1));
        }
    }

    /**
     * Renders the hint for the given area bounds.<br>
     * Depending on the available space, this draws the full block (icon, title, tips and note),
     * only the icon and title, or only a centered icon. The drawn block is vertically centered.
     *
     * @param width The inner width of the scroll area.
     * @param height The inner height of the scroll area.
     * @param showTooltip Whether the area is hovered; the tooltip is shown when not everything is drawn.
     */
    public void render(@NotNull GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean showTooltip) {

        float titleTextSize = UIBase.getUITextSizeNormal();
        float titleHeight = UIBase.getUITextHeight(titleTextSize);
        float titleWidth = UIBase.getUITextWidth(this.title, titleTextSize);
        float textSize = UIBase.getUITextSizeSmall();
        float lineHeight = UIBase.getUITextHeight(textSize) + LINE_SPACING;

        float textWidth = width - PADDING * 2F;
        float headHeight = ICON_SIZE + 2F + titleHeight;
        // The head (icon and title) needs the title to fit in one line plus vertical padding.
        boolean showsHead = titleWidth <= textWidth && headHeight + PADDING * 2F <= height;
        if (!showsHead) {
            // Too small for the head: only draw a centered icon, shrunk to fit.
            float iconSize = Math.min(ICON_SIZE, Math.min(width, height) - 4F);
            // Below 6 px nothing is drawn. For example, a 10 x 30 area gives min(16, 10 - 4) = 6,
            // which is still drawn.
            if (iconSize >= 6F) {
                MaterialIcons.PLACE_ITEM.render(graphics, x + (width - iconSize) / 2F, y + (height - iconSize) / 2F, iconSize, iconSize, TITLE_COLOR);
            }
            this.showTooltip(showTooltip);
            // Both exit paths reset the shader color after drawing.
            RenderingUtils.resetShaderColor(graphics);
            return;
        }

        // Tips are wrapped to the width left after the bullet indent.
        this.updateWrappedLines(textWidth - BULLET_INDENT, textSize);
        float tipsHeight = 0F;
        for (List<MutableComponent> tipLines : this.wrappedTips) {
            // Every tip adds TIP_GAP, including the last one, which matches the render loop below.
            tipsHeight += tipLines.size() * lineHeight + TIP_GAP;
        }
        float noteHeight = this.wrappedNote.size() * lineHeight;

        float fullHeight = headHeight + SECTION_GAP + tipsHeight + SECTION_GAP + noteHeight;
        // Tips and note are only shown if the whole block fits, otherwise only the head is drawn.
        boolean showTexts = fullHeight + PADDING * 2F <= height;
        float blockHeight = showTexts ? fullHeight : headHeight;

        // Centers either the full block or only the head, depending on showTexts.
        float top = y + (height - blockHeight) / 2F;
        float iconY = top;
        float titleY = iconY + (ICON_SIZE + 2F);
        float textsY = titleY + titleHeight + SECTION_GAP;

        float radius = UIBase.getInterfaceCornerRoundingRadius();
        if (showTexts) {
            // The backdrop reaches 6 px above and below the block and is inset 2 px from each
            // side.
            UIBase.renderRoundedRect(graphics, x + 2F, top - 6F, width - 4F, blockHeight + 12F, radius, radius, radius, radius, BACKDROP_COLOR);
        } else {
            // The head-only backdrop hugs the title but never exceeds the area width.
            float backdropWidth = Math.min(width - 4F, titleWidth + PADDING * 2F);
            UIBase.renderRoundedRect(graphics, x + (width - backdropWidth) / 2F, top - 6F, backdropWidth, blockHeight + 12F, radius, radius, radius, radius, BACKDROP_COLOR);
        }

        MaterialIcons.PLACE_ITEM.render(graphics, x + (width - ICON_SIZE) / 2F, iconY, ICON_SIZE, ICON_SIZE, TITLE_COLOR);
        UIBase.renderText(graphics, this.title, x + (width - titleWidth) / 2F, titleY, TITLE_COLOR, titleTextSize);

        if (showTexts) {
            float cursorY = textsY;
            for (List<MutableComponent> tipLines : this.wrappedTips) {
                // Bullet rendered as a small dot, aligned with the first line.
                float dotY = cursorY + (lineHeight - BULLET_SIZE) / 2F;
                RenderingUtils.fillF(graphics, (float) x + PADDING, dotY, (float) x + PADDING + BULLET_SIZE, dotY + BULLET_SIZE, TIP_COLOR);
                for (MutableComponent tipLine : tipLines) {
                    UIBase.renderText(graphics, tipLine, x + PADDING + BULLET_INDENT, cursorY, TIP_COLOR, textSize);
                    cursorY += lineHeight;
                }
                cursorY += TIP_GAP;
            }
            cursorY += 3F;
            for (MutableComponent noteLine : this.wrappedNote) {
                UIBase.renderText(graphics, noteLine, x + PADDING, cursorY, NOTE_COLOR, textSize);
                cursorY += lineHeight;
            }
        } else {
            // The tooltip is offered only when the tips and note are hidden.
            this.showTooltip(showTooltip);
        }

        RenderingUtils.resetShaderColor(graphics);

    }

    /**
     * Re-wraps the text parts to the given width - only runs when the width, text size or
     * language changed, not every frame.
     */
    private void updateWrappedLines(float width, float textSize) {
        // The title's resolved text serves as the language probe. A language change alters it and
        // forces a re-wrap.
        String languageProbe = this.title.getString();
        if ((width == this.wrappedForWidth) && (textSize == this.wrappedForTextSize) && languageProbe.equals(this.wrappedForLanguageProbe)) {
            return;
        }
        this.wrappedForWidth = width;
        this.wrappedForTextSize = textSize;
        this.wrappedForLanguageProbe = languageProbe;
        this.tooltipLines = null;

        this.wrappedTips.clear();
        for (Component tip : this.tips) {
            // A floor of 20 keeps wrapping away from zero or negative widths.
            this.wrappedTips.add(UIBase.lineWrapUIComponentsSmall(tip, Math.max(20F, width)));
        }

        this.wrappedNote.clear();
        // The note is not indented, so it gets the full text width. For example, an area 200 wide
        // gives tips 177 and the note 184.
        this.wrappedNote.addAll(UIBase.lineWrapUIComponentsSmall(this.note, Math.max(20F, width + BULLET_INDENT)));
    }

    private void showTooltip(boolean showTooltip) {
        if (!showTooltip) {
            return;
        }
        if (this.tooltipLines == null) {
            // Eight slots: title, blank, four tips, blank, note. The fixed indices assume
            // TIP_COUNT is 4.
            this.tooltipLines = new Component[8];
            this.tooltipLines[0] = this.title;
            this.tooltipLines[1] = Component.empty();
            for (int i = 0; i < TIP_COUNT; i++) {
                this.tooltipLines[2 + i] = Component.literal("• ").append(this.tips[i]);
            }
            this.tooltipLines[6] = Component.empty();
            this.tooltipLines[7] = this.note;
        }
        // Called every frame while hovered, so the tooltip is re-added each render tick.
        TooltipHandler.INSTANCE.addRenderTickTooltip(UITooltip.of(this.tooltipLines), () -> true);
    }

}
