/*
 * Keeps four panel properties in a property holder and draws the panel from them. The constructor
 * registers the properties under fixed keys, with labels built from the given key base. render
 * grows the viewport box outward by the bar distance plus the supplied bar space, on each side
 * where a bar is shown. It then fills the background and draws the border, each only when its
 * alpha after fading is above zero. withOpacity is shared with the grabber and track styles, so
 * all parts fade the same way.
 */
package de.ixlevia.fancymenu.customization.element.style;

import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.jetbrains.annotations.NotNull;

import java.awt.Color;
import java.util.function.IntSupplier;

/**
 * The background and border of an element's content panel. The panel covers the viewport and,
 * on the sides where scroll bars are shown, the space up to and under the bars.
 */
public class ElementPanelBackground {

    /** The look new elements get; saved elements keep the plain defaults. */
    private static final String NEW_ELEMENT_BACKGROUND_COLOR = "#1E1E1EB4";
    private static final String NEW_ELEMENT_BORDER_COLOR = "#FFFFFF40";

    @NotNull
    private final String localizationKeyBase;
    /**
     * The supplier is asked on every render, so the panel follows a bar size that changes after
     * construction.
     */
    @NotNull
    private final IntSupplier scrollBarSpace;

    public final Property.ColorProperty backgroundColor;
    public final Property.ColorProperty borderColor;
    public final Property.IntegerProperty borderThickness;
    /** The distance between the viewport and the scroll bars. */
    public final Property.IntegerProperty scrollBarDistance;

    /**
     * @param scrollBarSpace The space a scroll bar takes across
     */
    public ElementPanelBackground(@NotNull PropertyHolder holder, @NotNull String localizationKeyBase, @NotNull IntSupplier scrollBarSpace) {
        this.localizationKeyBase = localizationKeyBase;
        this.scrollBarSpace = scrollBarSpace;
        // Both colors default to fully transparent, so render skips both the fill and the border
        // until a color is set.
        this.backgroundColor = holder.putProperty(Property.hexColorProperty("panel_background_color", "#00000000", true, localizationKeyBase + ".color"));
        this.borderColor = holder.putProperty(Property.hexColorProperty("panel_border_color", "#00000000", true, localizationKeyBase + ".border_color"));
        // The editor offers 0 to 16, and render still clamps the value at 0 before it draws.
        this.borderThickness = holder.putProperty(Property.integerProperty("panel_border_thickness", 1, localizationKeyBase + ".border_thickness",
                Property.NumericInputBehavior.builder().rangeInput(0, 16).build()));
        this.scrollBarDistance = holder.putProperty(Property.integerProperty("scroll_bar_distance", 2, localizationKeyBase + ".scroll_bar_distance",
                Property.NumericInputBehavior.builder().rangeInput(0, 32).build()));
    }

    /** Gives a newly placed element a visible panel. */
    public void applyDefaultsOfNewElements() {
        this.backgroundColor.set(NEW_ELEMENT_BACKGROUND_COLOR);
        this.borderColor.set(NEW_ELEMENT_BORDER_COLOR);
    }

    public int getScrollBarDistance() {
        // Clamped at 0, so a negative stored value cannot pull the panel edge inward past the
        // viewport.
        return Math.max(0, this.scrollBarDistance.getInteger());
    }

    @NotNull
    public String getLocalizationKeyBase() {
        return this.localizationKeyBase;
    }

    public void render(@NotNull GuiGraphicsExtractor graphics, int viewportX, int viewportY, int viewportWidth, int viewportHeight,
                       boolean verticalBarShown, boolean horizontalBarShown, boolean verticalBarLeft, boolean horizontalBarTop, float opacity) {
        // Example: a distance of 2 and a bar space of 4 give barSpace 6. A vertical bar on the
        // right of a viewport at x 10, 100 wide, gives right = 116, and left stays 10.
        int barSpace = this.getScrollBarDistance() + this.scrollBarSpace.getAsInt();
        int left = viewportX - ((verticalBarShown && verticalBarLeft) ? barSpace : 0);
        int right = viewportX + viewportWidth + ((verticalBarShown && !verticalBarLeft) ? barSpace : 0);
        int top = viewportY - ((horizontalBarShown && horizontalBarTop) ? barSpace : 0);
        int bottom = viewportY + viewportHeight + ((horizontalBarShown && !horizontalBarTop) ? barSpace : 0);
        int background = withOpacity(this.backgroundColor, opacity);
        // The alpha is the top byte after an unsigned shift; a faded alpha of 0 skips the fill.
        if ((background >>> 24) > 0) graphics.fill(left, top, right, bottom, background);
        int thickness = Math.max(0, this.borderThickness.getInteger());
        int border = withOpacity(this.borderColor, opacity);
        if ((thickness > 0) && ((border >>> 24) > 0)) UIBase.renderBorder(graphics, left, top, right, bottom, thickness, new Color(border, true), true, true, true, true);
    }

    /** The color with its alpha faded by the opacity. */
    static int withOpacity(@NotNull Property.ColorProperty color, float opacity) {
        int argb = color.getDrawable().getColorInt();
        // Keeps the RGB and scales the alpha as a fraction. Example: a stored alpha of 180 at
        // opacity 0.5 hands on 180 / 255 * 0.5, about 0.35.
        return RenderingUtils.replaceAlphaInColor(argb, ((argb >>> 24) / 255.0F) * opacity);
    }

}
