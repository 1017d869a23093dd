package de.ixlevia.fancymenu.util.window;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class LoadingOverlayResizeTaskGateTest {

    private final AtomicLong clock = new AtomicLong();
    private final LoadingOverlayResizeTaskGate gate = new LoadingOverlayResizeTaskGate(this.clock::get);

    @Test
    void resizeUnderTheOverlayHoldsTasksUntilAFrameShowsAtTheNewSize() {
        // Before any frame presented, a resize doesn't close the gate.
        this.gate.onDisplayResized(true, 800, 600);
        assertTrue(this.gate.shouldRunTasks(true));
        this.gate.onFramePresenting(640, 480);
        this.gate.onDisplayResized(true, 800, 600);
        assertFalse(this.gate.shouldRunTasks(true));
        // A frame at the stale size keeps the gate closed, one at the new size opens it once.
        this.gate.onFramePresenting(640, 480);
        assertFalse(this.gate.shouldRunTasks(true));
        this.gate.onFramePresenting(800, 600);
        assertTrue(this.gate.shouldRunTasks(true));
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
        this.clock.addAndGet(LoadingOverlayResizeTaskGate.TIMEOUT_NANOS - 1);
        assertFalse(this.gate.shouldRunTasks(true));
        this.clock.addAndGet(1);
        assertTrue(this.gate.shouldRunTasks(true));
        // Further resizes are ignored while this overlay lasts, but close the gate under the next one.
        this.gate.onFullscreenSwitch(true, 1024, 768);
        assertTrue(this.gate.shouldRunTasks(true));
        assertTrue(this.gate.shouldRunTasks(false));
        this.gate.onFullscreenSwitch(true, 1024, 768);
        assertFalse(this.gate.shouldRunTasks(true));
    }

}
