package de.ixlevia.fancymenu.customization.scheduler;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.util.properties.PropertiesParser;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.properties.PropertyContainerSet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The schedulers of the active profile, saved in {@link #SCHEDULERS_FILE}, and which of them run.
 */
public class SchedulerHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final File SCHEDULERS_FILE = new File(FancyMenu.MOD_DIR, "schedulers.txt");
    public static final String SET_TYPE = "fancymenu_schedulers";

    private static final List<SchedulerInstance> INSTANCES = new ArrayList<>();
    private static final Set<String> RUNNING = new LinkedHashSet<>();

    /** Stops every running scheduler; called before the active profile changes. */
    public static void stopAllSchedulers() {
        RUNNING.clear();
    }

    /** Loads the schedulers of the active profile again and starts the ones that start on launch. */
    public static void reload() {
        stopAllSchedulers();
        INSTANCES.clear();
        if (SCHEDULERS_FILE.isFile()) {
            PropertyContainerSet set = PropertiesParser.deserializeSetFromFile(SCHEDULERS_FILE);
            if ((set != null) && SET_TYPE.equals(set.getType())) {
                for (PropertyContainer container : set.getContainersOfType(SchedulerInstance.CONTAINER_TYPE)) {
                    SchedulerInstance scheduler = SchedulerInstance.deserialize(container);
                    if (scheduler != null) INSTANCES.add(scheduler);
                }
            }
        }
        INSTANCES.stream().filter(SchedulerInstance::isStartOnLaunch).forEach(scheduler -> RUNNING.add(scheduler.getIdentifier()));
        LOGGER.info("[FANCYMENU] Loaded " + INSTANCES.size() + " scheduler(s).");
    }

    @NotNull
    public static List<SchedulerInstance> getInstances() {
        return new ArrayList<>(INSTANCES);
    }

    public static boolean isRunning(@NotNull String identifier) {
        return RUNNING.contains(identifier);
    }

}
