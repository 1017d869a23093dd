/*
 * Runs the decoration overlay preview inside the test game. The preview is built through its
 * private constructor with a config read from a fixed environment map and registered for events,
 * and the game then ticks until the preview stops it. Afterwards the running flag, window size,
 * GUI scale and screen are restored for the other tests, and the failure counter and the written
 * screenshot are checked.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.preview;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class DecorationOverlayPreviewTest {

    @Test
    void previewShowsTheOverlayWritesItsScreenshotAndStopsTheGame(@TempDir Path out) throws Exception {
        Minecraft minecraft = TestGame.start();
        // What startIfRequested reads from the environment.
        Map<String, String> environment = Map.of(DecorationOverlayPreviewConfig.ENV_OVERLAY, "snow",
                DecorationOverlayPreviewConfig.ENV_OUTPUT, out.toString(), DecorationOverlayPreviewConfig.ENV_SHOTS, "0.5");
        // The constructor is private, so it is reached by reflection; the second argument is
        // passed as null.
        Constructor<DecorationOverlayPreview> constructor = DecorationOverlayPreview.class.getDeclaredConstructor(DecorationOverlayPreviewConfig.class, String.class);
        constructor.setAccessible(true);
        // environment::get serves as the lookup, so any key missing from the map reads as null.
        DecorationOverlayPreview preview = constructor.newInstance(DecorationOverlayPreviewConfig.read(environment::get), null);
        EventHandler.INSTANCE.registerListenersOf(preview);
        boolean stopped;
        try {
            // At most 2000 ticks of about 2 ms each; the loop ends early as soon as the preview
            // stops the game.
            for (int tick = 0; (tick < 2000) && minecraft.isRunning(); tick++) {
                TestGame.runTicks(1);
                Thread.sleep(2L);
            }
        } finally {
            // Read here, before the running flag is set back to true below, which would otherwise
            // hide the stop.
            stopped = !minecraft.isRunning();
            // The game of the other tests runs on.
            Field running = Minecraft.class.getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(minecraft, true);
            EventHandler.INSTANCE.unregisterListenersOf(preview);
            // The GUI scale is 1 while the window is resized to 1280x720, and is then set back to
            // 0, the automatic scale.
            minecraft.options.guiScale().set(1);
            minecraft.getWindow().setWindowed(1280, 720);
            minecraft.options.guiScale().set(0);
            minecraft.setScreen(new TitleScreen());
        }
        assertTrue(stopped, "the preview stops the game when done");
        Field failures = DecorationOverlayPreview.class.getDeclaredField("failures");
        failures.setAccessible(true);
        assertEquals(0, ((AtomicInteger) failures.get(preview)).get());
        // One image pixel a GUI pixel: 480x270 at GUI scale 4.
        BufferedImage shot = ImageIO.read(out.resolve("snow_default_000.50s.png").toFile());
        assertEquals(480, shot.getWidth());
        assertEquals(270, shot.getHeight());
    }

}
