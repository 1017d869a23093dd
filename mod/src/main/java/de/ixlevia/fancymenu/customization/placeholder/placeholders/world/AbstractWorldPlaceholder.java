/*
 * Gives world placeholders their texts from one localization key: a base "x" serves as the display
 * name key and "x.desc" as the description key, split into lines. The category is the same world
 * category for every subclass.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.world;

import de.ixlevia.fancymenu.customization.placeholder.Placeholder;
import de.ixlevia.fancymenu.util.LocalizationUtils;

import java.util.List;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.NotNull;

/**
 * Base for placeholders that read the world the player is in. Their name and description come
 * from the localization base key (description: base + ".desc").
 */
public abstract class AbstractWorldPlaceholder extends Placeholder {

    public AbstractWorldPlaceholder(@NotNull String identifier) {
        super(identifier);
    }

    /**
     * Subclasses return the base key that both text methods build on.
     */
    @NotNull
    protected abstract String getLocalizationBase();

    @Override
    @NotNull
    public String getDisplayName() {
        return I18n.get(this.getLocalizationBase());
    }

    @Override
    public List<String> getDescription() {
        return List.of(LocalizationUtils.splitLocalizedStringLines(this.getLocalizationBase() + ".desc"));
    }

    @Override
    public String getCategory() {
        return I18n.get("fancymenu.placeholders.categories.world");
    }

}
