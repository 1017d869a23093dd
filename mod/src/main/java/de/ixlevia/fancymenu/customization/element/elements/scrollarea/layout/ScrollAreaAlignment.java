/*
 * Lists the four cross-axis positions and turns them into an enum Property stored under
 * "child_alignment". START is the default, and each constant's label key comes from its lowercased
 * name.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout;

import de.ixlevia.fancymenu.util.properties.Property;
import org.jetbrains.annotations.NotNull;

import java.util.Locale;

/**
 * Where arranged children sit on the cross axis; FILL stretches them across it.
 */
public enum ScrollAreaAlignment {

    START,
    CENTER,
    END,
    FILL;

    public static final String PROPERTY_KEY = "child_alignment";

    @NotNull
    public String getLocalizationKey() {
        // Locale.ROOT keeps the lowercasing the same on every system locale; for example, FILL
        // gives the key ending in ".fill".
        return "fancymenu.elements.scroll_area.child_alignment." + this.name().toLowerCase(Locale.ROOT);
    }

    @NotNull
    public static Property<ScrollAreaAlignment> buildProperty() {
        return Property.enumProperty(PROPERTY_KEY, START, "fancymenu.elements.scroll_area.child_alignment", ScrollAreaAlignment::getLocalizationKey);
    }

}
