/*
 * Tells whether the FFmpeg binary is still missing by looking for the platform's executable name
 * in the "ffmpeg" subfolder of the mod folder.
 */
package de.ixlevia.fancymenu.util.ffmpeg.downloader;

import de.ixlevia.fancymenu.FancyMenu;

import java.io.File;
import java.util.Locale;

/**
 * The FFmpeg binary that FancyMenu keeps in its folder for the tools that need it.
 */
public class FFMPEGDownloader {

    /** Whether the FFmpeg binary is still missing from the "ffmpeg" folder. */
    public static boolean isDownloadNeeded() {
        // A missing os.name gives "", which counts as not Windows, so the name without ".exe" is
        // looked for.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        return !new File(FancyMenu.MOD_DIR, windows ? "ffmpeg/ffmpeg.exe" : "ffmpeg/ffmpeg").isFile();
    }

}
