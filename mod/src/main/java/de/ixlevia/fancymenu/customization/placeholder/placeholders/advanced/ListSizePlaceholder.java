/*
 * Replaces list_size with the number of entries in a named list, as a decimal string.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced;

import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListSizePlaceholder extends AbstractListVariablePlaceholder {

    private static final String NO_ENTRIES = "0";

    public ListSizePlaceholder() {
        this(VariableHandler::getListEntries);
    }

    ListSizePlaceholder(@NotNull Function<String, List<String>> listLookup) {
        super("list_size", "fancymenu.placeholders.list_size", listLookup);
    }

    @Override
    public String getReplacementFor(DeserializedPlaceholderString dps) {
        List<String> entries = getListEntries(dps);
        // A missing name, an empty name or an unresolvable list all report "0", the same as an
        // empty list.
        return ((entries == null) || entries.isEmpty()) ? NO_ENTRIES : Integer.toString(entries.size());
    }

    @Override
    public @Nullable List<String> getValueNames() {
        return List.of(NAME_VALUE);
    }

    @Override
    public @NotNull DeserializedPlaceholderString getDefaultPlaceholderString() {
        // A name is the only value this placeholder takes.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put(NAME_VALUE, DEFAULT_LIST_NAME);
        return new DeserializedPlaceholderString(this.getIdentifier(), values, "");
    }

}
