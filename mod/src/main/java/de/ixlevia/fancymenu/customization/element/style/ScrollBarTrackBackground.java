/*
 * Keeps one track color property and fills a bar's whole track rectangle with it, faded by the
 * given opacity.
 */
package de.ixlevia.fancymenu.customization.element.style;

import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollbar.ScrollBar;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.jetbrains.annotations.NotNull;

/**
 * The background drawn behind a scroll bar's grabber, over the bar's whole track.
 */
public class ScrollBarTrackBackground {

    public final Property.ColorProperty trackColor;

    public ScrollBarTrackBackground(@NotNull PropertyHolder holder) {
        this.trackColor = holder.putProperty(Property.hexColorProperty("scroll_bar_track_color", "#00000000", true, "fancymenu.elements.scroll_area.scroll_bars.track_color"));
    }

    public void render(@NotNull GuiGraphicsExtractor graphics, @NotNull ScrollBar bar, boolean vertical, float opacity) {
        int color = ElementPanelBackground.withOpacity(this.trackColor, opacity);
        // Skips drawing when the faded alpha is 0, as it is for the transparent default.
        if ((color >>> 24) == 0) return;
        // The bounds come from the bar's scroll area fields, so the fill spans the whole track
        // behind the grabber and not just the grabber.
        RenderingUtils.fillF(graphics, bar.scrollAreaStartX, bar.scrollAreaStartY, bar.scrollAreaEndX, bar.scrollAreaEndY, color);
    }

}
