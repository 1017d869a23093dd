/*
 * Keeps one shared map from identifier to requirement, in the order of registration, and guards
 * every read and write with the class lock.
 */
package de.ixlevia.fancymenu.customization.requirement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds every registered {@link Requirement} by its identifier.
 */
public class RequirementRegistry {

    private static final Map<String, Requirement> REQUIREMENTS = new LinkedHashMap<>();

    public static synchronized void register(@NotNull Requirement requirement) {
        // A requirement registered under a taken identifier replaces the earlier one and keeps
        // that entry's place in the order.
        REQUIREMENTS.put(requirement.getIdentifier(), requirement);
    }

    @Nullable
    public static synchronized Requirement getRequirement(@NotNull String identifier) {
        return REQUIREMENTS.get(identifier);
    }

    @NotNull
    public static synchronized List<Requirement> getRequirements() {
        return new ArrayList<>(REQUIREMENTS.values());
    }

}
