package de.ixlevia.fancymenu.util.watermedia;

import de.ixlevia.fancymenu.Compat;

/**
 * The WATERMeDIA video library that video backgrounds, video elements and some audio formats need.
 */
public class WatermediaUtil {

    public static final String WATERMEDIA_MOD_ID = "watermedia";
    public static final String WATERMEDIA_BINARIES_MOD_ID = "watermedia_binaries";

    public static boolean isWatermediaLoaded() {
        return Compat.isModLoaded(WATERMEDIA_MOD_ID);
    }

    public static boolean isWatermediaBinariesLoaded() {
        return Compat.isModLoaded(WATERMEDIA_BINARIES_MOD_ID);
    }

    /** Video plays only with the library and its native binaries both loaded. */
    public static boolean isWatermediaVideoPlaybackAvailable() {
        return isWatermediaLoaded() && isWatermediaBinariesLoaded();
    }

}
