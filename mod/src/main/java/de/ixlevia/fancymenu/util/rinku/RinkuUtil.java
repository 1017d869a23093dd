/*
 * Checks, through the mod-loaded check, whether the Rinku mod is present, and holds a global flag
 * for whether it has been started; nothing here sets that flag.
 */
package de.ixlevia.fancymenu.util.rinku;

import de.ixlevia.fancymenu.Compat;

/**
 * The Rinku browser library that browser elements, browser backgrounds and web videos need.
 */
public class RinkuUtil {

    /** Set once Rinku is started. */
    public static boolean rinku_initialized = false;

    public static boolean isRinkuLoaded() {
        return Compat.isModLoaded("rinku");
    }

}
