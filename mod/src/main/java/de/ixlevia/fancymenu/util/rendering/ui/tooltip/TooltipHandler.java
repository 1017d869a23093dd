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

    public static final TooltipHandler INSTANCE = new TooltipHandler();

    private final List<Tooltip> renderTickTooltips = new ArrayList<>();

    /** Shows the tooltip at the end of this frame, if the condition still holds then. */
    public void addRenderTickTooltip(@NotNull UITooltip tooltip, @NotNull BooleanSupplier showCondition) {
        this.renderTickTooltips.add(new Tooltip(tooltip, showCondition));
    }

    /** Draws the last tooltip of this frame whose condition holds and forgets all of them. */
    public void renderTooltips(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        List<Tooltip> tooltips = new ArrayList<>(this.renderTickTooltips);
        this.renderTickTooltips.clear();
        for (int i = tooltips.size() - 1; i >= 0; i--) {
            if (tooltips.get(i).showCondition().getAsBoolean()) {
                tooltips.get(i).tooltip().render(graphics, mouseX, mouseY);
                return;
            }
        }
    }

    private record Tooltip(@NotNull UITooltip tooltip, @NotNull BooleanSupplier showCondition) {
    }

}
