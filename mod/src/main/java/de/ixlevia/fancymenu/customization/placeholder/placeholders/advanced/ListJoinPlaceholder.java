/*
 * Replaces list_join with a named list's entries joined into one string. The separator value
 * defaults to ", " and may contain a typed \n to mean a real line break.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced;

import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListJoinPlaceholder extends AbstractListVariablePlaceholder {

    private static final String SEPARATOR_VALUE = "separator";
    private static final String DEFAULT_SEPARATOR = ", ";
    /**
     * The two characters backslash and n as typed in the value. They are swapped for a real
     * newline.
     */
    private static final String LINE_BREAK_CODE = "\\n";
    private static final String LINE_BREAK = "\n";

    public ListJoinPlaceholder() {
        this(VariableHandler::getListEntries);
    }

    ListJoinPlaceholder(@NotNull Function<String, List<String>> listLookup) {
        super("list_join", "fancymenu.placeholders.list_join", listLookup);
    }

    @Override
    public String getReplacementFor(DeserializedPlaceholderString dps) {
        List<String> entries = getListEntries(dps);
        if ((entries == null) || entries.isEmpty()) return "";
        // A single entry is returned as it is, without reading the separator.
        if (entries.size() == 1) return entries.get(0);
        String separator = dps.values.get(SEPARATOR_VALUE);
        // A missing separator uses ", ", while an empty one joins the entries with nothing between
        // them. For example, entries a and b with separator " | " give "a | b".
        separator = (separator != null) ? separator.replace(LINE_BREAK_CODE, LINE_BREAK) : DEFAULT_SEPARATOR;
        return String.join(separator, entries);
    }

    @Override
    public @Nullable List<String> getValueNames() {
        return List.of(NAME_VALUE, SEPARATOR_VALUE);
    }

    @Override
    public @NotNull DeserializedPlaceholderString getDefaultPlaceholderString() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put(NAME_VALUE, DEFAULT_LIST_NAME);
        values.put(SEPARATOR_VALUE, DEFAULT_SEPARATOR);
        return new DeserializedPlaceholderString(this.getIdentifier(), values, "");
    }

}
