/*
 * Decides whether a set of requirement groups and single instances is met, and saves and loads
 * that set as JSON inside a property container. Each container has an identifier that names both
 * its saved property and its log cooldown entry. A new container gets a random UUID, and the one
 * in the saved key replaces it on load. Checks go through RequirementGroup and
 * RequirementInstance. Loading looks every requirement up in RequirementRegistry, so requirements
 * must be registered before deserializeAll runs.
 */
package de.ixlevia.fancymenu.customization.requirement.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.ixlevia.fancymenu.customization.requirement.Requirement;
import de.ixlevia.fancymenu.customization.requirement.RequirementRegistry;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The requirements of something (an element, an IF block, ...): met when all its groups and
 * instances are met. A requirement whose check fails counts as not met; its failure is logged at
 * most once per cooldown.
 * <p>Saved as JSON under the key {@code [requirement_container:<identifier>]} of the
 * serialized object it belongs to.
 */
public class RequirementContainer {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String KEY_PREFIX = "[requirement_container:";
    /**
     * Ten seconds between two logged failures of the same container; the check returns false
     * either way. The cooldown map is keyed by this.identifier, the container's identifier.
     */
    private static final long ERROR_LOG_COOLDOWN_MS = 10_000;
    /** Requirement identifier to the time its last check failure was logged. */
    private static final Map<String, Long> ERROR_LOG_COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * Public and mutable so deserializeAll can set the identifier taken from the saved key.
     */
    @NotNull
    public String identifier = UUID.randomUUID().toString();
    @NotNull
    private final List<RequirementGroup> groups = new ArrayList<>();
    @NotNull
    private final List<RequirementInstance> instances = new ArrayList<>();

    /**
     * Both getters return the live lists, so a caller that edits them changes what is checked and
     * saved.
     */
    @NotNull
    public List<RequirementGroup> getGroups() {
        return this.groups;
    }

    @NotNull
    public List<RequirementInstance> getInstances() {
        return this.instances;
    }

    /**
     * For an empty container requirementsMet returns true, as both loops are skipped.
     */
    public boolean isEmpty() {
        return this.groups.isEmpty() && this.instances.isEmpty();
    }

    /**
     * Groups are checked first, then single instances, and the first unmet one ends the check so
     * later checks never run. This matters for requirements whose check has side effects, such as
     * once-per-session.
     */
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
            // Any exception from a check makes the whole container unmet. It is logged only when
            // this identifier has no entry yet or its last log is at least 10000 ms old: failures
            // at 0, 4000 and 10000 ms log at 0 and 10000.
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

    /** Writes the container into the serialized object it belongs to. */
    public void serializeToExistingPropertyContainer(@NotNull PropertyContainer container) {
        JsonObject json = new JsonObject();
        json.add("instances", writeInstances(this.instances));
        json.add("groups", writeGroups(this.groups));
        // The key is the prefix, the identifier and a closing bracket, e.g.
        // "[requirement_container:abc]".
        container.putProperty(KEY_PREFIX + this.identifier + "]", json.toString());
    }

    /** Reads every requirement container saved in the serialized object. */
    @NotNull
    public static List<RequirementContainer> deserializeAll(@NotNull PropertyContainer serialized) {
        List<RequirementContainer> containers = new ArrayList<>();
        serialized.getProperties().forEach((key, value) -> {
            // Only keys that start with the prefix and end with "]" are containers; every other
            // property is passed over.
            if (!key.startsWith(KEY_PREFIX) || !key.endsWith("]")) return;
            RequirementContainer container = new RequirementContainer();
            // The identifier is the text between the prefix and the final bracket:
            // "[requirement_container:abc]" gives "abc".
            container.identifier = key.substring(KEY_PREFIX.length(), key.length() - 1);
            JsonObject json = JsonParser.parseString(value).getAsJsonObject();
            // A missing array comes back as null and the read methods skip it, so a container
            // saved with only groups or only instances loads with the other list empty.
            readInstances(json.getAsJsonArray("instances"), container, container.instances);
            readGroups(json.getAsJsonArray("groups"), container, container.groups);
            containers.add(container);
        });
        return containers;
    }

    @NotNull
    private static JsonArray writeInstances(@NotNull List<RequirementInstance> instances) {
        JsonArray array = new JsonArray();
        for (RequirementInstance instance : instances) {
            // Each instance saves its own identifier, the requirement identifier that
            // readInstances looks up again, the mode name and, only when set, its value.
            JsonObject json = new JsonObject();
            json.addProperty("identifier", instance.identifier);
            json.addProperty("requirement", instance.requirement.getIdentifier());
            json.addProperty("mode", instance.mode.name);
            if (instance.value != null) json.addProperty("value", instance.value);
            array.add(json);
        }
        return array;
    }

    @NotNull
    private static JsonArray writeGroups(@NotNull List<RequirementGroup> groups) {
        JsonArray array = new JsonArray();
        for (RequirementGroup group : groups) {
            JsonObject json = new JsonObject();
            json.addProperty("identifier", group.identifier);
            json.addProperty("mode", group.mode.name);
            json.add("instances", writeInstances(group.getInstances()));
            // Recursion writes nested groups to any depth, in the same shape as the top level.
            json.add("groups", writeGroups(group.getGroups()));
            array.add(json);
        }
        return array;
    }

    /** Instances of unknown requirements are left out. */
    private static void readInstances(@Nullable JsonArray array, @NotNull RequirementContainer parent, @NotNull List<RequirementInstance> instances) {
        if (array == null) return;
        for (JsonElement element : array) {
            JsonObject json = element.getAsJsonObject();
            Requirement requirement = RequirementRegistry.getRequirement(json.get("requirement").getAsString());
            // An identifier that no registered requirement answers to is dropped with a warning,
            // so saving this container again writes it out without that instance.
            if (requirement == null) {
                LOGGER.warn("[FANCYMENU] Unknown requirement skipped: " + json.get("requirement").getAsString());
                continue;
            }
            RequirementInstance.RequirementMode mode = RequirementInstance.RequirementMode.getByName(json.get("mode").getAsString());
            // A missing "value" becomes null, and a mode name that getByName does not know falls
            // back to IF.
            RequirementInstance instance = new RequirementInstance(requirement, json.has("value") ? json.get("value").getAsString() : null,
                    (mode != null) ? mode : RequirementInstance.RequirementMode.IF, parent);
            // The saved identifier replaces the random one the constructor gave, so an instance
            // keeps its identifier across saves and loads; once-per-session state is keyed by it.
            instance.identifier = json.get("identifier").getAsString();
            instances.add(instance);
        }
    }

    private static void readGroups(@Nullable JsonArray array, @NotNull RequirementContainer parent, @NotNull List<RequirementGroup> groups) {
        if (array == null) return;
        for (JsonElement element : array) {
            JsonObject json = element.getAsJsonObject();
            RequirementGroup.GroupMode mode = RequirementGroup.GroupMode.getByName(json.get("mode").getAsString());
            // An unknown group mode name falls back to AND.
            RequirementGroup group = new RequirementGroup(json.get("identifier").getAsString(), (mode != null) ? mode : RequirementGroup.GroupMode.AND);
            // Instances inside groups get the top-level container as parent too, at every nesting
            // depth.
            readInstances(json.getAsJsonArray("instances"), parent, group.getInstances());
            readGroups(json.getAsJsonArray("groups"), parent, group.getGroups());
            groups.add(group);
        }
    }

}
