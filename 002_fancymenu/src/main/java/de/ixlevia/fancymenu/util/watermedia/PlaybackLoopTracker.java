package de.ixlevia.fancymenu.util.watermedia;

/**
 * Tracks how much of a media stream has been played in the current pass and whether playback
 * restarted after that pass was played through.
 */
public final class PlaybackLoopTracker {

    static final long MAX_RESTART_TOLERANCE_MS = 100L;
    static final long MAX_UNPLAYED_MS = 1000L;

    private volatile long lastTimeMs = -1L;
    private volatile long playedMs = 0L;
    private volatile int completedLoops = 0;

    /**
     * @param timeMs current media time
     * @param durationMs current media duration, may be {@code 0} if unknown
     * @return true if this update completed a played-through loop
     */
    public boolean update(final long timeMs, final long durationMs) {
        final long currentTimeMs = Math.max(0L, timeMs);
        final long previousTimeMs = this.lastTimeMs;
        this.lastTimeMs = currentTimeMs;

        // The first update after a restart only records a baseline.
        if (previousTimeMs < 0L) {
            return false;
        }

        final long restartToleranceMs = durationMs > 0L
                ? Math.min(MAX_RESTART_TOLERANCE_MS, durationMs / 2L)
                : MAX_RESTART_TOLERANCE_MS;

        // Time moving forward, or back by no more than the tolerance, counts as playback, and a
        // small step back adds nothing. With a 150 ms duration the tolerance is 75 ms.
        if (previousTimeMs <= currentTimeMs + restartToleranceMs) {
            this.playedMs += Math.max(0L, currentTimeMs - previousTimeMs);
            return false;
        }

        final boolean completed = this.isPlayedThrough(durationMs);
        this.playedMs = 0L;
        if (completed) {
            this.completedLoops++;
        }
        return completed;
    }

    public boolean isPlayedThrough(final long durationMs) {
        if (durationMs <= 0L) {
            return false;
        }

        // A 10000 ms stream needs 9000 ms played, and a 1200 ms stream needs 600 ms.
        final long playThroughToleranceMs = Math.min(MAX_UNPLAYED_MS, durationMs / 2L);
        return this.playedMs >= durationMs - playThroughToleranceMs;
    }

    public int getCompletedLoops() {
        return this.completedLoops;
    }

    public void restartPass() {
        this.lastTimeMs = -1L;
        this.playedMs = 0L;
    }

    public void reset() {
        this.restartPass();
        this.completedLoops = 0;
    }

}
