/*
 * Collects tasks in two concurrent queues and runs them from the client tick listeners, one queue
 * at the start of the tick and one at the end. Any thread may add tasks, but they only run on
 * whichever thread fires the tick events, in the order they were added.
 */
package de.ixlevia.fancymenu.util.threading;

import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.event.acara.EventListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs tasks from any thread on the game's thread, at the start or the end of the next client tick.
 */
public class MainThreadTaskExecutor {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Queue<Runnable> PRE_TICK_TASKS = new ConcurrentLinkedQueue<>();
    private static final Queue<Runnable> POST_TICK_TASKS = new ConcurrentLinkedQueue<>();

    /**
     * Any timing other than PRE_CLIENT_TICK goes to the end-of-tick queue.
     */
    public static void executeInMainThread(@NotNull Runnable task, @NotNull ExecuteTiming timing) {
        (timing == ExecuteTiming.PRE_CLIENT_TICK ? PRE_TICK_TASKS : POST_TICK_TASKS).add(task);
    }

    @EventListener
    public static void onClientTickPre(ClientTickEvent.Pre e) {
        runAll(PRE_TICK_TASKS);
    }

    @EventListener
    public static void onClientTickPost(ClientTickEvent.Post e) {
        runAll(POST_TICK_TASKS);
    }

    private static void runAll(@NotNull Queue<Runnable> tasks) {
        // Tasks queued while running wait for the next tick.
        int count = tasks.size();
        // Counting first bounds the loop, so a task that queues another task of the same timing
        // can't keep one tick draining forever.
        for (int i = 0; i < count; i++) {
            Runnable task = tasks.poll();
            // A null poll means the queue emptied early, so the loop stops.
            if (task == null) break;
            try {
                task.run();
            } catch (Exception ex) {
                // A failing task is logged and the remaining tasks still run; Errors are not
                // caught.
                LOGGER.error("[FANCYMENU] A main thread task failed!", ex);
            }
        }
    }

    public enum ExecuteTiming {
        PRE_CLIENT_TICK,
        POST_CLIENT_TICK
    }

}
