/*
 * Queues tooltips while widgets draw and draws one of them once the frame's widgets are done.
 * Widgets call addRenderTickTooltip on the shared instance during their own drawing, and the
 * screen calls renderTooltips afterwards so the tooltip lies on top. The list is emptied every
 * time renderTooltips runs.
 */
package de.ixlevia.fancymenu.util.rendering.ui.tooltip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Collects the tooltips asked for while a frame is drawn and draws them on top at its end.
 */
public class TooltipHandler {

    /**
     * One shared instance, so every widget on the screen feeds the same list.
     */
    public static final TooltipHandler INSTANCE = new TooltipHandler();

    private final List<UITooltip> renderTickTooltips = new ArrayList<>();

    /** Shows the tooltip at the end of this frame, if the condition holds. */
    public void addRenderTickTooltip(@NotNull UITooltip tooltip, @NotNull BooleanSupplier showCondition) {
        // The condition is tested now, at queue time, not when the tooltip is drawn.
        if (showCondition.getAsBoolean()) this.renderTickTooltips.add(tooltip);
    }

    /** Draws the last tooltip of this frame and forgets all of them. */
    public void renderTooltips(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Only the last queued tooltip is shown. If two overlapping widgets are both hovered, the
        // one drawn later wins. Clearing afterwards keeps this frame's tooltips out of the next
        // frame.
        if (!this.renderTickTooltips.isEmpty()) this.renderTickTooltips.getLast().render(graphics, mouseX, mouseY);
        this.renderTickTooltips.clear();
    }

}
