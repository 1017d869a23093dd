package de.ixlevia.fancymenu.customization.scheduler;

/**
 * Schedulers that run action scripts in intervals. This build holds none, so there is nothing
 * to load or stop yet.
 */
public class SchedulerHandler {

    /** Stops every running scheduler; called before the active profile changes. */
    public static void stopAllSchedulers() {
    }

    /** Loads the schedulers of the active profile again. */
    public static void reload() {
    }

}
