/*
 * Replaces the whole contents of a named list variable. The action value is a serialized Config,
 * which builds the new entries either by splitting text or by reading a JSON array. execute parses
 * it, normalizes the list name and passes the entries to setList on the list access, handing the
 * result to logFailedEdit. The preset, the summary and the editor all work on the same serialized
 * form. The editor screen edits one Config in place, rebuilds its cells when the source changes,
 * and refreshes a preview after each edit.
 */
package de.ixlevia.fancymenu.customization.action.actions.variables;

import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.customization.variables.Variable;
import de.ixlevia.fancymenu.customization.variables.VariableLists;
import de.ixlevia.fancymenu.util.cycle.CommonCycles;
import de.ixlevia.fancymenu.util.cycle.LocalizedGenericValueCycle;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.CycleButton;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <b>Sets List Variables</b>
 * <p>Replaces all values of the specified List Variable at once.
 */
public class SetListAction extends AbstractListAction {

    private static final String LOCALIZATION_KEY = "fancymenu.actions.variables.set_list";
    /**
     * The two-character sequence backslash plus n, not a real line break. As a separator it
     * selects line mode, and in that mode its occurrences in the text are turned into real line
     * breaks.
     */
    private static final String ESCAPED_LINE_BREAK = "\\n";

    public SetListAction() {
        this(VARIABLE_HANDLER);
    }

    SetListAction(@NotNull ListVariableAccess variables) {
        super("set_list", variables);
    }

    @Override
    public void execute(@Nullable String value) {
        // Only a null value gives a null Config, so a null value leaves the list unchanged.
        Config config = Config.parse(value);
        if (config == null) return;

        // The name is normalized only here, at execution, and a name that is empty after
        // normalization aborts the action.
        String listName = Variable.normalizeReferenceName(config.listName);
        if (listName.isEmpty()) return;

        logFailedEdit(listName, this.variables.setList(listName, config.buildEntries()));
    }

    @Override
    public @NotNull String getValuePreset() {
        // Serializes to "my_list|||split_text|||,|||true|||true|||apple, banana, cherry", since a
        // comma needs no encoding.
        Config config = new Config();
        config.listName = "my_list";
        config.text = "apple, banana, cherry";
        return config.serialize();
    }

    @Override
    public @Nullable Component getValueSummary(@NotNull String value) {
        // The value is annotated as non-null and parse returns null only for a null value, so this
        // check does not throw for valid input.
        Config config = Objects.requireNonNull(Config.parse(value));
        String quotedText = quoteForSummary(config.text);
        // JSON arrays get their own summary. An empty separator or the escaped line break gives
        // the "lines" summary, and any other separator is quoted into the split-text summary.
        if (config.source == Source.JSON_ARRAY) {
            return Component.translatable(LOCALIZATION_KEY + ".summary.json_array", new Object[]{config.listName, quotedText});
        }
        if (!config.separator.isEmpty() && !config.separator.equals(ESCAPED_LINE_BREAK)) {
            return Component.translatable(LOCALIZATION_KEY + ".summary.split_text", new Object[]{config.listName, quotedText, quoteForSummary(config.separator)});
        }
        return Component.translatable(LOCALIZATION_KEY + ".summary.lines", new Object[]{config.listName, quotedText});
    }

    @Override
    protected @NotNull ListActionValueWindowBody createValueEditor(@NotNull String value, @NotNull Consumer<String> callback) {
        return new SetListActionValueScreen(value, callback);
    }

    /**
     * Where the entries of the List are read from.
     */
    public enum Source {
        /** Each line (or part separated by the given separator) becomes one entry. */
        SPLIT_TEXT,
        /** A JSON array. */
        JSON_ARRAY;

        /**
         * For example JSON_ARRAY is stored as "json_array", and the editor also uses this name to
         * build its translation key.
         */
        private final String serializedName = this.name().toLowerCase(Locale.ROOT);

        /**
         * Matching is exact after stripping surrounding whitespace, so "JSON_ARRAY" in upper case
         * falls back to SPLIT_TEXT, as does any unknown name.
         */
        private static @NotNull Source parse(@NotNull String serializedName) {
            String normalized = serializedName.strip();
            for (Source source : Source.values()) {
                if (source.serializedName.equals(normalized)) return source;
            }
            return SPLIT_TEXT;
        }
    }

    /**
     * Serialized as "list_name|||source|||separator|||trim|||skip_empty|||text".
     * The separator is percent-encoded so it never contains "|". Missing trailing parts keep their defaults.
     */
    public static final class Config {

        /**
         * Stored as entered; execute normalizes it before use.
         */
        @NotNull
        public String listName = "";
        @NotNull
        public Source source = Source.SPLIT_TEXT;
        /** Only relevant if source is SPLIT_TEXT. */
        @NotNull
        public String separator = ",";
        /** Only relevant if source is SPLIT_TEXT. */
        public boolean trimEntries = true;
        /** Only relevant if source is SPLIT_TEXT. */
        public boolean skipEmptyEntries = true;
        /** The text to split into entries, or the JSON array. */
        @NotNull
        public String text = "";

