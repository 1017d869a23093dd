package de.ixlevia.fancymenu;

import de.ixlevia.fancymenu.platform.Services;
import org.jetbrains.annotations.NotNull;

/**
 * Tells which other mods that FancyMenu has to take into account are loaded.
 */
public class Compat {

    public static final String AUDIO_EXTENSION_MOD_ID = "fmaudio";
    public static final String VIDEO_EXTENSION_MOD_ID = "fmvideo";
    public static final String OPTIFINE_MOD_ID = "optifine";

    public static boolean isAudioExtensionLoaded() {
        return isModLoaded(AUDIO_EXTENSION_MOD_ID);
    }

    public static boolean isVideoExtensionLoaded() {
        return isModLoaded(VIDEO_EXTENSION_MOD_ID);
    }

    public static boolean isOptiFineLoaded() {
        return isModLoaded(OPTIFINE_MOD_ID);
    }

    public static boolean isModLoaded(@NotNull String modId) {
        return Services.PLATFORM.getLoadedMods().stream().anyMatch(mod -> mod.id().equals(modId));
    }

}
