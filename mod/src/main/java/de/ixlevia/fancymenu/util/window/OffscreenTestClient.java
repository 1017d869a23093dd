package de.ixlevia.fancymenu.util.window;

import de.ixlevia.fancymenu.platform.Services;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * Development-only client test mode that keeps the Minecraft window hidden and unfocused.
 */
public final class OffscreenTestClient {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String ENV_VARIABLE = "FANCYMENU_TEST_OFFSCREEN";

    /**
     * This is evaluated once at class initialization and needs both the variable set to "true" in
     * any case and a development environment.
     */
    private static final boolean ENABLED = "true".equalsIgnoreCase(System.getenv(ENV_VARIABLE))
            && Services.PLATFORM.isDevelopmentEnvironment();

    static {
        if (ENABLED) {
            LOGGER.info("[FANCYMENU] Off-screen test client mode is active! The game window stays hidden and unfocused.");
        }
    }

    private OffscreenTestClient() {
    }

    /**
     * Whether off-screen test client mode is active for this launch.
     */
    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * Sets GLFW init hints before GLFW is initialized, disabling the macOS menu bar.
     */
    public static void prepareBackendInit() {
        if (!ENABLED) {
            return;
        }

        // GLFW init hints only take effect if set before GLFW is initialized, and this one applies
        // only on macOS.
        GLFW.glfwInitHint(GLFW.GLFW_COCOA_MENUBAR, GLFW.GLFW_FALSE);
    }

    /**
     * Sets window creation hints before the Minecraft game window is created, so it stays hidden and unfocused.
     */
    public static void prepareWindowCreation() {
        if (!ENABLED) {
            return;
        }

        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_FOCUSED, GLFW.GLFW_FALSE);
        // This keeps the window from taking focus even if it is shown later.
        GLFW.glfwWindowHint(GLFW.GLFW_FOCUS_ON_SHOW, GLFW.GLFW_FALSE);
    }

}
