package de.ixlevia.fancymenu.util.watermedia;

/**
 * Counts loops from WATERMeDIA playback-time samples.
 *
 * A loop is counted when the playback time jumps backward by more than the restart tolerance.
 * Positive deltas are summed to decide whether the previous pass was played through.
 */
public final class PlaybackLoopTracker {

    static final long MAX_RESTART_TOLERANCE_MS = 100L;
    static final long MAX_UNPLAYED_MS = 1000L;

    private final boolean requirePlayedThrough;
    private volatile long lastTimeMs = -1L;
    private volatile long playedMs = 0L;
    private volatile int completedLoops = 0;

    public PlaybackLoopTracker(boolean requirePlayedThrough) {
        this.requirePlayedThrough = requirePlayedThrough;
    }

    public boolean update(long timeMs, long durationMs) {

        long now = Math.max(0L, timeMs);
        long last = this.lastTimeMs;
        this.lastTimeMs = now;

        //Ignore the seed sample so a start seek cannot be mistaken for a restart.
        if (last < 0L) return false;

        // The restart tolerance is half the duration, capped at 100 ms. With 150 ms it is 75 ms,
        // so a backward jump of 80 ms counts as a restart.
        long tolerance = (durationMs > 0L) ? Math.min(MAX_RESTART_TOLERANCE_MS, durationMs / 2L) : MAX_RESTART_TOLERANCE_MS;
        // Smaller backward jitter is not a restart and adds no played time.
        if (last <= now + tolerance) {
            this.playedMs += Math.max(0L, now - last);
            return false;
        }

        boolean playedThrough = !this.requirePlayedThrough || this.isPlayedThrough(durationMs);
        // Played time is reset on every restart, whether or not it is counted, so each pass is
        // measured on its own.
        this.playedMs = 0L;
        if (playedThrough) this.completedLoops++;
        return playedThrough;
    }

    public boolean isPlayedThrough(long durationMs) {
        if (durationMs <= 0L) return false;
        // Up to one second, or half the duration, may go unplayed. A 10000 ms clip needs 9000 ms
        // played, and a 1200 ms clip needs 600 ms.
        return this.playedMs >= durationMs - Math.min(MAX_UNPLAYED_MS, durationMs / 2L);
    }

    public int getCompletedLoops() {
        return this.completedLoops;
    }

    /**
     * Starts a new measuring pass without resetting the completed loops.
     */
    public void restartPass() {
        this.lastTimeMs = -1L;
        this.playedMs = 0L;
    }

    public void reset() {
        this.restartPass();
        this.completedLoops = 0;
    }

}
