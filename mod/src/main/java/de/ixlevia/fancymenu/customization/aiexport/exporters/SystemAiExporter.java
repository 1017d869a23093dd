/*
 * Builds the "system_info" export document from four level-2 sections written in a fixed order
 * through one shared writer: game window and hardware, FancyMenu state and counts, optional
 * dependency status, and the installed mods sorted by id. Each section is a static method that
 * only reads live game, handler and platform state and turns it into headings, fields and bullets.
 * Hardware and path lookups, and each mod version, go through AiExportText.safe with "unknown" as
 * the fallback text.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.Compat;
import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.customization.customgui.CustomGuiHandler;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.customization.listener.ListenerHandler;
import de.ixlevia.fancymenu.customization.scheduler.SchedulerHandler;
import de.ixlevia.fancymenu.customization.scheduler.SchedulerInstance;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import de.ixlevia.fancymenu.customization.variables.VariableType;
import de.ixlevia.fancymenu.platform.Services;
import de.ixlevia.fancymenu.util.SystemSpecsUtils;
import de.ixlevia.fancymenu.util.ffmpeg.downloader.FFMPEGDownloader;
import de.ixlevia.fancymenu.util.file.GameDirectoryUtils;
import de.ixlevia.fancymenu.util.mod.UniversalModContainer;
import de.ixlevia.fancymenu.util.rinku.RinkuUtil;
import de.ixlevia.fancymenu.util.watermedia.WatermediaUtil;
import de.ixlevia.fancymenu.util.window.WindowHandler;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.NotNull;

/**
 * Describes the system the game runs on: the window, the CPU, the GPU, how much memory the
 * game has, the state of FancyMenu, its optional dependencies and which mods are installed.
 */
public final class SystemAiExporter {

    /**
     * 1024 * 1024 = 1,048,576 is computed as an int, which fits, and is then widened to long for
     * the byte-to-megabyte divisions.
     */
    private static final long BYTES_PER_MEGABYTE = 1024 * 1024;

    private SystemAiExporter() {
    }

    @NotNull
    public static AiExportDocument export() {
        // The order of these calls is the order of the sections in the document.
        return AiExports.create("System Info", "system_info", writer -> {

            writeGame(writer);
            writeFancyMenu(writer);
            writeOptionalDependencies(writer);

            // ===== INSTALLED MODS =====
            writeMods(writer);

        });
    }

