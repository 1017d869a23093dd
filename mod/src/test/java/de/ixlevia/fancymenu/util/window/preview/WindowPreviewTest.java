/*
 * Runs a window preview end to end inside the running test game. It builds WindowPreview through
 * its non-public constructor, from a config read out of a map instead of the process environment,
 * and registers it for events. It then ticks the game until the game stops or 2000 ticks pass. The
 * finally block puts the shared game back before any assertion runs: the running flag, open PiP
 * windows, window size, GUI scale and title screen. This way a failed run cannot leave the game
 * stopped. The test then checks that no failures were counted and that a screenshot taken at 0.5 s
 * was written to the temp folder.
 */
package de.ixlevia.fancymenu.util.window.preview;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class WindowPreviewTest {

    @Test
    void previewOpensTheEditorWindowReplaysInputWritesItsScreenshotAndStopsTheGame(@TempDir Path out) throws Exception {
        Minecraft minecraft = TestGame.start();
        // What startIfRequested reads from the environment: the set_list value editor, a click
        // into it, typed text and a screenshot.
        Map<String, String> environment = Map.of(WindowPreviewConfig.ENV_TARGET, "action:set_list",
                WindowPreviewConfig.ENV_OUTPUT, out.toString(), WindowPreviewConfig.ENV_INPUT, "0.1:click:480,270;0.3:type:fruits",
                WindowPreviewConfig.ENV_SHOTS, "0.5");
        Constructor<WindowPreview> constructor = WindowPreview.class.getDeclaredConstructor(WindowPreviewConfig.class, String.class);
        constructor.setAccessible(true);
        WindowPreview preview = constructor.newInstance(WindowPreviewConfig.read(environment::get), null);
        EventHandler.INSTANCE.registerListenersOf(preview);
        boolean stopped;
        try {
            // The loop ends as soon as the game stops, or at the latest after 2000 ticks. The
            // short sleep lets real time pass between ticks, so the timed input and the shot can
            // come due.
            for (int tick = 0; (tick < 2000) && minecraft.isRunning(); tick++) {
                TestGame.runTicks(1);
                Thread.sleep(2L);
            }
        } finally {
            // This must be read before the running flag is forced back to true below; otherwise
            // the assertion would always see a running game.
            stopped = !minecraft.isRunning();
            // The game of the other tests runs on.
            Field running = Minecraft.class.getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(minecraft, true);
            EventHandler.INSTANCE.unregisterListenersOf(preview);
            // A copy of the open windows is iterated, so closing them cannot change the collection
            // being looped over.
            java.util.List.copyOf(PiPWindowHandler.INSTANCE.getOpenWindows()).forEach(PiPWindowHandler.INSTANCE::closeWindow);
            minecraft.options.guiScale().set(1);
            minecraft.getWindow().setWindowed(1280, 720);
            minecraft.options.guiScale().set(0);
            minecraft.setScreen(new TitleScreen());
        }
        assertTrue(stopped, "the preview stops the game when done");
        Field failures = WindowPreview.class.getDeclaredField("failures");
        failures.setAccessible(true);
        assertEquals(0, ((AtomicInteger) failures.get(preview)).get());
        try (java.util.stream.Stream<Path> files = Files.list(out)) {
            assertTrue(files.anyMatch(file -> file.toString().endsWith("_000.50s.png")));
        }
    }

}
