/*
 * Answers whether certain other mods are present by looking their ids up in the platform's list of
 * loaded mods.
 */
package de.ixlevia.fancymenu;

import de.ixlevia.fancymenu.platform.Services;
import org.jetbrains.annotations.NotNull;

/**
 * Tells which other mods that FancyMenu has to take into account are loaded.
 */
public class Compat {

    public static boolean isAudioExtensionLoaded() {
        return isModLoaded("fmaudio");
    }

    public static boolean isVideoExtensionLoaded() {
        return isModLoaded("fmvideo");
    }

    public static boolean isOptiFineLoaded() {
        return isModLoaded("optifine");
    }

    /**
     * Scans the loaded mods on every call and compares ids exactly, so case matters and nothing is
     * cached.
     */
    public static boolean isModLoaded(@NotNull String modId) {
        return Services.PLATFORM.getLoadedMods().stream().anyMatch(mod -> mod.id().equals(modId));
    }

}
