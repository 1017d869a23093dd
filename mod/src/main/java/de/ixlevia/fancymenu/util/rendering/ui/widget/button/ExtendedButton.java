/*
 * Extends the vanilla button with theme colours and with suppliers for the active state, label and
 * tooltip. Each draw first runs the suppliers, then draws the background chosen by state, the
 * border and the label, and finally queues the tooltip in TooltipHandler if the mouse hovers.
 * Focus is refused while the button is not focusable.
 */
package de.ixlevia.fancymenu.util.rendering.ui.widget.button;

import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.ui.FancyMenuUiComponent;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.TooltipHandler;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import de.ixlevia.fancymenu.util.rendering.ui.widget.NavigatableWidget;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A button of the mod's UI: drawn in the theme's colours, with a label, an active state and a
 * tooltip that can follow the program's state through suppliers.
 */
public class ExtendedButton extends Button implements NavigatableWidget, FancyMenuUiComponent {

    /**
     * When set, this supplier decides active on every draw, so setting active by hand lasts only
     * until the next frame.
     */
    @Nullable
    protected Predicate<ExtendedButton> activeSupplier;
    @Nullable
    protected Function<ExtendedButton, Component> labelSupplier;
    @Nullable
    protected Function<ExtendedButton, UITooltip> tooltipSupplier;
    protected boolean focusable = true;
    protected boolean navigatable = true;
    /**
     * A null colour means that part is not drawn: no background or no border. For the label, null
     * falls back to -1.
     */
    @Nullable
    protected DrawableColor backgroundColorNormal;
    @Nullable
    protected DrawableColor backgroundColorHover;
    @Nullable
    protected DrawableColor backgroundColorInactive;
    @Nullable
    protected DrawableColor borderColor;
    @Nullable
    protected DrawableColor labelColorNormal;
    @Nullable
    protected DrawableColor labelColorInactive;

    public ExtendedButton(int x, int y, int width, int height, @NotNull Component label, @NotNull OnPress onPress) {
        super(x, y, width, height, label, onPress);
    }

    @Override
    protected void extractWidgetRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Suppliers run first so the colour choice and the label below see this frame's state.
        this.updateFromSuppliers();
        // Buttons use half the interface corner radius.
        float radius = UIBase.getInterfaceCornerRoundingRadius() / 2.0F;
        // Inactive wins over hover. Keyboard focus also picks the hover colour, so a focused
        // button is highlighted like a hovered one.
        DrawableColor background = !this.active ? this.backgroundColorInactive : (this.isHoveredOrFocused() ? this.backgroundColorHover : this.backgroundColorNormal);
        if (background != null) {
            UIBase.renderRoundedRect(graphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), radius, radius, radius, radius, background.getColorInt());
        }
        if (this.borderColor != null) {
            UIBase.renderRoundedBorder(graphics, this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), 1.0F, radius, radius, radius, radius, this.borderColor.getColorInt());
        }
        this.renderLabel(graphics);
        // Only mouse hover queues the tooltip, not focus. A supplier may return null to show
        // nothing.
        if (this.isHovered() && (this.tooltipSupplier != null)) {
            UITooltip tooltip = this.tooltipSupplier.apply(this);
            if (tooltip != null) TooltipHandler.INSTANCE.addRenderTickTooltip(tooltip, () -> true);
        }
    }

    /** Draws the label centred in the button. */
    protected void renderLabel(@NotNull GuiGraphicsExtractor graphics) {
        Component label = this.getMessage();
        float textWidth = UIBase.getUITextWidth(label, UIBase.getUITextSizeNormal());
        // Centred in the button. For example, width 100 and text 40 give x + 30; text wider than
        // the button gives a negative offset and spills over both sides.
        float textX = this.getX() + (this.getWidth() - textWidth) / 2.0F;
        float textY = this.getY() + (this.getHeight() - UIBase.getUITextHeight(UIBase.getUITextSizeNormal())) / 2.0F;
        DrawableColor color = this.active ? this.labelColorNormal : this.labelColorInactive;
        UIBase.renderText(graphics, label, textX, textY, (color != null) ? color.getColorInt() : -1, UIBase.getUITextSizeNormal());
    }

    /** The active state and the label follow their suppliers. */
    protected void updateFromSuppliers() {
        if (this.activeSupplier != null) this.active = this.activeSupplier.test(this);
        // setMessage runs on every draw, so the label always follows the supplier.
        if (this.labelSupplier != null) this.setMessage(this.labelSupplier.apply(this));
    }

    public ExtendedButton setIsActiveSupplier(@Nullable Predicate<ExtendedButton> activeSupplier) {
        this.activeSupplier = activeSupplier;
        // The supplier is applied at once, so the state is right even before the first draw.
        if (activeSupplier != null) this.active = activeSupplier.test(this);
        return this;
    }

    public ExtendedButton setLabelSupplier(@Nullable Function<ExtendedButton, Component> labelSupplier) {
        this.labelSupplier = labelSupplier;
        // As with the active state, the label is applied at once rather than on the next draw.
        if (labelSupplier != null) this.setMessage(labelSupplier.apply(this));
        return this;
    }

    public ExtendedButton setUITooltipSupplier(@Nullable Function<ExtendedButton, UITooltip> tooltipSupplier) {
        this.tooltipSupplier = tooltipSupplier;
        return this;
    }

    public ExtendedButton setUITooltip(@Nullable UITooltip tooltip) {
        // Wraps a fixed tooltip in a supplier; null removes any tooltip.
        return this.setUITooltipSupplier((tooltip != null) ? button -> tooltip : null);
    }

    /**
     * This one call also sets the border colour, so omitting it clears the border.
     */
    public void setBackgroundColor(@Nullable DrawableColor normal, @Nullable DrawableColor hover, @Nullable DrawableColor inactive, @Nullable DrawableColor border) {
        this.backgroundColorNormal = normal;
        this.backgroundColorHover = hover;
        this.backgroundColorInactive = inactive;
        this.borderColor = border;
    }

    public void setLabelColor(@Nullable DrawableColor normal, @Nullable DrawableColor inactive) {
        this.labelColorNormal = normal;
        this.labelColorInactive = inactive;
    }

    @Override
    public void setFocused(boolean focused) {
        // Every focus request goes through here, so a non-focusable button never gains focus,
        // whoever asks.
        super.setFocused(focused && this.focusable);
    }

    @Override
    public boolean isFocusable() {
        return this.focusable;
    }

    @Override
    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
        // Turning focus off also drops focus the button already holds.
        if (!focusable) this.setFocused(false);
    }

    @Override
    public boolean isNavigatable() {
        return this.navigatable;
    }

    @Override
    public void setNavigatable(boolean navigatable) {
        this.navigatable = navigatable;
    }

}
