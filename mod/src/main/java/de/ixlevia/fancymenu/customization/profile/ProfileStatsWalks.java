package de.ixlevia.fancymenu.customization.profile;

import de.ixlevia.fancymenu.util.threading.MainThreadTaskExecutor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the slow profile stats walks off the game's main thread, on a thread of their own per walk. Walks get
 * cancelled cooperatively through their {@link ProfileTaskProgress}.
 */
final class ProfileStatsWalks {

    private static final Logger LOGGER = LogManager.getLogger();

    /**How long {@link #stopAll()} waits for the walk threads to stop, before it gives up waiting on them.*/
    private static final long STOP_TIMEOUT_MS = 500L;

    /**Thread -> task of all running walks, used to cancel them.*/
    private static final Map<Thread, ProfileTaskProgress> RUNNING = new ConcurrentHashMap<>();

    private ProfileStatsWalks() {
    }

    /**
     * Walks the given profile directory on a new thread to measure its size and count its layouts. The result is
     * handed over to the given callback on the main thread (before the next client tick). When the walk gets
     * cancelled, the callback receives {@code null}.
     *
     * @param filter A filter for the walked paths.
     */
    static void start(@NotNull Path directory, @NotNull Predicate<Path> filter, @NotNull Consumer<ProfileTasks.ProfileStats> callback) {
        // One cancellation token per walk, which stopAll reaches through RUNNING.
        ProfileTaskProgress cancellation = new ProfileTaskProgress();
        Thread thread = new Thread(() -> {
            ProfileTasks.ProfileStats stats = null;
            try {
                // Measure the size of the profile directory, but stop the walk as soon as the task got cancelled
                long size = 0L;
                try {
                    size = ProfileFiles.measureSize(directory, filter, cancellation);
                } catch (CancellationException ex) {
                    // Rethrown so a cancelled walk skips the layout count and the callback gets
                    // null. Any other failure is only logged and the stats keep a size of 0.
                    throw ex;
                } catch (Exception ex) {
                    LOGGER.warn("[FANCYMENU] Failed to measure profile: " + directory, ex);
                }
                // countLayouts can also throw CancellationException, which the outer catch turns
                // into a null result.
                stats = new ProfileTasks.ProfileStats(size, ProfileTasks.countLayouts(directory, cancellation));
            } catch (CancellationException ignored) {
                // The task got cancelled in the middle of the walk
            } finally {
                // Runs whether the walk finished, got cancelled or failed, so stopAll never waits
                // on a finished walk.
                RUNNING.remove(Thread.currentThread());
            }
            ProfileTasks.ProfileStats result = stats;
            MainThreadTaskExecutor.executeInMainThread(() -> callback.accept(result), MainThreadTaskExecutor.ExecuteTiming.PRE_CLIENT_TICK);
        }, "FancyMenu-ProfileStats");
        // A daemon thread, so a running walk never keeps the JVM from exiting.
        thread.setDaemon(true);
        // Registered before start, so the thread's own removal in its finally block can't run
        // before this put and leave a stale entry behind.
        RUNNING.put(thread, cancellation);
        thread.start();
    }

    /**
     * Asks all running walks to stop and waits up to {@link #STOP_TIMEOUT_MS} for them to stop.
     */
    static void stopAll() {
        if (RUNNING.isEmpty()) return;
        // Snapshot, because walk threads remove themselves from RUNNING while this runs.
        List<Map.Entry<Thread, ProfileTaskProgress>> walks = new ArrayList<>(RUNNING.entrySet());
        walks.forEach(entry -> entry.getValue().requestCancel());
        // A thread that doesn't stop in time is only logged, not forced to stop
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(STOP_TIMEOUT_MS);
        for (Map.Entry<Thread, ProfileTaskProgress> walk : walks) {
            Thread thread = walk.getKey();
            long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            // Once the deadline has passed, threads aren't joined any more, only checked.
            if (remainingMs > 0) {
                try {
                    thread.join(remainingMs);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag and stops waiting. The remaining walks don't get
                    // checked.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (thread.isAlive()) {
                LOGGER.warn("[FANCYMENU] A profile walk didn't stop in time, so it might still have profile files open.");
            }
        }
    }

}
