/*
 * Builds the "System Info" export. `export` passes `AiExports.create` a callback that writes four
 * sections in fixed order: game and hardware, FancyMenu state, optional dependencies, and
 * installed mods. Each section reads live global state from the client, the platform service,
 * FancyMenu's options and its handlers when it is called, so the document is a snapshot of that
 * moment. Lookups that go through `AiExportText.safe` use "unknown" as their fallback text.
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

import net.minecraft.class_310;

import org.jetbrains.annotations.NotNull;

/**
 * Exports the game and hardware details, the state of FancyMenu, its optional dependencies
 * and the list of installed mods.
 */
public final class SystemAiExporter {

    /**
     * 1024 * 1024 = 1,048,576 is computed as an int, which fits, then widened to long. For
     * example, 536,870,912 bytes / 1,048,576 = 512 MB.
     */
    private static final long BYTES_PER_MEGABYTE = 1024 * 1024;

    /**
     * Holds static methods only, so it is never instantiated.
     */
    private SystemAiExporter() {
    }

    @NotNull
    public static AiExportDocument export() {
        return AiExports.create("System Info", "system_info", writer -> {
            writeGame(writer);
            writeFancyMenu(writer);
            writeOptionalDependencies(writer);
            writeMods(writer);
        });
    }

    private static void writeGame(@NotNull AiExportWriter writer) {
        class_310 minecraft = class_310.method_1551();
        writer.heading(2, "Game and Hardware");
        writer.fieldText("Window", minecraft.method_22683().method_4489() + "x" + minecraft.method_22683().method_4506() + " real pixels, GUI scale " + WindowHandler.getGuiScale());
        writer.field("CPU", AiExportText.safe(SystemSpecsUtils::getCpuInfo, "unknown"));
        writer.field("GPU", AiExportText.safe(SystemSpecsUtils::getGpuRenderer, "unknown"));
        writer.field("Graphics driver", AiExportText.safe(SystemSpecsUtils::getGpuDriverInfo, "unknown"));
        Runtime runtime = Runtime.getRuntime();
        // Used memory is the allocated heap minus its free part, compared with the maximum heap.
        // For example, total 1,024 MB and free 256 MB gives "768 MB used". Integer division rounds
        // each value down to whole megabytes.
        writer.fieldText("Java memory", ((runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MEGABYTE) + " MB used of " + (runtime.maxMemory() / BYTES_PER_MEGABYTE) + " MB");
        writer.field("Game directory", AiExportText.safe(() -> AiExportText.path(GameDirectoryUtils.getGameDirectory()), "unknown"));
        writer.fieldText("Development environment", AiExportText.yesNo(Services.PLATFORM.isDevelopmentEnvironment()));
    }

    private static void writeFancyMenu(@NotNull AiExportWriter writer) {
        writer.heading(2, "FancyMenu");
        writer.fieldText("Modpack mode", AiExportText.yesNo(FancyMenu.getOptions().modpackMode.getValue()));
        writer.fieldText("Advanced customization mode", AiExportText.yesNo(FancyMenu.getOptions().advancedCustomizationMode.getValue()));
        writer.fieldText("Customization menu bar shown", AiExportText.yesNo(FancyMenu.getOptions().showCustomizationOverlay.getValue()));
        List<Layout> layouts = LayoutHandler.getAllLayouts();
        // Enabled and universal layouts are counted in separate passes. A layout can be both, so
        // the two counts need not add up to the total.
        long enabledLayouts = layouts.stream().filter(Layout::isEnabled).count();
        long universalLayouts = layouts.stream().filter(Layout::isUniversalLayout).count();
        writer.fieldText("Layouts", layouts.size() + " (" + enabledLayouts + " enabled, " + universalLayouts + " universal)");
        writer.fieldText("Custom GUIs", CustomGuiHandler.getGuis().size() + " (" + CustomGuiHandler.getOverriddenScreens().size() + " screens get replaced by custom GUIs)");
        // The first count is all variable names, and the second is only those of type `LIST`, so
        // the second is part of the first.
        writer.fieldText("Variables", VariableHandler.getVariableNames().size() + " (" + VariableHandler.getVariableNames(VariableType.LIST).size() + " of them lists)");
        writer.fieldText("Listeners", String.valueOf(ListenerHandler.getInstances().size()));
        List<SchedulerInstance> schedulers = SchedulerHandler.getInstances();
        // The running count filters the same list with `SchedulerHandler::isRunning`, so it is
        // never larger than the total.
        writer.fieldText("Schedulers", schedulers.size() + " (" + schedulers.stream().filter(SchedulerHandler::isRunning).count() + " running right now)");
        writer.field("FancyMenu folder", AiExportText.path(FancyMenu.MOD_DIR));
    }

    private static void writeOptionalDependencies(@NotNull AiExportWriter writer) {
        writer.heading(2, "Optional Dependencies and Compatibility");
        writer.paragraph("Some features of FancyMenu need other mods or tools.");
        writer.fieldText("WaterMedia (needed for video backgrounds, video elements and some audio formats)", "installed: " + AiExportText.yesNo(WatermediaUtil.isWatermediaLoaded()) + ", binaries installed: " + AiExportText.yesNo(WatermediaUtil.isWatermediaBinariesLoaded()) + ", video playback works: " + AiExportText.yesNo(WatermediaUtil.isWatermediaVideoPlaybackAvailable()));
        writer.fieldText("Rinku (needed for browser elements, browser backgrounds and web videos)", "installed: " + AiExportText.yesNo(RinkuUtil.isRinkuLoaded()) + ", started: " + AiExportText.yesNo(RinkuUtil.rinku_initialized));
        // "downloaded" is the negation of `isDownloadNeeded`, so it reads "yes" only when no
        // download is pending.
        writer.fieldText("FFmpeg (needed by the AFMA Creator tool, FancyMenu downloads it when needed)", "downloaded: " + AiExportText.yesNo(!FFMPEGDownloader.isDownloadNeeded()));
        writer.fieldText("Old FancyMenu Audio Extension add-on installed", AiExportText.yesNo(Compat.isAudioExtensionLoaded()));
        writer.fieldText("Old FancyMenu Video Extension add-on installed", AiExportText.yesNo(Compat.isVideoExtensionLoaded()));
        writer.fieldText("OptiFine installed", AiExportText.yesNo(Compat.isOptiFineLoaded()));
    }

    private static void writeMods(@NotNull AiExportWriter writer) {
        // Sorting by mod id gives the same order on every export, whatever order the platform
        // returns. `toList` gives an unmodifiable list.
        List<UniversalModContainer> mods = Services.PLATFORM.getLoadedMods().stream().sorted(Comparator.comparing(UniversalModContainer::id)).toList();
        writer.heading(2, "Installed Mods (" + mods.size() + ")");
        for (UniversalModContainer mod : mods) {
            // The version is looked up separately for each mod, with "unknown" as the fallback
            // text.
            String version = AiExportText.safe(() -> Services.PLATFORM.getModVersion(mod.id()), "unknown");
            // The id and version are written as inline code and the name as plain text, so each
            // bullet reads as id, name, version.
            writer.bullet(AiExportWriter.inlineCode(mod.id()) + " " + AiExportText.plain(mod.name()) + " " + AiExportWriter.inlineCode(version));
        }
    }

}
