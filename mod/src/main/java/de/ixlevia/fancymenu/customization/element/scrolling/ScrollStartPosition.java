/*
 * Defines the two start positions and the factory for their property. Each constant builds its key
 * from its lowercased name, so END maps to
 * "fancymenu.elements.scroll_area.scrolling.start_position.end".
 */
package de.ixlevia.fancymenu.customization.element.scrolling;

import de.ixlevia.fancymenu.util.properties.Property;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Where the scroll position starts.
 */
public enum ScrollStartPosition {

    START,
    END;

    public static final String PROPERTY_KEY = "scroll_start_position";

    private static final String LOCALIZATION_KEY = "fancymenu.elements.scroll_area.scrolling.start_position";

    private final String localizationKey;

    ScrollStartPosition() {
        this.localizationKey = "fancymenu.elements.scroll_area.scrolling.start_position." + this.name().toLowerCase(Locale.ROOT);
    }

    @NotNull
    public static Property<ScrollStartPosition> buildProperty() {
        // Defaults to START. Unlike the snap mode property, no value processor is installed, so
        // neither value is remapped here.
        return Property.enumProperty(PROPERTY_KEY, START, LOCALIZATION_KEY, ScrollStartPosition::getLocalizationKey);
    }

    @NotNull
    public String getLocalizationKey() {
        return this.localizationKey;
    }

}
