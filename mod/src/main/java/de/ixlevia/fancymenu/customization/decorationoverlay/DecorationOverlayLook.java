/*
 * Two levels of detail for drawing an overlay; each value gives a translation key ending in its
 * lower-cased name, for example look.simple.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * How detailed an overlay draws itself.
 */
public enum DecorationOverlayLook {

    DETAILED,
    SIMPLE;

    @NotNull
    public String getLocalizationKey() {
        return "fancymenu.decoration_overlay.look." + this.name().toLowerCase(Locale.ROOT);
    }

}
