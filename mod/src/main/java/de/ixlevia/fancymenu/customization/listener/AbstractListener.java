/*
 * Defines a listener type by a fixed identifier, a display name, a description and named custom
 * variables. Each custom variable pairs a name with a supplier, and action scripts read it as a
 * value placeholder.
 */
package de.ixlevia.fancymenu.customization.listener;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.function.Supplier;

/**
 * A listener type: something that can happen in the game, which the listeners of this type run
 * their action script for. It hands the script values about what happened as custom variables.
 */
public abstract class AbstractListener {

    /**
     * Key under which ListenerRegistry stores this type, and the value that saved listeners name
     * as listener_type to find it again.
     */
    @NotNull
    private final String identifier;

    protected AbstractListener(@NotNull String identifier) {
        this.identifier = identifier;
    }

    @NotNull
    public String getIdentifier() {
        return this.identifier;
    }

    /** The values the listener gives the action scripts of its instances, as {@code $$name}. */
    @NotNull
    public abstract List<CustomVariable> getCustomVariables();

    @NotNull
    public abstract Component getDisplayName();

    @NotNull
    public abstract List<Component> getDescription();

    /**
     * @param valueSupplier The value of the last time the listener fired.
     */
    public record CustomVariable(@NotNull String name, @NotNull Supplier<String> valueSupplier) {
    }

}
