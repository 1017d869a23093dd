/*
 * Replaces the button's text label with a MaterialIcon drawn square and centred, coloured by the
 * label colour for the current state. The default widget skin is applied at construction, and the
 * setters return this type so calls can be chained.
 */
package de.ixlevia.fancymenu.util.rendering.ui.widget.button;

import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A button that shows an icon instead of a label.
 */
public class UIIconButton extends ExtendedButton {

    @NotNull
    protected final MaterialIcon icon;
    /**
     * The icon's margin from the button's shorter side, applied on both ends.
     */
    protected int iconPadding = 3;

    public UIIconButton(int x, int y, int width, int height, @NotNull MaterialIcon icon, @NotNull Consumer<UIIconButton> onPress) {
        // The label is empty because renderLabel draws the icon instead. The button handed to
        // onPress is this UIIconButton.
        super(x, y, width, height, Component.empty(), button -> onPress.accept((UIIconButton) button));
        this.icon = icon;
        // Applied at construction, so later setBackgroundColor or setLabelColor calls override the
        // skin.
        UIBase.applyDefaultWidgetSkinTo(this, UIBase.shouldBlur());
    }

    @Override
    protected void renderLabel(@NotNull GuiGraphicsExtractor graphics) {
        // The shorter side minus the padding at both ends, but at least 1. For example, 20 by 16
        // with padding 3 gives 10, placed at x + 5 and y + 3.
        int size = Math.max(1, Math.min(this.getWidth(), this.getHeight()) - this.iconPadding * 2);
        float iconX = this.getX() + (this.getWidth() - size) / 2.0F;
        float iconY = this.getY() + (this.getHeight() - size) / 2.0F;
        DrawableColor color = this.active ? this.labelColorNormal : this.labelColorInactive;
        // Colour rule as for text labels: the normal or inactive label colour, or -1 when that
        // colour is null.
        this.icon.render(graphics, iconX, iconY, size, size, (color != null) ? color.getColorInt() : -1);
    }

    /** Places the button at the (rounded) position. */
    public UIIconButton setX(float x) {
        // Math.round of a float returns int, so this calls the widget's int setX and not this
        // method again.
        this.setX(Math.round(x));
        return this;
    }

    public UIIconButton setY(float y) {
        this.setY(Math.round(y));
        return this;
    }

    /** The space between the icon and the button's edges. */
    public UIIconButton setIconPadding(int iconPadding) {
        this.iconPadding = iconPadding;
        return this;
    }

    public UIIconButton setTooltip(@Nullable UITooltip tooltip) {
        this.setUITooltip(tooltip);
        return this;
    }

    /**
     * Overridden only to return UIIconButton, so the call can stay in a chain.
     */
    @Override
    public UIIconButton setIsActiveSupplier(@Nullable Predicate<ExtendedButton> activeSupplier) {
        super.setIsActiveSupplier(activeSupplier);
        return this;
    }

}
