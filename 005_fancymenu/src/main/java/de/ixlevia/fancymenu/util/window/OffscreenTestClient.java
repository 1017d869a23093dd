package de.ixlevia.fancymenu.util.window;

import de.ixlevia.fancymenu.platform.Services;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.sdl.SDLHints;

/**
 * Lets the dev client run with its game window hidden and unfocused, so the game GUI can be
 * tested on the side (see TESTING_GUIDELINES.md).
 *
 * Active in development environments only, and only when
 * {@link #ENV_VARIABLE} is set to "true".
 */
public final class OffscreenTestClient {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String ENV_VARIABLE = "FANCYMENU_TEST_OFFSCREEN";

    /**
     * Read once when the class loads, so changing the environment later has no effect. The value
     * is compared case-insensitively and an unset variable counts as off, so mode stays off
     * outside development environments.
     */
    private static final boolean ENABLED = "true".equalsIgnoreCase(System.getenv(ENV_VARIABLE)) && Services.PLATFORM.isDevelopmentEnvironment();

    static {
        if (ENABLED) {
            LOGGER.info("[FANCYMENU] Off-screen test client mode is active! The game window stays hidden and unfocused.");
        }
    }

    private OffscreenTestClient() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * Sets the SDL hints that have to be in place before the window backend gets initialized.
     */
    public static void prepareBackendInit() {
        // Off by default, so hints only change the backend in an active session.
        if (!ENABLED) {
            return;
        }
        // Makes the process a background app on macOS
        SDLHints.SDL_SetHint("SDL_MAC_BACKGROUND_APP", "1");
    }

    /**
     * @return The SDL window flags extended to keep the window hidden.
     */
    public static long modifyWindowFlags(long flags) {
        // When off, the flags pass through unchanged. When on, the OR keeps every flag already
        // set, e.g. 0x20 becomes 0x28.
        if (!ENABLED) {
            return flags;
        }
        // 8 is the SDL flag for a hidden window
        return flags | 8L;
    }

}
