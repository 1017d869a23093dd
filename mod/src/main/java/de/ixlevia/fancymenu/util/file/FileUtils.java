/*
 * Small file helpers that log problems instead of throwing: one creates a folder, the other opens
 * a file or folder with the desktop's default program.
 */
package de.ixlevia.fancymenu.util.file;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;

/**
 * Helpers for files and folders.
 */
public class FileUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Makes the folder (with its parents) if it doesn't exist yet. */
    @NotNull
    public static File createDirectory(@NotNull File directory) {
        // An existing folder skips mkdirs; when mkdirs fails the folder is still returned, so
        // callers can't count on it existing.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            LOGGER.error("[FANCYMENU] Failed to create directory: " + directory.getAbsolutePath());
        }
        return directory;
    }

    /**
     * Opens the file or folder with the system's program for it (a folder in the file browser).
     * Without a desktop (headless) there is nothing to open it with, which is logged.
     */
    public static void openFile(@NotNull File file) {
        // Checked first because Desktop.getDesktop() throws in a headless environment or where
        // desktops aren't supported, and OPEN can be missing even on a desktop.
        if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            LOGGER.warn("[FANCYMENU] No desktop to open the file with: " + file.getAbsolutePath());
            return;
        }
        try {
            Desktop.getDesktop().open(file);
        } catch (Exception ex) {
            // Also covers a missing file and a system that has no program for it.
            LOGGER.error("[FANCYMENU] Failed to open file: " + file.getAbsolutePath(), ex);
        }
    }

}
