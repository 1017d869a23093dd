/*
 * Keeps the loaded schedulers and, by identifier, the ones running now, and drives them from the
 * client tick. reload reads the scheduler file and keeps only a set of type SET_TYPE. It turns
 * each scheduler container into a SchedulerInstance and starts those marked for launch.
 * onClientTickPost then runs their scripts when their delays have passed. Both collections are
 * static, so every caller shares one state.
 */
package de.ixlevia.fancymenu.customization.scheduler;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.event.acara.EventListener;
import de.ixlevia.fancymenu.util.properties.PropertiesParser;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.properties.PropertyContainerSet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The schedulers of the active profile, saved in {@link #SCHEDULERS_FILE}, and which of them run:
 * a running scheduler runs its script on the game's tick, at its delays, until it ran its ticks.
 */
public class SchedulerHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final File SCHEDULERS_FILE = new File(FancyMenu.MOD_DIR, "schedulers.txt");
    public static final String SET_TYPE = "fancymenu_schedulers";

    private static final List<SchedulerInstance> INSTANCES = new ArrayList<>();
    private static final Map<String, RunningScheduler> RUNNING = new LinkedHashMap<>();

    /** Stops every running scheduler; called before the active profile changes. */
    public static void stopAllSchedulers() {
        // Only the running set is emptied; the loaded schedulers stay until reload.
        RUNNING.clear();
    }

    /** Loads the schedulers of the active profile again and starts the ones that start on launch. */
    public static void reload() {
        stopAllSchedulers();
        INSTANCES.clear();
        if (SCHEDULERS_FILE.isFile()) {
            // A missing file, a null set or a set of another type leaves the list empty, so the
            // handler then has no schedulers.
            PropertyContainerSet set = PropertiesParser.deserializeSetFromFile(SCHEDULERS_FILE);
            if ((set != null) && SET_TYPE.equals(set.getType())) {
                for (PropertyContainer container : set.getContainersOfType(SchedulerInstance.CONTAINER_TYPE)) {
                    SchedulerInstance scheduler = SchedulerInstance.deserialize(container);
                    if (scheduler != null) INSTANCES.add(scheduler);
                }
            }
        }
        // Each started scheduler gets the current time as its start, and its start delay counts
        // from there; a later scheduler with the same identifier replaces the earlier running
        // entry.
        INSTANCES.stream().filter(SchedulerInstance::isStartOnLaunch).forEach(scheduler -> RUNNING.put(scheduler.getIdentifier(), new RunningScheduler(scheduler, System.currentTimeMillis())));
        LOGGER.info("[FANCYMENU] Loaded " + INSTANCES.size() + " scheduler(s).");
    }

    @NotNull
    public static List<SchedulerInstance> getInstances() {
        // A copy, so callers cannot change the loaded list.
        return new ArrayList<>(INSTANCES);
    }

    public static boolean isRunning(@NotNull String identifier) {
        return RUNNING.containsKey(identifier);
    }

    /** Runs the script of every running scheduler whose delays passed; one that ran its ticks stops. */
    @EventListener
    public static void onClientTickPost(ClientTickEvent.Post e) {
        long now = System.currentTimeMillis();
        // Iterates over a copy of the values, so removing a finished scheduler inside the loop
        // does not disturb the iteration.
        for (RunningScheduler running : new ArrayList<>(RUNNING.values())) {
            SchedulerInstance scheduler = running.scheduler;
            if ((now - running.startedMs) < scheduler.getStartDelayMs()) continue;
            // A tick delay of 0 runs the script on every tick (every 50 ms).
            if ((running.lastRunMs >= 0L) && ((now - running.lastRunMs) < scheduler.getTickDelayMs())) continue;
            // A lastRunMs of -1 skips the tick-delay check, so the first run happens on the first
            // tick after the start delay. Example: start delay 1000, tick delay 500 and ticks to
            // run 3 give runs at about 1000, 1500 and 2000 ms after the start, and then the
            // scheduler stops.
            running.lastRunMs = now;
            scheduler.getActionScript().execute();
            running.ticksRun++;
            // Zero or negative ticks to run never stop the scheduler. The two-argument remove
            // drops the entry only while the identifier still maps to this same running object.
            if ((scheduler.getTicksToRun() > 0L) && (running.ticksRun >= scheduler.getTicksToRun())) RUNNING.remove(scheduler.getIdentifier(), running);
        }
    }

    private static class RunningScheduler {

        @NotNull
        private final SchedulerInstance scheduler;
        private final long startedMs;
        /** When the script last ran, or -1 before it first ran. */
        private long lastRunMs = -1L;
        private long ticksRun = 0L;

        private RunningScheduler(@NotNull SchedulerInstance scheduler, long startedMs) {
            this.scheduler = scheduler;
            this.startedMs = startedMs;
        }

    }

}
