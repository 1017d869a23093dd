/*
 * Draws text lines as a bordered rounded box beside the mouse. The factories copy the lines in,
 * getWidth and getHeight measure them with the UI text size, and render uses both sizes to place
 * the box inside the screen before drawing background, border and lines.
 */
package de.ixlevia.fancymenu.util.rendering.ui.tooltip;

import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A tooltip of the mod's UI: lines of text in a rounded box next to the mouse.
 */
public class UITooltip {

    private static final float PADDING = 5.0F;
    private static final float LINE_SPACING = 2.0F;
    private static final float MOUSE_OFFSET = 12.0F;

    /**
     * Filled only by the factories, so the lines are fixed after creation.
     */
    @NotNull
    private final List<Component> lines = new ArrayList<>();

    @NotNull
    public static UITooltip of(@NotNull Component... lines) {
        // List.of rejects null elements, so a null line throws here.
        return of(List.of(lines));
    }

    @NotNull
    public static UITooltip of(@NotNull List<? extends Component> lines) {
        UITooltip tooltip = new UITooltip();
        tooltip.lines.addAll(lines);
        return tooltip;
    }

    public float getWidth() {
        float width = 0;
        for (Component line : this.lines) {
            width = Math.max(width, UIBase.getUITextWidth(line, UIBase.getUITextSizeNormal()));
        }
        return width + PADDING * 2;
    }

    public float getHeight() {
        float lineHeight = UIBase.getUITextHeight(UIBase.getUITextSizeNormal());
        // Lines, the gaps between them, and padding. For example, 3 lines of height 9 give 27 + 4
        // + 10 = 41. The max keeps an empty tooltip from getting a negative gap.
        return this.lines.size() * lineHeight + Math.max(0, this.lines.size() - 1) * LINE_SPACING + PADDING * 2;
    }

    /** Draws the tooltip next to the mouse, kept inside the screen. */
    public void render(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // An empty tooltip draws nothing at all.
        if (this.lines.isEmpty()) return;
        float width = this.getWidth();
        float height = this.getHeight();
        float x = mouseX + MOUSE_OFFSET;
        float y = mouseY + MOUSE_OFFSET;
        // Flips to the other side of the mouse when the tooltip would leave the screen.
        if (x + width > graphics.guiWidth()) x = Math.max(0, mouseX - MOUSE_OFFSET - width);
        // Vertically the box is not mirrored but pushed up until its bottom meets the screen's
        // bottom. For example, screen height 240, box height 41 and mouse y 220 give y 199 instead
        // of 232. The max pins a box taller than the screen to the top.
        if (y + height > graphics.guiHeight()) y = Math.max(0, graphics.guiHeight() - height);
        float radius = UIBase.getInterfaceCornerRoundingRadius();
        UIBase.renderRoundedRect(graphics, x, y, width, height, radius, radius, radius, radius, UIBase.getUITheme().ui_interface_area_background_color_type_1.getColorInt());
        // The border is drawn after the background so it stays visible over it.
        UIBase.renderRoundedBorder(graphics, x, y, x + width, y + height, 1.0F, radius, radius, radius, radius, UIBase.getUITheme().ui_interface_area_border_color.getColorInt());
        float lineHeight = UIBase.getUITextHeight(UIBase.getUITextSizeNormal());
        float lineY = y + PADDING;
        for (Component line : this.lines) {
            UIBase.renderText(graphics, line, x + PADDING, lineY, UIBase.getUITheme().ui_interface_generic_text_color.getColorInt());
            // Each line moves down by its height plus the spacing, matching the measure in
            // getHeight.
            lineY += lineHeight + LINE_SPACING;
        }
    }

}
