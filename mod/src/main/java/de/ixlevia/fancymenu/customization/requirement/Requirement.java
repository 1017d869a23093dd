/*
 * Base type for requirements: subclasses supply the check and the texts, and editValueInternal
 * offers a shared way to change an instance's value. That method opens the text editor in a dialog
 * and writes the confirmed text into the instance. It then reports the old and new values through
 * the callback, or hands the untouched instance to onCancel.
 */
package de.ixlevia.fancymenu.customization.requirement;

import de.ixlevia.fancymenu.customization.requirement.internal.RequirementInstance;

import de.ixlevia.fancymenu.util.rendering.ui.dialog.Dialogs;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor.TextEditorWindowBody;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A requirement type: a condition that is met or not, optionally for a value. Registered in the
 * {@link RequirementRegistry}; {@link RequirementInstance}s use it.
 */
public abstract class Requirement {

    @NotNull
    private final String identifier;

    public Requirement(@NotNull String identifier) {
        this.identifier = identifier;
    }

    @NotNull
    public String getIdentifier() {
        return this.identifier;
    }

    public abstract boolean hasValue();

    /** Checks the requirement for one instance. */
    public abstract boolean isRequirementMet(@NotNull RequirementInstance instance);

    /**
     * Whether checking the requirement changes its state, so that it may not be checked just to
     * show whether it is met.
     */
    public boolean hasCheckSideEffects() {
        // Returns false by default, and subclasses whose check changes state override it.
        return false;
    }

    @NotNull
    public abstract Component getDisplayName();

    @Nullable
    public abstract Component getDescription();

    public abstract String getCategory();

    @Nullable
    public abstract Component getValueDisplayName();

    @Nullable
    public abstract String getValuePreset();

    /**
     * Opens the value editor of the instance: the text editor, with the value preset when the
     * instance has no value. On Done the instance gets the new value.
     */
    public void editValueInternal(@NotNull RequirementInstance instance, @NotNull ValueEditCallback onEdit, @NotNull Consumer<RequirementInstance> onCancel) {
        // The title is the value display name, or the display name when there is none.
        TextEditorWindowBody editor = new TextEditorWindowBody(Objects.requireNonNullElse(this.getValueDisplayName(), this.getDisplayName()), null, value -> {
            // A null result means the editor was cancelled, and the instance keeps its value.
            if (value == null) {
                onCancel.accept(instance);
                return;
            }
            // The old value is read before the assignment so the callback gets both values.
            String oldValue = instance.value;
            instance.value = value;
            onEdit.onEdit(instance, oldValue, value);
        });
        // Placeholders may be entered in the value.
        editor.setPlaceholdersAllowed(true);
        // The instance's own value wins over the preset, and with neither the editor starts empty.
        editor.setText(Objects.requireNonNullElse((instance.value != null) ? instance.value : this.getValuePreset(), ""));
        Dialogs.openGeneric(editor, editor.getTitle(), MaterialIcons.EDIT_NOTE, TextEditorWindowBody.PIP_WINDOW_WIDTH, TextEditorWindowBody.PIP_WINDOW_HEIGHT);
    }

    @FunctionalInterface
    public interface ValueEditCallback {
        void onEdit(@NotNull RequirementInstance instance, @Nullable String oldValue, @NotNull String newValue);
    }

}
