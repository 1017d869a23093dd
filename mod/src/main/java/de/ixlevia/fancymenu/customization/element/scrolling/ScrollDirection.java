/*
 * Names the axes an element scrolls on as a pair of fixed flags per value, read through scrollsX
 * and scrollsY, and builds the editable property that stores the choice.
 */
package de.ixlevia.fancymenu.customization.element.scrolling;

import de.ixlevia.fancymenu.util.properties.Property;
import org.jetbrains.annotations.NotNull;

import java.util.Locale;

/**
 * The axes a scrollable element scrolls on.
 */
public enum ScrollDirection {

    /**
     * The constructor arguments are (scrollsX, scrollsY), so VERTICAL moves only on y and BOTH
     * moves on both axes.
     */
    VERTICAL(false, true),
    HORIZONTAL(true, false),
    BOTH(true, true);

    public static final String PROPERTY_KEY = "scroll_direction";

    private final boolean scrollsX;
    private final boolean scrollsY;

    ScrollDirection(boolean scrollsX, boolean scrollsY) {
        this.scrollsX = scrollsX;
        this.scrollsY = scrollsY;
    }

    public boolean scrollsX() {
        return this.scrollsX;
    }

    public boolean scrollsY() {
        return this.scrollsY;
    }

    @NotNull
    public String getLocalizationKey() {
        return "fancymenu.elements.scroll_area.scroll_direction." + this.name().toLowerCase(Locale.ROOT);
    }

    @NotNull
    public static Property<ScrollDirection> buildProperty(@NotNull ScrollDirection defaultDirection) {
        // Unlike the visibility property, the default comes from the caller, so each kind of
        // element can pick its own starting axis.
        return Property.enumProperty(PROPERTY_KEY, defaultDirection, "fancymenu.elements.scroll_area.scroll_direction", ScrollDirection::getLocalizationKey);
    }

}
