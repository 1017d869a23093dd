/*
 * Hands a link to the operating system's browser through java.awt.Desktop, and logs instead of
 * throwing when that can't be done.
 */
package de.ixlevia.fancymenu.util;

import java.awt.Desktop;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WebUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Opens the link in the system's browser, where the system has one.
     */
    public static void openWebLink(@NotNull String url) {
        try {
            // Both checks are needed: Desktop.getDesktop() throws where desktops aren't supported,
            // and BROWSE can be missing even where a desktop exists.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                LOGGER.warn("[FANCYMENU] No browser to open the link: " + url);
            }
        } catch (Exception ex) {
            // Also reached by the URISyntaxException of a malformed link, as well as by browser
            // failures, so callers never see an exception.
            LOGGER.error("[FANCYMENU] Failed to open the link: " + url, ex);
        }
    }

}
