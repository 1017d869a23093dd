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
import de.ixlevia.fancymenu.customization.element.elements.checkbox.CheckboxStatesHandler;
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
 * Suspends and reloads FancyMenu around a profile change, so the runtime matches the files of the active profile.
 * <p>
 * While suspended, screen customization is disabled, PiP windows get closed (except a kept one and its children)
 * and all runtime processes that originated from the active profile get stopped.
 */
public final class ProfileRuntimeReloader {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Pairs suspend and resume: suspend only acts when this is false and resume only when it is
     * true, so repeated calls of either one do nothing.
     */
    private static boolean suspended = false;

    private ProfileRuntimeReloader() {
    }

    /**
     * Takes down everything driven by the active profile. Returns true when already suspended, otherwise the result
     * of flushing the variables.
     *
     * @param keepOpenWindow A PiP window to keep open (together with its child windows) when closing all other windows.
     */
    public static boolean suspend(@Nullable PiPWindow keepOpenWindow) {
        // A second suspend returns true right away, without closing windows, tearing down or
        // flushing again.
        if (suspended) return true;
        LOGGER.info("[FANCYMENU] Suspending FancyMenu for a profile switch..");
        // Set before any teardown step, so isSuspended already reports true while the steps below
        // run.
        suspended = true;
        // Close every PiP window except the kept one and its children
        closeWindowsExcept(keepOpenWindow);
        // Take down all active runtime processes of the current screen
        Screen screen = ScreenUtils.getScreen();
        if (screen != null) {
            ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen(screen);
            if (layer != null) {
                // Backgrounds and elements get their disable and destroy hooks before resetLayer,
                // while the layer still holds them.
                layer.layoutBase.menuBackgrounds.forEach(MenuBackground::onDisableOrRemove);
                layer.allElements.forEach(AbstractElement::onDestroyElement);
                layer.resetLayer();
            }
        }
        // Disable screen customizations and init the current screen as vanilla screen
        ScreenCustomization.setScreenCustomizationEnabled(false);
        // Runs after customization got disabled, so the screen comes back without its layer.
        ScreenCustomization.reInitCurrentScreen();
        // Stop all runtime processes that originated from the active profile directory
        SchedulerHandler.stopAllSchedulers();
        AnimationControllerHandler.stopAllAnimations();
        AudioElementBuilder.stopAllActiveAudios();
        RemoteServerConnectionManager.closeAllConnections();
        // Drop cached resources
        ResourceHandlers.reloadAll();
        // Flush variables to disk
        return VariableHandler.flush();
    }

    /**
     * Reloads FancyMenu with the data of the active profile and re-initializes the screen. Does nothing when the
     * runtime wasn't suspended.
     *
     * @param profileChanged When true, a fresh screen gets opened instead of only re-initializing the current one.
     */
    public static void resume(boolean profileChanged) {
        if (!suspended) return;
        LOGGER.info("[FANCYMENU] Reloading FancyMenu with the files of the active profile..");
        // Runs first, so every directory exists before any loader below reads from it, even when
        // the new profile lacks some of them.
        recreateDirectories();
        // Update the legacy check list and load all options of the new profile
        LegacyHandler.updateCheckList();
        FancyMenu.reloadOptions();
        // Re-init systems driven by files of the active profile
        VariableHandler.init();
        UIThemes.reloadThemes();
        CustomLocalsHandler.loadLocalizations();
        ListenerHandler.reload();
        VideoElementController.reload();
        AudioElementController.reload();
        AnimationControllerStateController.reload();
        ScrollScreenNormalizerHandler.reload();
        CheckboxStatesHandler.reload();
        FmDataServerListenerHandler.reload();
        FmDataWelcomeDataHandler.reload();
        OncePerSessionRequirement.clearSeenInstances();
        RequirementContainer.clearCooldownCache();
        FileTextPlaceholder.clearCache();
        RandomTextPlaceholder.clearCache();
        CustomGuiHandler.reloadFromFile();
        LayoutHandler.init();
        // One of both branches always runs, so the window icon follows the setting of the new
        // profile either way.
        if (WindowHandler.isCustomWindowIconEnabled()) {
            WindowHandler.updateCustomWindowIcon();
        } else {
            WindowHandler.resetWindowIcon();
        }
        // Schedulers are reloaded before screen customizations get re-enabled
        SchedulerHandler.reload();
        ScreenCustomization.setScreenCustomizationEnabled(true);
        // Cleared only after every init step above went through. If one of them throws, the
        // runtime stays suspended and a later resume runs the whole reload again.
        suspended = false;
        ScreenCustomization.finishFancyMenuReload(false);
        // Make the screen reflect the new layer
        if (profileChanged) {
            // A changed profile gets a new screen. An unchanged one keeps its screen and only
            // re-initializes it.
            openFreshScreen();
        } else {
            ScreenCustomization.reInitCurrentScreen();
        }
    }

    public static boolean isSuspended() {
        return suspended;
    }

    private static void recreateDirectories() {
        FileUtils.createDirectory(FancyMenu.MOD_DIR);
        FileUtils.createDirectory(LayoutHandler.LAYOUT_DIR);
        FileUtils.createDirectory(LayoutHandler.ASSETS_DIR);
        FileUtils.createDirectory(PanoramaHandler.PANORAMA_DIR);
        FileUtils.createDirectory(SlideshowHandler.SLIDESHOW_DIR);
        FileUtils.createDirectory(UIThemes.THEME_DIR);
        FileUtils.createDirectory(AbstractLayoutEditorWidgetBuilder.WIDGET_SETTINGS_DIR);
    }

    /**
     * Opens the title screen when no world is loaded, replaces an open custom GUI with the pause menu when a world is
     * loaded, and otherwise re-initializes the current screen.
     */
    private static void openFreshScreen() {

        Minecraft minecraft = Minecraft.getInstance();
        Screen current = ScreenUtils.getScreen();

        if (minecraft.level == null) {
            ScreenUtils.setScreen(new TitleScreen());
        } else if (current instanceof CustomGuiBaseScreen) {
            ScreenUtils.setScreen(new PauseScreen(true));
        } else {
            ScreenCustomization.reInitCurrentScreen();
        }

    }

    private static void closeWindowsExcept(@Nullable PiPWindow keepOpenWindow) {
        // Iterates a copy, so closing windows inside the loop can't disturb the handler's own
        // collection.
        List<PiPWindow> windows = new ArrayList<>(PiPWindowHandler.INSTANCE.getOpenWindows());
        for (PiPWindow window : windows) {
            // Only keep the kept window open (and its child windows, because they belong to it)
            if ((window == keepOpenWindow) || isChildOf(window, keepOpenWindow)) continue;
            // Remove the close check, so the window closes without it
            window.setCloseWindowCheck(null);
            PiPWindowHandler.INSTANCE.closeWindow(window);
        }
    }

    /**
     * Follows the whole parent chain, so grandchildren and deeper descendants of the parent count
     * as children too. A null parent never matches.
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
