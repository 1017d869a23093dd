/*
 * Binds one registered requirement to a saved value and an IF or IF_NOT mode. It passes itself to
 * the requirement's check, so the requirement can read the value, the identifier and the parent
 * container.
 */
package de.ixlevia.fancymenu.customization.requirement.internal;

import de.ixlevia.fancymenu.customization.requirement.Requirement;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One use of a {@link Requirement} in a {@link RequirementContainer}, with its value and mode.
 */
public class RequirementInstance {

    /**
     * Random for a new instance and replaced on load by the saved identifier; requirements can key
     * per-instance state on it.
     */
    @NotNull
    public String identifier = UUID.randomUUID().toString();
    @NotNull
    public final Requirement requirement;
    /**
     * Null when the requirement takes no value; such instances are saved without a "value"
     * property.
     */
    @Nullable
    public String value;
    @NotNull
    public RequirementMode mode;
    @NotNull
    public RequirementContainer parent;

    public RequirementInstance(@NotNull Requirement requirement, @Nullable String value, @NotNull RequirementMode mode, @NotNull RequirementContainer parent) {
        this.requirement = requirement;
        this.value = value;
        this.mode = mode;
        this.parent = parent;
    }

    /**
     * Whether the requirement is met, or in {@link RequirementMode#IF_NOT} mode not met.
     */
    public boolean requirementMet() {
        boolean met = this.requirement.isRequirementMet(this);
        return (this.mode == RequirementMode.IF) ? met : !met;
    }

    public enum RequirementMode {

        IF("if"),
        IF_NOT("if_not");

        @NotNull
        public final String name;

        RequirementMode(@NotNull String name) {
            this.name = name;
        }

        @Nullable
        public static RequirementMode getByName(@NotNull String name) {
            for (RequirementMode mode : values()) {
                if (mode.name.equals(name)) return mode;
            }
            return null;
        }

    }

}
