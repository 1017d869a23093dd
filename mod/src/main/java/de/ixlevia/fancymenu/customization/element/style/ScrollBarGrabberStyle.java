/*
 * Registers four grabber properties in a holder and copies them onto ScrollBar objects when apply
 * is called. apply writes each bar's public texture and color fields and its rounding flag.
 * Because it overwrites those fields on every call, it has to run again whenever the opacity or a
 * property changes before the bars show the change. The colors go through the same fade as the
 * panel background, so grabbers and panel fade together.
 */
package de.ixlevia.fancymenu.customization.element.style;

import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollbar.ScrollBar;
import org.jetbrains.annotations.NotNull;

/**
 * The look of an element's scroll bar grabbers: the pixel-art textures or plain colored bars,
 * the colors and rounded corners.
 */
public class ScrollBarGrabberStyle {

    public final Property.BooleanProperty pixelTextures;
    public final Property.ColorProperty grabberColor;
    public final Property.ColorProperty grabberHoverColor;
    public final Property.BooleanProperty roundedGrabber;

    public ScrollBarGrabberStyle(@NotNull PropertyHolder holder) {
        // Textured grabbers are on by default, and rounding is off.
        this.pixelTextures = holder.putProperty(Property.booleanProperty("scroll_grabber_pixel_textures", true, "fancymenu.elements.scroll_area.scroll_bars.grabber.pixel_textures"));
        this.grabberColor = holder.putProperty(Property.hexColorProperty("scroll_grabber_color", "#A0A0A0FF", true, "fancymenu.elements.scroll_area.scroll_bars.grabber.color"));
        this.grabberHoverColor = holder.putProperty(Property.hexColorProperty("scroll_grabber_hover_color", "#D8D8D8FF", true, "fancymenu.elements.scroll_area.scroll_bars.grabber.hover_color"));
        this.roundedGrabber = holder.putProperty(Property.booleanProperty("scroll_grabber_rounded", false, "fancymenu.elements.scroll_area.scroll_bars.grabber.rounded"));
    }

    /** Gives both bars the style, with colors faded by the opacity. */
    public void apply(@NotNull ScrollBar vertical, @NotNull ScrollBar horizontal, float opacity) {
        // The first bar always gets the vertical textures and the second the horizontal ones, so
        // the argument order matters.
        this.apply(vertical, true, opacity);
        this.apply(horizontal, false, opacity);
    }

    private void apply(@NotNull ScrollBar bar, boolean vertical, float opacity) {
        boolean textured = this.pixelTextures.getBoolean();
        // With textures off, the texture fields are set to null rather than left alone, so
        // switching the property off clears textures set earlier.
        bar.idleBarTexture = textured ? PixelScrollGrabber.getTexture(vertical, false) : null;
        bar.hoverBarTexture = textured ? PixelScrollGrabber.getTexture(vertical, true) : null;
        // Colors are written in both modes and faded by the opacity through the panel's
        // withOpacity.
        bar.idleBarColor = DrawableColor.of(ElementPanelBackground.withOpacity(this.grabberColor, opacity));
        bar.hoverBarColor = DrawableColor.of(ElementPanelBackground.withOpacity(this.grabberHoverColor, opacity));
        bar.setRoundedGrabberEnabled(this.roundedGrabber.getBoolean());
    }

}
