/*
 * Remembers, in one static set shared by all instances, the identifiers of instances already
 * checked. It answers met only on the first check of each identifier until the set is cleared.
 */
package de.ixlevia.fancymenu.customization.requirement.requirements;

import de.ixlevia.fancymenu.customization.requirement.Requirement;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementInstance;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Met only the first time each requirement instance is checked in a game session.
 */
public class OncePerSessionRequirement extends Requirement {

    private static final Set<String> SEEN_INSTANCES = ConcurrentHashMap.newKeySet();

    public OncePerSessionRequirement() {
        super("once_per_session");
    }

    /** Lets every instance be met once again, e.g. after the active profile changed. */
    public static void clearSeenInstances() {
        SEEN_INSTANCES.clear();
    }

    @Override
    public boolean isRequirementMet(@NotNull RequirementInstance instance) {
        // Set.add returns true only when the identifier was not in the set yet, so the check
        // itself marks the instance as seen: the first call returns true and every later one
        // false. In IF_NOT mode the instance is therefore unmet on the first check and met
        // afterwards.
        return SEEN_INSTANCES.add(instance.identifier);
    }

    @Override
    public boolean hasCheckSideEffects() {
        // Reports that checking changes state, as each check uses up the one met result.
        return true;
    }

    @Override
    public boolean hasValue() {
        return false;
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("fancymenu.requirements.once_per_session");
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable("fancymenu.requirements.once_per_session.desc");
    }

    @Override
    public String getCategory() {
        return Component.translatable("fancymenu.requirements.categories.other").getString();
    }

    @Override
    public @Nullable Component getValueDisplayName() {
        return null;
    }

    @Override
    public @Nullable String getValuePreset() {
        return null;
    }

}
