/*
 * Keeps the loaded listeners in one static list, which reload fills from the listeners file and
 * getInstances hands out as copies. reload reads the file into a property container set and
 * requires the set type to match SET_TYPE. It then turns each listener container into a
 * ListenerInstance through ListenerRegistry. A type must be registered before reload runs, or its
 * listeners are dropped with a warning.
 */
package de.ixlevia.fancymenu.customization.listener;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.util.properties.PropertiesParser;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.properties.PropertyContainerSet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listeners that run action scripts when something happens in the game: the listeners of the
 * active profile, saved in {@link #LISTENERS_FILE}.
 */
public class ListenerHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final File LISTENERS_FILE = new File(FancyMenu.MOD_DIR, "listeners.txt");
    public static final String SET_TYPE = "fancymenu_listeners";

    private static final List<ListenerInstance> INSTANCES = new ArrayList<>();

    /** Loads the listeners of the active profile again. Listeners of unregistered types are skipped. */
    public static void reload() {
        // Clearing comes first, so a missing, unreadable or mismatched file leaves no listeners
        // rather than the previous ones.
        INSTANCES.clear();
        if (!LISTENERS_FILE.isFile()) return;
        PropertyContainerSet set = PropertiesParser.deserializeSetFromFile(LISTENERS_FILE);
        if ((set == null) || !SET_TYPE.equals(set.getType())) return;
        for (PropertyContainer container : set.getContainersOfType(ListenerInstance.CONTAINER_TYPE)) {
            ListenerInstance instance = ListenerInstance.deserialize(container);
            if (instance != null) {
                INSTANCES.add(instance);
            } else {
                // deserialize also returns null when instance_identifier is missing, so such
                // containers end up here too.
                LOGGER.warn("[FANCYMENU] Skipping a listener of the unknown type '" + container.getValue("listener_type") + "'.");
            }
        }
    }

    @NotNull
    public static List<ListenerInstance> getInstances() {
        // The list is a copy, so callers can't add or remove loaded listeners, but the instances
        // in it are shared.
        return new ArrayList<>(INSTANCES);
    }

}
