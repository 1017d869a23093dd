/*
 * Evaluates a tree of requirement instances and nested groups under an AND or OR rule, and uses
 * the rule's lowercase name as its saved form.
 */
package de.ixlevia.fancymenu.customization.requirement.internal;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named group of requirement instances and nested groups, met when all (AND) or at least one
 * (OR) of them is met.
 */
public class RequirementGroup {

    @NotNull
    public String identifier;
    @NotNull
    public GroupMode mode;
    @NotNull
    private final List<RequirementInstance> instances = new ArrayList<>();
    @NotNull
    private final List<RequirementGroup> groups = new ArrayList<>();

    public RequirementGroup(@NotNull String identifier, @NotNull GroupMode mode) {
        this.identifier = identifier;
        this.mode = mode;
    }

    @NotNull
    public List<RequirementInstance> getInstances() {
        return this.instances;
    }

    @NotNull
    public List<RequirementGroup> getGroups() {
        return this.groups;
    }

    public boolean requirementsMet() {
        // Both modes short-circuit: AND returns false at the first unmet child and OR returns true
        // at the first met one, with instances checked before nested groups. Example: OR over two
        // unmet instances reaches the end with children present and returns false.
        boolean or = (this.mode == GroupMode.OR);
        for (RequirementInstance instance : this.instances) {
            if (instance.requirementMet() == or) return or;
        }
        for (RequirementGroup group : this.groups) {
            if (group.requirementsMet() == or) return or;
        }
        // An empty group is met in both modes.
        return !or || (this.instances.isEmpty() && this.groups.isEmpty());
    }

    public enum GroupMode {

        AND("and"),
        OR("or");

        @NotNull
        public final String name;

        GroupMode(@NotNull String name) {
            this.name = name;
        }

        @Nullable
        public static GroupMode getByName(@NotNull String name) {
            for (GroupMode mode : values()) {
                if (mode.name.equals(name)) return mode;
            }
            return null;
        }

    }

}
