/*
 * Checks LoadingOverlayResizeTaskGate, which decides whether queued tasks may run while a loading
 * overlay is shown. A resize or fullscreen switch under the overlay closes it until a frame is
 * presented at the new size or a timeout passes. The gate reads time from an injected clock, here
 * an AtomicLong that the tests advance, so the timeout boundary is exact. The last case applies
 * the same rule inside the started game with a real overlay, a window resize and a deferred task.
 */
package de.ixlevia.fancymenu.util.window;

import com.mojang.blaze3d.platform.Window;
import de.ixlevia.fancymenu.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class LoadingOverlayResizeTaskGateTest {

    /**
     * Nanoseconds the gate reads; the value stays at zero until a test adds to it.
     */
    private final AtomicLong clock = new AtomicLong();
    private final LoadingOverlayResizeTaskGate gate = new LoadingOverlayResizeTaskGate(this.clock::get);

    @Test
    void resizeUnderTheOverlayHoldsTasksUntilAFrameShowsAtTheNewSize() {
        // Before any frame presented, a resize doesn't close the gate.
        this.gate.onDisplayResized(true, 800, 600);
        // No frame size is known yet, so the resize has nothing to compare against.
        assertTrue(this.gate.shouldRunTasks(true));
        this.gate.onFramePresenting(640, 480);
        this.gate.onDisplayResized(true, 800, 600);
        assertFalse(this.gate.shouldRunTasks(true));
        // A frame at the stale size keeps the gate closed, one at the new size opens it once.
        this.gate.onFramePresenting(640, 480);
        assertFalse(this.gate.shouldRunTasks(true));
        this.gate.onFramePresenting(800, 600);
        assertTrue(this.gate.shouldRunTasks(true));
        // A fullscreen switch closes the gate again even though the size matches the last frame.
        this.gate.onFullscreenSwitch(true, 800, 600);
        assertFalse(this.gate.shouldRunTasks(true));
        // Without the overlay the tasks always run and the gate resets.
        assertTrue(this.gate.shouldRunTasks(false));
        assertTrue(this.gate.shouldRunTasks(true));
    }

    @Test
    void timeoutLetsTasksRunUntilTheOverlayEnds() {
        this.gate.onFullscreenSwitch(true, 800, 600);
        assertFalse(this.gate.shouldRunTasks(true));
        // One nanosecond short of TIMEOUT_NANOS still holds the tasks; reaching it exactly opens
        // the gate.
        this.clock.addAndGet(LoadingOverlayResizeTaskGate.TIMEOUT_NANOS - 1);
        assertFalse(this.gate.shouldRunTasks(true));
        this.clock.addAndGet(1);
        assertTrue(this.gate.shouldRunTasks(true));
        // Further resizes are ignored while this overlay lasts, but close the gate under the next one.
        this.gate.onFullscreenSwitch(true, 1024, 768);
        assertTrue(this.gate.shouldRunTasks(true));
        // A call without the overlay ends this overlay's timed-out state, so the next switch
        // closes the gate.
        assertTrue(this.gate.shouldRunTasks(false));
        this.gate.onFullscreenSwitch(true, 1024, 768);
        assertFalse(this.gate.shouldRunTasks(true));
    }

    @Test
    void inTheGameAResizeUnderTheLoadingOverlayHoldsADeferredTaskUntilAFramePresentsAtTheNewSize() {
        Minecraft minecraft = TestGame.start();
        Window window = minecraft.getWindow();
        int width = window.getWidth();
        int height = window.getHeight();
        AtomicInteger runs = new AtomicInteger();
        // Installs a loading overlay; the first tick presents a frame at the old size.
        minecraft.gui.setOverlay(new LoadingOverlay());
        try {
            TestGame.runTicks(1);
            // Grows the window by 160 by 90, then queues a task on the game's executor.
            window.setWindowed(width + 160, height + 90);
            minecraft.execute(runs::incrementAndGet);
            // This frame holds the task back and presents at the new size, so the next one runs it.
            TestGame.runTicks(1);
            assertEquals(0, runs.get());
            TestGame.runTicks(1);
            assertEquals(1, runs.get());
        } finally {
            // Removes the overlay and restores the size for later cases.
            minecraft.gui.setOverlay(null);
            window.setWindowed(width, height);
        }
        // Without the overlay, a queued task runs on the next tick.
        minecraft.execute(runs::incrementAndGet);
        TestGame.runTicks(1);
        assertEquals(2, runs.get());
    }

}