        /**
         * With separator "\\n" and text "a\\nb", the text becomes "a" + line break + "b" and is
         * passed with an empty separator. With any other separator, escaped line breaks in the
         * text stay literal.
         */
        public @NotNull List<String> buildEntries() {
            if (this.source == Source.JSON_ARRAY) return VariableLists.fromAssignedText(this.text);
            if (this.separator.isEmpty() || this.separator.equals(ESCAPED_LINE_BREAK)) {
                return VariableLists.split(this.text.replace(ESCAPED_LINE_BREAK, "\n"), "", this.trimEntries, this.skipEmptyEntries);
            }
            return VariableLists.split(this.text, this.separator, this.trimEntries, this.skipEmptyEntries);
        }

        /**
         * Field order must match the part indices that parse reads. Only the separator is encoded;
         * the list name and text are written as they are.
         */
        public @NotNull String serialize() {
            return this.listName + "|||" + this.source.serializedName
                    + "|||" + encodeSeparator(this.separator)
                    + "|||" + this.trimEntries
                    + "|||" + this.skipEmptyEntries
                    + "|||" + this.text;
        }

        /**
         * Parts missing from the split keep the field defaults. For example "names" alone gives
         * list "names", SPLIT_TEXT, separator ",", both flags true and empty text.
         */
        public static @Nullable Config parse(@Nullable String value) {
            if (value == null) return null;

            String[] parts = splitValue(value, 6);
            Config config = new Config();
            config.listName = parts[0];
            if (parts.length >= 2) config.source = Source.parse(parts[1]);
            if (parts.length >= 3) config.separator = decodeSeparator(parts[2]);
            if (parts.length >= 4) config.trimEntries = parseBoolean(parts[3], config.trimEntries);
            if (parts.length >= 5) config.skipEmptyEntries = parseBoolean(parts[4], config.skipEmptyEntries);
            if (parts.length >= 6) config.text = parts[5];
            return config;
        }

        /**
         * "%" is escaped before "|" so the "%" added by "%7C" is not escaped again. For example
         * "a|b%" becomes "a%7Cb%25".
         */
        static @NotNull String encodeSeparator(@NotNull String separator) {
            return separator.indexOf('%') >= 0 || separator.indexOf('|') >= 0
                    ? separator.replace("%", "%25").replace("|", "%7C")
                    : separator;
        }

        /**
         * "%25" is decoded last, so "%257C" yields "%7C" rather than "|". Lower-case "%7c" is
         * accepted too, and "a%7Cb%25" decodes back to "a|b%".
         */
        static @NotNull String decodeSeparator(@NotNull String encoded) {
            return encoded.indexOf('%') >= 0
                    ? encoded.replace("%7C", "|").replace("%7c", "|").replace("%25", "%")
                    : encoded;
        }

    }

    public static class SetListActionValueScreen extends ListActionValueWindowBody {

        /**
         * The preview shows at most this many entries, and its rendered text is cut at
         * PREVIEW_MAX_LENGTH characters.
         */
        private static final int PREVIEW_MAX_ENTRIES = 10;
        private static final int PREVIEW_MAX_LENGTH = 300;

        protected final @NotNull Config config;
        /**
         * Stays null until initCells runs; updatePreview does nothing while it is null.
         */
        protected @Nullable HintCell previewHint;

        protected SetListActionValueScreen(@NotNull String value, @NotNull Consumer<String> callback) {
            super(Component.translatable(LOCALIZATION_KEY + ".edit_value"), callback);
            // Falls back to default settings when the value cannot be parsed.
            this.config = Objects.requireNonNullElseGet(Config.parse(value), Config::new);
        }

