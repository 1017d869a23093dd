/*
 * Overwrites a single entry of a named list variable at an index given as text. execute parses the
 * serialized Config and normalizes the list name. It turns the index text into a number with
 * parseIndex, then passes both to setListEntry on the list access and logs a failed edit together
 * with the index. The editor screen edits one Config in place and enables Done only when a list
 * name is set and the index input is valid.
 */
package de.ixlevia.fancymenu.customization.action.actions.variables;

import de.ixlevia.fancymenu.customization.variables.Variable;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <b>Sets List Entry Variables</b>
 * <p>Replaces a single value of a List Variable, addressed by an index.
 */
public class SetListEntryAction extends AbstractListAction {

    private static final String LOCALIZATION_KEY = "fancymenu.actions.variables.set_list_entry";

    public SetListEntryAction() {
        this(VARIABLE_HANDLER);
    }

    SetListEntryAction(@NotNull ListVariableAccess variables) {
        super("set_list_entry", variables);
    }

    @Override
    public void execute(@Nullable String value) {
        Config config = Config.parse(value);
        // A null value yields no Config and the action does nothing.
        if (config == null) return;

        String listName = Variable.normalizeReferenceName(config.listName);
        // A name that is empty after normalization aborts before the index is read.
        if (listName.isEmpty()) return;

        // parseIndex also receives the list name. A null result stops the action without changing
        // the list.
        Integer index = parseIndex(listName, config.index);
        if (index == null) return;

        logFailedEdit(listName, this.variables.setListEntry(listName, index, config.entry), index);
    }

    @Override
    public @NotNull String getValuePreset() {
        Config config = new Config();
        config.listName = "my_list";
        // Serializes to "my_list|||0|||new_value".
        config.index = "0";
        config.entry = "new_value";
        return config.serialize();
    }

    @Override
    public @Nullable Component getValueSummary(@NotNull String value) {
        Config config = Objects.requireNonNull(Config.parse(value));
        // The summary shows the index exactly as typed, since it is only parsed on execution.
        return Component.translatable(LOCALIZATION_KEY + ".summary", new Object[]{config.listName, config.index, quoteForSummary(config.entry)});
    }

    @Override
    protected @NotNull ListActionValueWindowBody createValueEditor(@NotNull String value, @NotNull Consumer<String> callback) {
        return new SetListEntryActionValueScreen(value, callback);
    }

    /**
     * Serialized as "list_name|||index|||entry" (the index is kept as text and only parsed on execution).
     */
    public static final class Config {

        @NotNull
        public String listName = "";
        /** Index as entered; parsed when the action is executed. */
        @NotNull
        public String index = "";
        @NotNull
        public String entry = "";

        public @NotNull String serialize() {
            // None of the fields is encoded, so the order must match the part indices that parse
            // reads.
            return this.listName + "|||" + this.index + "|||" + this.entry;
        }

        public static @Nullable Config parse(@Nullable String value) {
            if (value == null) return null;

            // Missing parts keep empty defaults. For example "scores|||2" gives index "2" and an
            // empty entry.
            String[] parts = splitValue(value, 3);
            Config config = new Config();
            config.listName = parts[0];
            if (parts.length >= 2) config.index = parts[1];
            if (parts.length >= 3) config.entry = parts[2];
            return config;
        }

    }

    public static class SetListEntryActionValueScreen extends ListActionValueWindowBody {

        protected final @NotNull Config config;

        protected SetListEntryActionValueScreen(@NotNull String value, @NotNull Consumer<String> callback) {
            super(Component.translatable(LOCALIZATION_KEY + ".edit_value"), callback);
            // Falls back to an empty Config when parsing yields null.
            this.config = Objects.requireNonNullElseGet(Config.parse(value), Config::new);
        }

        @Override
        protected void initCells() {

            this.addStartEndSpacerCell();

            this.addListNameCells(this.config.listName, s -> this.config.listName = s);

            this.addCellGroupEndSpacerCell();

            this.addIndexCells(Component.translatable("fancymenu.actions.variables.list.edit.index"),
                    Component.translatable(LOCALIZATION_KEY + ".edit.index.desc"),
                    this.config.index, false, s -> this.config.index = s);

            this.addCellGroupEndSpacerCell();

            this.addLabelCell(Component.translatable(LOCALIZATION_KEY + ".edit.entry"));
            // The edit listener writes each change straight into the shared Config that serialize
            // reads.
            this.addTextInputCell(null, true, true).setEditListener(s -> this.config.entry = s).setText(this.config.entry)
                    .setTooltip(() -> UITooltip.of(Component.translatable(LOCALIZATION_KEY + ".edit.entry.desc")));

            this.addStartEndSpacerCell();

        }

        @Override
        public boolean allowDone() {
            // Done needs both a non-blank list name and index input that the base class accepts as
            // valid.
            return !this.config.listName.isBlank() && this.isIndexInputValid();
        }

        @Override
        protected @NotNull String serialize() {
            return this.config.serialize();
        }

    }

}
