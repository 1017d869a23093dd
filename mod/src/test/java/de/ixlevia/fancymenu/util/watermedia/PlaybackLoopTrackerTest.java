/*
 * Checks that PlaybackLoopTracker reports a loop only when the time jumps back after most of a
 * pass has played. Seed samples, small jitter and early seeks are not loops, and getCompletedLoops
 * counts the loops reported.
 */
package de.ixlevia.fancymenu.util.watermedia;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PlaybackLoopTrackerTest {

    @Test
    void aBackwardJumpCountsAsLoopOnlyAfterThePassPlayedThrough() {
        PlaybackLoopTracker tracker = new PlaybackLoopTracker(true);
        // The first sample only seeds; small backward jitter is no restart.
        assertFalse(tracker.update(5000, 10000));
        assertFalse(tracker.update(4950, 10000));
        assertFalse(tracker.update(9990, 10000));
        // 5040 ms played of 10000: a seek back to the start is no loop.
        assertFalse(tracker.update(0, 10000));
        // Forward samples from 1000 to 9000 ms build up the played time of the new pass.
        for (long time = 1000; time <= 9500; time += 1000) {
            assertFalse(tracker.update(time, 10000));
        }
        // The jump back to 100 after about 9000 ms of play counts as a loop, and the count becomes
        // 1.
        assertTrue(tracker.update(100, 10000));
        assertEquals(1, tracker.getCompletedLoops());
    }

}
