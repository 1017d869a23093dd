/*
 * Sets the mod up in a fixed order: it makes its folder, settles the profile, loads the options,
 * then registers listeners, types and handlers. After that it reloads the files that depend on
 * those registries and starts any requested previews. The options live in one static field that
 * init, getOptions and reloadOptions share.
 */
package de.ixlevia.fancymenu;

import de.ixlevia.fancymenu.customization.decorationoverlay.overlays.DecorationOverlays;
import de.ixlevia.fancymenu.customization.ScreenCustomization;
import de.ixlevia.fancymenu.customization.customgui.CustomGuiHandler;
import de.ixlevia.fancymenu.customization.fmdata.FmDataServerListenerHandler;
import de.ixlevia.fancymenu.customization.fmdata.FmDataWelcomeDataHandler;
import de.ixlevia.fancymenu.customization.listener.ListenerHandler;
import de.ixlevia.fancymenu.customization.scheduler.SchedulerHandler;
import de.ixlevia.fancymenu.customization.customlocals.CustomLocalsHandler;
import de.ixlevia.fancymenu.customization.action.actions.Actions;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.Placeholders;
import de.ixlevia.fancymenu.customization.profile.ProfileHandler;
import de.ixlevia.fancymenu.customization.requirement.RequirementRegistry;
import de.ixlevia.fancymenu.customization.requirement.requirements.OncePerSessionRequirement;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import de.ixlevia.fancymenu.networking.PacketHandler;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import de.ixlevia.fancymenu.util.file.FileUtils;
import de.ixlevia.fancymenu.util.file.GameDirectoryUtils;
import de.ixlevia.fancymenu.util.level.raid.ActiveRaidClientState;
import de.ixlevia.fancymenu.util.rendering.ui.cursor.CursorHandler;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.threading.MainThreadTaskExecutor;
import de.ixlevia.fancymenu.util.window.WindowHandler;
import de.ixlevia.fancymenu.util.window.preview.WindowPreview;
import de.ixlevia.fancymenu.customization.decorationoverlay.preview.DecorationOverlayPreview;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * The mod's start: the mod loader calls {@link #init()} once the game is set up.
 */
public class FancyMenu {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String MOD_ID = "fancymenu";
    /** The mod's version, as AI exports name it. */
    public static final String VERSION = "3.11.0";
    /** The mod's folder, "config/fancymenu" in the game directory. */
    public static final File MOD_DIR = new File(GameDirectoryUtils.getGameDirectory(), "config/" + MOD_ID);

    /**
     * Null until reloadOptions runs, either from init or from the first getOptions call.
     */
    private static Options options;

    public static void init() {
        LOGGER.info("[FANCYMENU] Starting FancyMenu v" + VERSION + " in " + MOD_DIR.getAbsolutePath());
        // Must come before ProfileHandler.init and the options read below, which both use files
        // inside this folder.
        FileUtils.createDirectory(MOD_DIR);
        // Completes a profile switch left half-done by the last run, before anything reads the profile's files.
        ProfileHandler.init();
        // Runs after the profile step, so the options come from the files the active profile left
        // in place.
        reloadOptions();
        // From here the tasks queued for main-thread timings, such as the post-client-tick one,
        // start to run.
        EventHandler.INSTANCE.registerListenersOf(MainThreadTaskExecutor.class);
        VariableHandler.init();
        RequirementRegistry.register(new OncePerSessionRequirement());
        Placeholders.registerAll();
        PacketHandler.init();
        EventHandler.INSTANCE.registerListenersOf(ActiveRaidClientState.INSTANCE);
        Actions.registerAll();
        DecorationOverlays.registerAll();
        WindowHandler.init();
        EventHandler.INSTANCE.registerListenersOf(PiPWindowHandler.INSTANCE);
        EventHandler.INSTANCE.registerListenersOf(CursorHandler.class);
        // Runs after the actions, placeholders and requirements above are registered, and before
        // the listeners, custom GUIs and schedulers that are read from files below.
        ScreenCustomization.init();
        CustomLocalsHandler.loadLocalizations();
        ListenerHandler.reload();
        CustomGuiHandler.reloadFromFile();
        FmDataServerListenerHandler.reload();
        FmDataWelcomeDataHandler.reload();
        SchedulerHandler.reload();
        // Listeners are registered only after the scheduler's files are reloaded, so no event
        // reaches it with an empty state.
        EventHandler.INSTANCE.registerListenersOf(SchedulerHandler.class);
        // Automated previews run only when the environment asks for them.
        DecorationOverlayPreview.startIfRequested();
        WindowPreview.startIfRequested();
        LOGGER.info("[FANCYMENU] FancyMenu initialized.");
    }

    @NotNull
    public static Options getOptions() {
        // Lets code that runs before init, or after init failed, still get options loaded from the
        // file.
        if (options == null) {
            reloadOptions();
        }
        return options;
    }

    /** Reads the options file again, e.g. after the active profile changed. */
    public static void reloadOptions() {
        // Every call builds a new object. Code that kept the old one keeps its old values.
        options = new Options(new File(MOD_DIR, "options.txt"));
    }

}
