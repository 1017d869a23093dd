/*
 * Defines an action type: an identifier, whether it takes a value, how it runs and the texts shown
 * for it. It also covers value editing. Subclasses open an editor, and the editor's result goes
 * through onValueEdited, which either stores the new value and reports old and new values, or
 * cancels.
 */
package de.ixlevia.fancymenu.customization.action;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action type, run with the value of an {@link ActionInstance}. Registered in the
 * {@link ActionRegistry}.
 */
public abstract class Action {

    @NotNull
    private final String identifier;

    /**
     * The identifier is the registry key, so two actions with the same one replace each other
     * there.
     */
    public Action(@NotNull String identifier) {
        this.identifier = identifier;
    }

    @NotNull
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * Whether the action uses the value of its instance at all.
     */
    public abstract boolean hasValue();

    /**
     * Gets null when the instance has no value.
     */
    public abstract void execute(@Nullable String value);

    @NotNull
    public abstract Component getDisplayName();

    @Nullable
    public abstract Component getDescription();

    @Nullable
    public abstract Component getValueDisplayName();

    @Nullable
    public abstract String getValuePreset();

    /**
     * A short readable form of a value, or {@code null} to show the value as it is.
     */
    @Nullable
    public Component getValueSummary(@NotNull String value) {
        // The default gives no summary, so the raw value is shown.
        return null;
    }

    public boolean isDeprecated() {
        return false;
    }

    /**
     * Opens the value editor of the instance, with the value preset when the instance has no
     * value. On Done the instance gets the new value.
     */
    public abstract void editValueInternal(@NotNull ActionInstance instance, @NotNull ValueEditCallback onEdit, @NotNull Consumer<ActionInstance> onCancel);

    /** Sets the edited value, or cancels for {@code null}. */
    protected void onValueEdited(@NotNull ActionInstance instance, @Nullable String value, @NotNull ValueEditCallback onEdit, @NotNull Consumer<ActionInstance> onCancel) {
        // A null value from the editor means canceled; the instance keeps its value.
        if (value == null) {
            onCancel.accept(instance);
            return;
        }
        // The old value is read before it is overwritten, so the callback gets both. An undo can
        // restore it from there.
        String oldValue = instance.value;
        instance.value = value;
        onEdit.onEdit(instance, oldValue, value);
    }

    @FunctionalInterface
    public interface ValueEditCallback {
        /**
         * oldValue is null when the instance had no value before.
         */
        void onEdit(@NotNull ActionInstance instance, @Nullable String oldValue, @NotNull String newValue);
    }

}