        @Override
        protected void initCells() {

            // The hint is created first but added below the inputs, near the end of initCells.
            this.previewHint = new HintCell();

            this.addStartEndSpacerCell();

            this.addListNameCells(this.config.listName, s -> this.config.listName = s);

            this.addCellGroupEndSpacerCell();

            LocalizedGenericValueCycle<Source> sourceCycle = LocalizedGenericValueCycle.of(LOCALIZATION_KEY + ".edit.source", Source.values());
            sourceCycle.setValueNameSupplier(sourceVal -> Component.translatable(LOCALIZATION_KEY + ".edit.source." + sourceVal.serializedName).getString());
            sourceCycle.setValueComponentStyleSupplier(sourceVal -> Style.EMPTY.withColor(UIBase.getUITheme().warning_color.getColorInt()));
            sourceCycle.setCurrentValue(this.config.source);
            // Picking a source stores it and rebuilds the cells, so the inputs that only apply to
            // SPLIT_TEXT appear or disappear.
            CycleButton<Source> sourceButton = new CycleButton<>(0, 0, 20, 20, sourceCycle, (cycle, button) -> {
                this.config.source = cycle;
                this.rebuild();
            });
            sourceButton.setUITooltip(UITooltip.of(Component.translatable(LOCALIZATION_KEY + ".edit.source.desc")));
            this.addWidgetCell(sourceButton, true);

            this.addCellGroupEndSpacerCell();

            // Separator, trim and skip-empty inputs are shown only here, matching the fields that
            // buildEntries reads for SPLIT_TEXT.
            if (this.config.source == Source.SPLIT_TEXT) {

                this.addLabelCell(Component.translatable(LOCALIZATION_KEY + ".edit.text"));

                this.addTextInputCell(null, true, true).setEditorMultiLineMode(true).setText(this.config.text)
                        .setEditListener(s -> {
                            this.config.text = s;
                            this.updatePreview();
                        })
                        .setTooltip(() -> UITooltip.of(Component.translatable(LOCALIZATION_KEY + ".edit.text.desc")));

                this.addCellGroupEndSpacerCell();

                this.addLabelCell(Component.translatable(LOCALIZATION_KEY + ".edit.separator"));
                // Shown in the separator box while it is empty, the case that buildEntries treats
                // as line mode.
                Component emptySeparatorHint = Component.translatable(LOCALIZATION_KEY + ".edit.separator.empty");
                this.addTextInputCell(null, false, false).setText(this.config.separator)
                        .setEditListener(s -> {
                            this.config.separator = s;
                            this.updatePreview();
                        })
                        .setTooltip(() -> UITooltip.of(Component.translatable(LOCALIZATION_KEY + ".edit.separator.desc")))
                        .editBox.setHintFancyMenu(consumes -> emptySeparatorHint);

                this.addCellGroupEndSpacerCell();

                this.addToggleCell(".edit.trim_entries", this.config.trimEntries, s -> this.config.trimEntries = s);

                this.addCellGroupEndSpacerCell();

                this.addToggleCell(".edit.skip_empty_entries", this.config.skipEmptyEntries, s -> this.config.skipEmptyEntries = s);

                this.addCellGroupEndSpacerCell();

            } else {

                this.addLabelCell(Component.translatable(LOCALIZATION_KEY + ".edit.json"));

                // Unlike the split-text box, multi-line editor mode is not switched on for the
                // JSON input.
                this.addTextInputCell(null, true, true).setText(this.config.text)
                        .setEditListener(s -> {
                            this.config.text = s;
                            this.updatePreview();
                        })
                        .setTooltip(() -> UITooltip.of(Component.translatable(LOCALIZATION_KEY + ".edit.json.desc")));

            }

            this.addCell(this.previewHint);
            // Fills the preview once the hint has been added, before any edit happens.
            this.updatePreview();

            this.addStartEndSpacerCell();

        }

        /**
         * The key suffix is appended to LOCALIZATION_KEY for the button label, and with ".desc"
         * for its tooltip. Each toggle writes its value through the listener before refreshing the
         * preview.
         */
        private void addToggleCell(@NotNull String localizationKeySuffix, boolean current, @NotNull Consumer<Boolean> listener) {
            CycleButton<CommonCycles.CycleEnabledDisabled> cycle = new CycleButton<>(0, 0, 20, 20,
                    CommonCycles.cycleEnabledDisabled(LOCALIZATION_KEY + localizationKeySuffix, current),
                    (s, button) -> {
                        listener.accept(s.getAsBoolean());
                        this.updatePreview();
                    });
            cycle.setUITooltip(UITooltip.of(Component.translatable(LOCALIZATION_KEY + localizationKeySuffix + ".desc")));
            this.addWidgetCell(cycle, true);
        }

        protected void updatePreview() {

            HintCell hint = this.previewHint;
            if (hint == null) return;

            // The preview runs on a placeholder-resolved copy made by serializing and re-parsing,
            // so this.config keeps the placeholders the user typed.
            Config resolvedConfig = Objects.requireNonNull(Config.parse(PlaceholderParser.replacePlaceholdersPreservingFormattingCodes(this.config.serialize())));
            // The error is shown only for non-blank JSON text that parseText rejects; blank JSON
            // text goes on to buildEntries.
            if ((resolvedConfig.source == Source.JSON_ARRAY) && !resolvedConfig.text.isBlank() && (VariableLists.parseText(resolvedConfig.text) == null)) {
                hint.setHint(Component.translatable(LOCALIZATION_KEY + ".edit.json.not_an_array"), true);
                return;
            }

            List<String> entries = resolvedConfig.buildEntries();
            // With 12 entries, only the first 10 are rendered. The last character of that text is
            // replaced with ",…]", while the count still shows 12.
            String text = VariableLists.toText(entries.size() > PREVIEW_MAX_ENTRIES ? entries.subList(0, PREVIEW_MAX_ENTRIES) : entries);
            if (entries.size() > PREVIEW_MAX_ENTRIES) text = text.substring(0, text.length() - 1) + ",…]";
            // The length cap is applied after the entry cap, so a long preview can lose its
            // closing marker.
            if (text.length() > PREVIEW_MAX_LENGTH) text = text.substring(0, PREVIEW_MAX_LENGTH) + "…";

            hint.setHint(Component.translatable(LOCALIZATION_KEY + ".edit.preview", new Object[]{entries.size(), text}), false);

        }

        @Override
        public boolean allowDone() {
            // Only a non-blank list name is required; empty text is accepted.
            return !this.config.listName.isBlank();
        }

        @Override
        protected @NotNull String serialize() {
            return this.config.serialize();
        }

    }

}
