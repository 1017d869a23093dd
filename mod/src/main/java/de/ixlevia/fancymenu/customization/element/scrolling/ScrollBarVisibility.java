/*
 * Lists the three choices for when an element's scroll bars appear, stored under one property key
 * and shown in the editor through localized names.
 */
package de.ixlevia.fancymenu.customization.element.scrolling;

import de.ixlevia.fancymenu.util.properties.Property;
import org.jetbrains.annotations.NotNull;

import java.util.Locale;

/**
 * When the scroll bars of a scrollable element are shown.
 */
public enum ScrollBarVisibility {

    ALWAYS,
    /** Shown while the content moves or a bar is used, then faded out. */
    WHILE_SCROLLING,
    NEVER;

    public static final String PROPERTY_KEY = "scroll_bar_visibility";

    @NotNull
    public String getLocalizationKey() {
        return "fancymenu.elements.scroll_area.scroll_bars.visibility." + this.name().toLowerCase(Locale.ROOT);
    }

    @NotNull
    public static Property<ScrollBarVisibility> buildProperty() {
        // The property defaults to ALWAYS, and each value's label key is the shared prefix plus
        // its lowercased name, so WHILE_SCROLLING ends in "while_scrolling".
        return Property.enumProperty(PROPERTY_KEY, ALWAYS, "fancymenu.elements.scroll_area.scroll_bars.visibility", ScrollBarVisibility::getLocalizationKey);
    }

}
