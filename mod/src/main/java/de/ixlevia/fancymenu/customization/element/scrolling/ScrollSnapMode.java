/*
 * Lists the snap modes and builds the property that stores one of them. Each constant derives its
 * localization key from its lowercased name, and buildProperty installs a processor that maps any
 * value set on the property onto a mode the element supports.
 */
package de.ixlevia.fancymenu.customization.element.scrolling;

import de.ixlevia.fancymenu.util.properties.Property;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Where a scroll position settles when scrolling stops.
 */
public enum ScrollSnapMode {

    NONE,
    ELEMENTS,
    LINES,
    HEADLINES,
    PAGES;

    public static final String PROPERTY_KEY = "scroll_snap_mode";

    private static final String LOCALIZATION_KEY = "fancymenu.elements.scroll_area.scrolling.snap";
    /**
     * Cached because values() returns a new array on each call, and orNextOf indexes this array in
     * a loop.
     */
    private static final ScrollSnapMode[] VALUES = ScrollSnapMode.values();

    private final String localizationKey;

    ScrollSnapMode() {
        // Locale.ROOT keeps the lowercasing independent of the default locale. For example,
        // HEADLINES gives the key suffix "headlines".
        this.localizationKey = "fancymenu.elements.scroll_area.scrolling.snap." + this.name().toLowerCase(Locale.ROOT);
    }

    @NotNull
    public static Property<ScrollSnapMode> buildProperty(@NotNull Set<ScrollSnapMode> supported) {
        Property<ScrollSnapMode> property = Property.enumProperty(PROPERTY_KEY, NONE, LOCALIZATION_KEY,
                ScrollSnapMode::getLocalizationKey);
        // Runs on every value set, so stored values are limited to supported modes.
        property.setValueSetProcessor(mode -> mode.orNextOf(supported));
        return property;
    }

    @NotNull
    public ScrollSnapMode orNextOf(@NotNull Set<ScrollSnapMode> supported) {
        // Starts at this mode and wraps around through the ordinals. For example, LINES with
        // {NONE, PAGES} checks LINES, HEADLINES, then PAGES, and returns PAGES. A supported mode
        // returns itself, and an empty set falls through to NONE.
        for (int i = 0; i < VALUES.length; i++) {
            ScrollSnapMode option = VALUES[(this.ordinal() + i) % VALUES.length];
            if (supported.contains(option)) {
                return option;
            }
        }
        return NONE;
    }

    @NotNull
    public String getLocalizationKey() {
        return this.localizationKey;
    }

}
