/*
 * Drives the window title through a controller built from callbacks for the option text,
 * placeholder detection, readiness, placeholder replacement and a title refresh, and sets the
 * window icon from a file in the mod folder. placeholdersReady is false until init runs and is
 * handed to the controller as its readiness. init sets it, adds the per-tick title refresh, and
 * applies the title and the icon once.
 */
package de.ixlevia.fancymenu.util.window;

import com.mojang.blaze3d.platform.NativeImage;
import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import net.minecraft.client.Minecraft;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The game window: GUI scale, the custom window title (placeholders resolved, refreshed every
 * tick by a {@link CustomWindowTitleController}) and the custom window icon.
 */
public class WindowHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Read through a supplier, so the controller always sees the current value and not the value
     * at construction.
     */
    private static boolean placeholdersReady = false;

    /**
     * Each callback is read when the controller uses it, so option changes show without rebuilding
     * the controller.
     */
    private static final CustomWindowTitleController TITLE_CONTROLLER = new CustomWindowTitleController(
            () -> FancyMenu.getOptions().customWindowTitle.getValue(),
            PlaceholderParser::containsPlaceholders,
            () -> placeholdersReady,
            PlaceholderParser::replacePlaceholders,
            () -> Minecraft.getInstance().updateTitle());

    /** Called by the mod's start: placeholders resolve from now on, and the title follows them every tick. */
    public static void init() {
        placeholdersReady = true;
        // A new listener is added on every call, so calling init twice refreshes the title twice
        // per tick.
        EventHandler.INSTANCE.registerListener(event -> TITLE_CONTROLLER.tick(), ClientTickEvent.Post.class);
        Minecraft.getInstance().updateTitle();
        // With the option off, the icon is left alone and the window keeps the one it has.
        if (isCustomWindowIconEnabled()) {
            updateCustomWindowIcon();
        }
    }

    /**
     * @return The custom window title, or {@code null} to keep the game's own title.
     */
    @Nullable
    public static String getCustomWindowTitle() {
        return TITLE_CONTROLLER.createTitle();
    }

    public static double getGuiScale() {
        return Minecraft.getInstance().getWindow().getGuiScale();
    }

    public static boolean isCustomWindowIconEnabled() {
        return FancyMenu.getOptions().showCustomWindowIcon.getValue();
    }

    /** Sets the custom icon file as window icon, or the game's icon when the file can't be read. */
    public static void updateCustomWindowIcon() {
        // The icon always comes from window_icon.png in the mod folder.
        File file = new File(FancyMenu.MOD_DIR, "window_icon.png");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            Minecraft.getInstance().getWindow().setIcon(NativeImage.read(in));
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to set the custom window icon: " + file, ex);
            resetWindowIcon();
        }
    }

    public static void resetWindowIcon() {
        // Passing null is how this class asks for the game's own icon.
        Minecraft.getInstance().getWindow().setIcon(null);
    }

}
