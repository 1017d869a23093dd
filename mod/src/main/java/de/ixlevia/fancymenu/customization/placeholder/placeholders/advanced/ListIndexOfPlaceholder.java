/*
 * Replaces list_index_of with the position of a value in a named list, as a decimal string. It
 * returns "-1" when the list is missing or empty or the value isn't found. The optional
 * ignore_case value chooses whether the comparison ignores case.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced;

import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import de.ixlevia.fancymenu.customization.variables.VariableLists;
import de.ixlevia.fancymenu.util.SerializationHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListIndexOfPlaceholder extends AbstractListVariablePlaceholder {

    private static final String VALUE_VALUE = "value";
    private static final String IGNORE_CASE_VALUE = "ignore_case";
    /**
     * A string, because placeholder replacements are text.
     */
    private static final String NOT_FOUND = "-1";

    public ListIndexOfPlaceholder() {
        this(VariableHandler::getListEntries);
    }

    ListIndexOfPlaceholder(@NotNull Function<String, List<String>> listLookup) {
        super("list_index_of", "fancymenu.placeholders.list_index_of", listLookup);
    }

    @Override
    public String getReplacementFor(DeserializedPlaceholderString dps) {
        List<String> entries = getListEntries(dps);
        // An empty or unresolvable list returns "-1" before the value or the case flag is read.
        if ((entries == null) || entries.isEmpty()) return NOT_FOUND;
        // A missing value is searched for as an empty string.
        String value = Objects.requireNonNullElse(dps.values.get(VALUE_VALUE), "");
        // ignore_case is passed to deserializeBoolean with false as the default.
        boolean ignoreCase = SerializationHelper.INSTANCE.deserializeBoolean(false, dps.values.get(IGNORE_CASE_VALUE));
        int index = VariableLists.indexOf(entries, value, ignoreCase);
        // Any negative result from VariableLists.indexOf is reported as "-1".
        return (index < 0) ? NOT_FOUND : Integer.toString(index);
    }

    @Override
    public @Nullable List<String> getValueNames() {
        return List.of(NAME_VALUE, VALUE_VALUE, IGNORE_CASE_VALUE);
    }

    @Override
    public @NotNull DeserializedPlaceholderString getDefaultPlaceholderString() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put(NAME_VALUE, DEFAULT_LIST_NAME);
        values.put(VALUE_VALUE, "some_entry");
        values.put(IGNORE_CASE_VALUE, "false");
        return new DeserializedPlaceholderString(this.getIdentifier(), values, "");
    }

}
