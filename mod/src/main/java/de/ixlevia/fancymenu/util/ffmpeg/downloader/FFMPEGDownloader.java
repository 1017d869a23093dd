package de.ixlevia.fancymenu.util.ffmpeg.downloader;

import de.ixlevia.fancymenu.FancyMenu;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.Locale;

/**
 * The FFmpeg binary that FancyMenu keeps in its folder for the tools that need it.
 */
public class FFMPEGDownloader {

    @NotNull
    public static File getFFMPEGDirectory() {
        return new File(FancyMenu.MOD_DIR, "ffmpeg");
    }

    @NotNull
    public static File getFFMPEGExecutable() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        return new File(getFFMPEGDirectory(), windows ? "ffmpeg.exe" : "ffmpeg");
    }

    /** Whether the FFmpeg binary is still missing. */
    public static boolean isDownloadNeeded() {
        return !getFFMPEGExecutable().isFile();
    }

}