    private static void writeGame(@NotNull AiExportWriter writer) {
        Minecraft minecraft = Minecraft.getInstance();
        writer.heading(2, "Game and Hardware");
        // Combines the window size and the GUI scale into one text, e.g. "1920x1080 real pixels,
        // GUI scale 2".
        writer.fieldText("Window", minecraft.getWindow().getWidth() + "x" + minecraft.getWindow().getHeight() + " real pixels, GUI scale " + WindowHandler.getGuiScale());
        writer.field("CPU", AiExportText.safe(SystemSpecsUtils::getCpuInfo, "unknown"));
        writer.field("GPU", AiExportText.safe(SystemSpecsUtils::getGpuRenderer, "unknown"));
        writer.field("Graphics driver", AiExportText.safe(SystemSpecsUtils::getGpuDriverInfo, "unknown"));
        Runtime runtime = Runtime.getRuntime();
        // Division binds tighter than concatenation, so each figure is converted on its own with
        // integer truncation, e.g. total 2,147,483,648 minus free 1,073,741,824 gives "1024 MB
        // used", and a max of 4,294,967,296 gives "of 4096 MB". Used memory is measured against
        // the currently reserved heap, while the second figure is the upper limit the heap may
        // grow to.
        writer.fieldText("Java memory", (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MEGABYTE + " MB used of " + runtime.maxMemory() / BYTES_PER_MEGABYTE + " MB");
        writer.field("Game directory", AiExportText.safe(() -> AiExportText.path(GameDirectoryUtils.getGameDirectory()), "unknown"));
        writer.fieldText("Development environment", AiExportText.yesNo(Services.PLATFORM.isDevelopmentEnvironment()));
    }

    private static void writeFancyMenu(@NotNull AiExportWriter writer) {
        writer.heading(2, "FancyMenu");
        writer.fieldText("Modpack mode", AiExportText.yesNo(FancyMenu.getOptions().modpackMode.getValue()));
        writer.fieldText("Advanced customization mode", AiExportText.yesNo(FancyMenu.getOptions().advancedCustomizationMode.getValue()));
        writer.fieldText("Customization menu bar shown", AiExportText.yesNo(FancyMenu.getOptions().showCustomizationOverlay.getValue()));
        List<Layout> layouts = LayoutHandler.getAllLayouts();
        // The two counts are separate passes over the same list, so a layout that is both enabled
        // and universal is counted in both, and the two numbers need not add up to the total.
        long enabledLayouts = layouts.stream().filter(Layout::isEnabled).count();
        long universalLayouts = layouts.stream().filter(Layout::isUniversalLayout).count();
        writer.fieldText("Layouts", layouts.size() + " (" + enabledLayouts + " enabled, " + universalLayouts + " universal)");
        writer.fieldText("Custom GUIs", CustomGuiHandler.getGuis().size() + " (" + CustomGuiHandler.getOverriddenScreens().size() + " screens get replaced by custom GUIs)");
        // The second lookup is restricted to the LIST type, so its count is a subset of the total
        // in front of it.
        writer.fieldText("Variables", VariableHandler.getVariableNames().size() + " (" + VariableHandler.getVariableNames(VariableType.LIST).size() + " of them lists)");
        writer.fieldText("Listeners", String.valueOf(ListenerHandler.getInstances().size()));
        List<SchedulerInstance> schedulers = SchedulerHandler.getInstances();
        // A scheduler counts as running only when SchedulerHandler reports its identifier as
        // running at the moment of export.
        writer.fieldText("Schedulers", schedulers.size() + " (" + schedulers.stream().filter(scheduler -> SchedulerHandler.isRunning(scheduler.getIdentifier())).count() + " running right now)");
        // Unlike the game directory above, this path is not wrapped in a fallback.
        writer.field("FancyMenu folder", AiExportText.path(FancyMenu.MOD_DIR));
    }

    private static void writeOptionalDependencies(@NotNull AiExportWriter writer) {
        writer.heading(2, "Optional Dependencies and Compatibility");
        writer.paragraph("Some features of FancyMenu need other mods or tools.");
        writer.fieldText("WaterMedia (needed for video backgrounds, video elements and some audio formats)", "installed: " + AiExportText.yesNo(WatermediaUtil.isWatermediaLoaded()) + ", binaries installed: " + AiExportText.yesNo(WatermediaUtil.isWatermediaBinariesLoaded()) + ", video playback works: " + AiExportText.yesNo(WatermediaUtil.isWatermediaVideoPlaybackAvailable()));
        writer.fieldText("Rinku (needed for browser elements, browser backgrounds and web videos)", "installed: " + AiExportText.yesNo(RinkuUtil.isRinkuLoaded()) + ", started: " + AiExportText.yesNo(RinkuUtil.rinku_initialized));
        // "Downloaded" is reported as the negation of whether a download is still needed.
        writer.fieldText("FFmpeg (needed by the AFMA Creator tool, FancyMenu downloads it when needed)", "downloaded: " + AiExportText.yesNo(!FFMPEGDownloader.isDownloadNeeded()));
        writer.fieldText("Old FancyMenu Audio Extension add-on installed", AiExportText.yesNo(Compat.isAudioExtensionLoaded()));
        writer.fieldText("Old FancyMenu Video Extension add-on installed", AiExportText.yesNo(Compat.isVideoExtensionLoaded()));
        writer.fieldText("OptiFine installed", AiExportText.yesNo(Compat.isOptiFineLoaded()));
    }

    private static void writeMods(@NotNull AiExportWriter writer) {
        // Sorting by id uses natural String order, which is case-sensitive, so upper-case ids come
        // before lower-case ones; the resulting list cannot be modified.
        List<UniversalModContainer> mods = Services.PLATFORM.getLoadedMods().stream().sorted(Comparator.comparing(UniversalModContainer::id)).toList();
        writer.heading(2, "Installed Mods (" + mods.size() + ")");
        for (UniversalModContainer mod : mods) {
            String version = AiExportText.safe(() -> Services.PLATFORM.getModVersion(mod.id()), "unknown");
            // Each bullet is the id and the version as inline code around the plain name, e.g.
            // `examplemod` Example Mod `unknown` when the version lookup fails.
            writer.bullet(AiExportWriter.inlineCode(mod.id()) + " " + AiExportText.plain(mod.name()) + " " + AiExportWriter.inlineCode(version));
        }
    }

}
