package de.ixlevia.fancymenu.customization.profile;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.LegacyHandler;
import de.ixlevia.fancymenu.customization.ScreenCustomization;
import de.ixlevia.fancymenu.customization.background.MenuBackground;
import de.ixlevia.fancymenu.customization.customgui.CustomGuiBaseScreen;
import de.ixlevia.fancymenu.customization.customgui.CustomGuiHandler;
import de.ixlevia.fancymenu.customization.customlocals.CustomLocalsHandler;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.elements.animationcontroller.AnimationControllerHandler;
import de.ixlevia.fancymenu.customization.element.elements.animationcontroller.AnimationControllerStateController;
import de.ixlevia.fancymenu.customization.element.elements.audio.AudioElementBuilder;
import de.ixlevia.fancymenu.customization.element.elements.audio.AudioElementController;
import de.ixlevia.fancymenu.customization.element.elements.video.VideoElementController;
import de.ixlevia.fancymenu.customization.fmdata.FmDataServerListenerHandler;
import de.ixlevia.fancymenu.customization.fmdata.FmDataWelcomeDataHandler;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayer;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayerHandler;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.customization.layout.editor.widget.AbstractLayoutEditorWidgetBuilder;
import de.ixlevia.fancymenu.customization.listener.ListenerHandler;
import de.ixlevia.fancymenu.customization.panorama.PanoramaHandler;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced.FileTextPlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.other.RandomTextPlaceholder;
import de.ixlevia.fancymenu.customization.remote.RemoteServerConnectionManager;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;
import de.ixlevia.fancymenu.customization.requirement.requirements.OncePerSessionRequirement;
import de.ixlevia.fancymenu.customization.scheduler.SchedulerHandler;
import de.ixlevia.fancymenu.customization.slideshow.SlideshowHandler;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import de.ixlevia.fancymenu.util.ScreenUtils;
import de.ixlevia.fancymenu.util.file.FileUtils;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.rendering.ui.screen.scrollnormalizer.ScrollScreenNormalizerHandler;
import de.ixlevia.fancymenu.util.rendering.ui.theme.themes.UIThemes;
import de.ixlevia.fancymenu.util.resource.ResourceHandlers;
import de.ixlevia.fancymenu.util.window.WindowHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tears down and rebuilds the runtime-state of FancyMenu when the active profile changes.
 * <p>
 * Everything that is built from files gets torn down in {@link #suspend(PiPWindow)} and
 * rebuilt against the files of the active profile in {@link #resume(boolean)}.
 * <p>
 * While a switch is in progress, {@link #isSuspended()} returns {@code true}.
 */
public final class ProfileRuntimeReloader {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set at the start of suspend and cleared in resume before finishFancyMenuReload runs.
     */
    private static boolean suspended = false;

    private ProfileRuntimeReloader() {
    }

    /**
     * Phase 1 of a profile-switch. Closes windows, tears down the current layer and stops everything that is running.<br><br>
     *
     * Returns the result of flushing the variables, or {@code true} if already suspended.
     */
    public static boolean suspend(@Nullable PiPWindow keepOpenWindow) {
        // A repeated suspend does nothing and flushes no variables again.
        if (suspended) return true;
        LOGGER.info("[FANCYMENU] Suspending FancyMenu for a profile switch..");
        // Set before the teardown, so isSuspended is already true while windows close and the
        // screen re-inits.
        suspended = true;

        //Close all open windows except the given one and its children
        closeWindowsExcept(keepOpenWindow);

        //Tear down the running layer together with its elements and menu backgrounds
        Screen screen = ScreenUtils.getScreen();
        if (screen != null) {
            ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen(screen);
            if (layer != null) {
                // Backgrounds and elements are notified before resetLayer, while the layer still
                // holds them.
                layer.layoutBase.menuBackgrounds.forEach(MenuBackground::onDisableOrRemove);
                layer.allElements.forEach(AbstractElement::onDestroyElement);
                layer.resetLayer();
            }
        }

        //Disable screen customization and re-init the current screen without it
        ScreenCustomization.setScreenCustomizationEnabled(false);
        // Runs after customization is disabled, so the current screen is rebuilt without any
        // layout.
        ScreenCustomization.reInitCurrentScreen();

        //Stop everything that is still running and flush the current variable-values
        SchedulerHandler.stopAllSchedulers();
        AnimationControllerHandler.stopAllAnimations();
        AudioElementBuilder.stopAllActiveAudios();
        RemoteServerConnectionManager.closeAllConnections();
        ResourceHandlers.reloadAll();
        // The flush result is passed through to the caller unchanged.
        return VariableHandler.flush();
    }

    /**
     * Phase 2 of a profile-switch, after {@link #suspend(PiPWindow)}.<br>
     * Loads the files of the active profile into the runtime-state and enables FancyMenu again.
     *
     * @param profileChanged {@code true} if a new profile was selected, so a fresh screen gets opened.<br>
     *                       {@code false} if only the current screen should be re-inited.
     */
    public static void resume(boolean profileChanged) {
        // Calling resume without a prior suspend does nothing.
        if (!suspended) return;
        LOGGER.info("[FANCYMENU] Reloading FancyMenu with the files of the active profile..");

        //Ensure all required directories of the profile exist
        recreateDirectories();

        LegacyHandler.updateCheckList();

        //Reload the options-file
        FancyMenu.reloadOptions();

        //Reload all variables
        VariableHandler.init();

        //Reload all file-based handlers
        UIThemes.reloadThemes();
        CustomLocalsHandler.loadLocalizations();
        ListenerHandler.reload();
        VideoElementController.reload();
        AudioElementController.reload();
        AnimationControllerStateController.reload();
        ScrollScreenNormalizerHandler.reload();
        FmDataServerListenerHandler.reload();
        FmDataWelcomeDataHandler.reload();

        //Reset caches
        OncePerSessionRequirement.clearSeenInstances();
        // Once-per-session and cooldown state from the previous profile is dropped, so
        // requirements start fresh for the new one.
        RequirementContainer.clearCooldownCache();
        FileTextPlaceholder.clearCache();
        RandomTextPlaceholder.clearCache();

        //Reload custom GUIs and layouts
        CustomGuiHandler.reloadFromFile();
        LayoutHandler.init();

        //Re-apply the window-icon of the profile
        if (WindowHandler.isCustomWindowIconEnabled()) {
            WindowHandler.updateCustomWindowIcon();
        } else {
            WindowHandler.resetWindowIcon();
        }

        //Reload schedulers and enable screen customization again
        SchedulerHandler.reload();
        // Customization is enabled only after every handler above has reloaded, so no screen gets
        // customized from a partly loaded state.
        ScreenCustomization.setScreenCustomizationEnabled(true);

        // Cleared before finishFancyMenuReload and the screen change, so code reacting to them
        // sees isSuspended as false.
        suspended = false;
        ScreenCustomization.finishFancyMenuReload(false);

        if (profileChanged) {
            openFreshScreen();
        } else {
            ScreenCustomization.reInitCurrentScreen();
        }
    }

    public static boolean isSuspended() {
        return suspended;
    }

    private static void recreateDirectories() {
        // Runs first, so the loaders in resume find all profile folders in place.
        FileUtils.createDirectory(FancyMenu.MOD_DIR);
        FileUtils.createDirectory(LayoutHandler.LAYOUT_DIR);
        FileUtils.createDirectory(LayoutHandler.ASSETS_DIR);
        FileUtils.createDirectory(PanoramaHandler.PANORAMA_DIR);
        FileUtils.createDirectory(SlideshowHandler.SLIDESHOW_DIR);
        FileUtils.createDirectory(UIThemes.THEME_DIR);
        FileUtils.createDirectory(AbstractLayoutEditorWidgetBuilder.WIDGET_SETTINGS_DIR);
    }

    private static void openFreshScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        Screen current = ScreenUtils.getScreen();
        // Outside a world a new title screen opens. In a world, a custom GUI is replaced by a
        // pause screen. Any other screen is just re-inited.
        if (minecraft.level == null) {
            //Not in a world: open a new title screen
            ScreenUtils.setScreen(new TitleScreen());
        } else if (current instanceof CustomGuiBaseScreen) {
            //A custom GUI is open: replace it with a pause screen
            ScreenUtils.setScreen(new PauseScreen(true));
        } else {
            ScreenCustomization.reInitCurrentScreen();
        }
    }

    private static void closeWindowsExcept(@Nullable PiPWindow keepOpenWindow) {
        // Iterates over a copy because closing windows changes the handler's list of open windows.
        List<PiPWindow> windows = new ArrayList<>(PiPWindowHandler.INSTANCE.getOpenWindows());
        for (PiPWindow window : windows) {
            // With a null keepOpenWindow, every window gets closed.
            if ((window != keepOpenWindow) && !isChildOf(window, keepOpenWindow)) {
                //Remove the close check so the window gets closed without asking
                window.setCloseWindowCheck(null);
                PiPWindowHandler.INSTANCE.closeWindow(window);
            }
        }
    }

    /**
     * Walks the whole parent chain, so grandchildren count as children too. A null parent always
     * gives false.
     */
    private static boolean isChildOf(@NotNull PiPWindow window, @Nullable PiPWindow parent) {
        if (parent == null) return false;
        PiPWindow current = window.getParentWindow();
        while (current != null) {
            if (current == parent) return true;
            current = current.getParentWindow();
        }
        return false;
    }

}
