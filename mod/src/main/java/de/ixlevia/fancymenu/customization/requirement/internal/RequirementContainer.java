package de.ixlevia.fancymenu.customization.requirement.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The requirements of something (an element, an IF block, ...): met when all its groups and
 * instances are met. A requirement whose check fails counts as not met; its failure is logged at
 * most once per cooldown.
 */
public class RequirementContainer {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final long ERROR_LOG_COOLDOWN_MS = 10_000;
    /** Requirement identifier to the time its last check failure was logged. */
    private static final Map<String, Long> ERROR_LOG_COOLDOWNS = new ConcurrentHashMap<>();

    @NotNull
    public String identifier = UUID.randomUUID().toString();
    @NotNull
    private final List<RequirementGroup> groups = new ArrayList<>();
    @NotNull
    private final List<RequirementInstance> instances = new ArrayList<>();

    @NotNull
    public List<RequirementGroup> getGroups() {
        return this.groups;
    }

    @NotNull
    public List<RequirementInstance> getInstances() {
        return this.instances;
    }

    public boolean isEmpty() {
        return this.groups.isEmpty() && this.instances.isEmpty();
    }

    public boolean requirementsMet() {
        try {
            for (RequirementGroup group : this.groups) {
                if (!group.requirementsMet()) return false;
            }
            for (RequirementInstance instance : this.instances) {
                if (!instance.requirementMet()) return false;
            }
            return true;
        } catch (Exception ex) {
            long now = System.currentTimeMillis();
            Long lastLogged = ERROR_LOG_COOLDOWNS.get(this.identifier);
            if ((lastLogged == null) || ((now - lastLogged) >= ERROR_LOG_COOLDOWN_MS)) {
                ERROR_LOG_COOLDOWNS.put(this.identifier, now);
                LOGGER.error("[FANCYMENU] Failed to check the requirements of container: " + this.identifier, ex);
            }
            return false;
        }
    }

    /**
     * Forgets when check failures were logged, so the next failure of each container is logged.
     */
    public static void clearCooldownCache() {
        ERROR_LOG_COOLDOWNS.clear();
    }

}
