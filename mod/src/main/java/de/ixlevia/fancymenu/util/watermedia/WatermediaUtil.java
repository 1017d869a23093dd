/*
 * Answers, through the mod-loaded check, whether the video library and its separate binaries mod
 * are present. Playback needs both, so the combined check is the one that gates video features.
 */
package de.ixlevia.fancymenu.util.watermedia;

import de.ixlevia.fancymenu.Compat;

/**
 * The WATERMeDIA video library that video backgrounds, video elements and some audio formats need.
 */
public class WatermediaUtil {

    public static boolean isWatermediaLoaded() {
        return Compat.isModLoaded("watermedia");
    }

    public static boolean isWatermediaBinariesLoaded() {
        return Compat.isModLoaded("watermedia_binaries");
    }

    /** Video plays only with the library and its native binaries both loaded. */
    public static boolean isWatermediaVideoPlaybackAvailable() {
        return isWatermediaLoaded() && isWatermediaBinariesLoaded();
    }

}
