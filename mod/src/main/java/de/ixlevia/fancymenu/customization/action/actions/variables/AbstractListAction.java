/*
 * Gives the list-variable actions what they share. That covers their translation keys, the opening
 * of a value editor whose result goes back through onValueEdited, and splitting of values at
 * "|||". It also covers index parsing with a warning and the logging of failed edits. The edits
 * themselves go through a ListVariableAccess, which by default is the VariableHandler.
 */
package de.ixlevia.fancymenu.customization.action.actions.variables;

import de.ixlevia.fancymenu.customization.action.Action;
import de.ixlevia.fancymenu.customization.action.ActionInstance;
import de.ixlevia.fancymenu.customization.action.ui.ActionScriptDescriptions;
import de.ixlevia.fancymenu.customization.variables.ListEditResult;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import de.ixlevia.fancymenu.customization.variables.VariableLists;
import de.ixlevia.fancymenu.util.SerializationHelper;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for the actions that edit list variables. Values are parts joined by "|||"; they are edited
 * in a {@link ListActionValueWindowBody}. Texts come from "fancymenu.actions.variables.IDENTIFIER"
 * (".desc" for the description, ".value" for the value's name).
 */
public abstract class AbstractListAction extends Action {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * A summary cut at 40 characters keeps long texts readable in one line of the script view.
     */
    private static final int SUMMARY_MAX_LENGTH = 40;

    /** Edits the variables of the {@link VariableHandler}. */
    protected static final ListVariableAccess VARIABLE_HANDLER = new ListVariableAccess() {
        @Override
        public @NotNull ListEditResult setList(@NotNull String listName, @NotNull List<String> entries) {
            return VariableHandler.setList(listName, entries);
        }

        @Override
        public @NotNull ListEditResult setListEntry(@NotNull String listName, int index, @NotNull String entry) {
            return VariableHandler.setListEntry(listName, index, entry);
        }
    };

    @NotNull
    protected final ListVariableAccess variables;
    @NotNull
    private final String localizationKey;

    protected AbstractListAction(@NotNull String identifier, @NotNull ListVariableAccess variables) {
        super(identifier);
        this.variables = variables;
        // The key is built from the identifier, so the ".desc" and ".value" texts below share it.
        this.localizationKey = "fancymenu.actions.variables." + identifier;
    }

    /** The editor window of a value; the callback gets the edited value, or {@code null} when canceled. */
    @NotNull
    protected abstract ListActionValueWindowBody createValueEditor(@NotNull String value, @NotNull Consumer<String> callback);

    /** Opens the list editor of this action with the instance's value (or the preset). */
    @Override
    public void editValueInternal(@NotNull ActionInstance instance, @NotNull ValueEditCallback onEdit, @NotNull Consumer<ActionInstance> onCancel) {
        // An instance with no value opens the editor with the preset.
        String value = (instance.value != null) ? instance.value : this.getValuePreset();
        // Every editor result goes through onValueEdited, so a null from the editor cancels and a
        // string is stored on the instance.
        ListActionValueWindowBody.openInWindow(this.createValueEditor(value, edited -> this.onValueEdited(instance, edited, onEdit, onCancel)));
    }

    /** Splits a value into at most {@code limit} parts; the last part keeps any further separators. */
    @NotNull
    protected static String[] splitValue(@NotNull String value, int limit) {
        // The pipes are escaped because they mean "or" in a regex. With limit 2, "a|||b|||c" gives
        // "a" and "b|||c". A value with no separator gives one part.
        return value.split("\\|\\|\\|", limit);
    }

    protected static boolean parseBoolean(@NotNull String value, boolean fallback) {
        // Reads the value as a boolean through the serialization helper, with fallback handed in
        // as the default.
        return SerializationHelper.INSTANCE.deserializeBoolean(fallback, value);
    }

    /** The text in quotes, on one line and cut to 40 characters with an ellipsis. */
    @NotNull
    protected static String quoteForSummary(@NotNull String text) {
        return "\"" + ActionScriptDescriptions.shorten(text, SUMMARY_MAX_LENGTH) + "\"";
    }

    /** Reads the index, or logs why it can't and returns {@code null}. */
    @Nullable
    protected Integer parseIndex(@NotNull String listName, @NotNull String index) {
        // A null from VariableLists.parseIndex means the text is no index. The caller gets that
        // null back after the warning.
        Integer parsed = VariableLists.parseIndex(index);
        if (parsed == null) LOGGER.warn("[FANCYMENU] " + this.getIdentifier() + ": '" + index + "' is no valid index for the list variable '" + listName + "'.");
        return parsed;
    }

    protected void logFailedEdit(@NotNull String listName, @NotNull ListEditResult result) {
        // Edits that changed nothing on purpose (UNCHANGED) stay silent. Only results that neither
        // changed nor count as UNCHANGED are logged.
        if (!result.isChanged() && (result != ListEditResult.UNCHANGED)) {
            LOGGER.warn("[FANCYMENU] " + this.getIdentifier() + ": failed to edit the list variable '" + listName + "': " + result);
        }
    }

    protected void logFailedEdit(@NotNull String listName, @NotNull ListEditResult result, int index) {
        if (!result.isChanged() && (result != ListEditResult.UNCHANGED)) {
            LOGGER.warn("[FANCYMENU] " + this.getIdentifier() + ": failed to edit index " + index + " of the list variable '" + listName + "': " + result);
        }
    }

    @Override
    public boolean hasValue() {
        // Every list action needs a value.
        return true;
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable(this.localizationKey);
    }

    @Override
    public @Nullable Component getDescription() {
        return Component.translatable(this.localizationKey + ".desc");
    }

    @Override
    public @Nullable Component getValueDisplayName() {
        return Component.translatable(this.localizationKey + ".value");
    }

}
