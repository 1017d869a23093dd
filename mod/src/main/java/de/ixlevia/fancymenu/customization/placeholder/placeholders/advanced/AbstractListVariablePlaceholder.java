/*
 * Base class for placeholders that read a variable list named by their "name" value. Each subclass
 * supplies an identifier, a localization key and a lookup from list name to entries, then calls
 * getListEntries while building its replacement. The display name, description and category all
 * come from localization, and the description uses the key plus ".desc".
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced;

import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.customization.placeholder.Placeholder;
import de.ixlevia.fancymenu.customization.variables.Variable;
import de.ixlevia.fancymenu.util.LocalizationUtils;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractListVariablePlaceholder extends Placeholder {

    protected static final String NAME_VALUE = "name";

    protected static final String DEFAULT_LIST_NAME = "some_list";

    private final @NotNull String localizationKey;
    /**
     * Public subclass constructors pass VariableHandler::getListEntries, while the package-private
     * ones accept any lookup.
     */
    private final @NotNull Function<String, List<String>> listLookup;

    protected AbstractListVariablePlaceholder(@NotNull String identifier, @NotNull String localizationKey, @NotNull Function<String, List<String>> listLookup) {
        super(identifier);
        this.localizationKey = Objects.requireNonNull(localizationKey);
        this.listLookup = Objects.requireNonNull(listLookup);
    }

    /**
     * Returns null when the name value is missing or normalizes to empty. Otherwise it returns
     * whatever the lookup gives, which callers also check for null.
     */
    protected @Nullable List<String> getListEntries(@NotNull DeserializedPlaceholderString dps) {
        String name = dps.values.get(NAME_VALUE);
        if (name == null) return null;
        name = Variable.normalizeReferenceName(name);
        if (name.isEmpty()) return null;
        return this.listLookup.apply(name);
    }

    @Override
    public @NotNull String getDisplayName() {
        return I18n.get(this.localizationKey);
    }

    @Override
    public @Nullable List<String> getDescription() {
        return List.of(LocalizationUtils.splitLocalizedStringLines(this.localizationKey + ".desc"));
    }

    @Override
    public String getCategory() {
        return I18n.get("fancymenu.requirements.categories.advanced");
    }

}
