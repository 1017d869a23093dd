/*
 * Placeholder "level_save_count" whose replacement is the number returned by
 * WorldUtils.getLevelCount(), written as decimal text; it takes no values, and its name,
 * description and category come from localization keys.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.world;

import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.customization.placeholder.Placeholder;
import de.ixlevia.fancymenu.util.LocalizationUtils;
import de.ixlevia.fancymenu.util.WorldUtils;

import java.util.List;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorldSaveCountPlaceholder extends Placeholder {

    public WorldSaveCountPlaceholder() {
        super("level_save_count");
    }

    @Override
    public String getReplacementFor(DeserializedPlaceholderString dps) {
        return String.valueOf(WorldUtils.getLevelCount());
    }

    @Override
    @Nullable
    public List<String> getValueNames() {
        // Null means the placeholder has no values to configure.
        return null;
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return I18n.get("fancymenu.placeholders.world.level_save_count");
    }

    @Override
    @Nullable
    public List<String> getDescription() {
        return List.of(LocalizationUtils.splitLocalizedStringLines("fancymenu.placeholders.world.level_save_count.desc"));
    }

    @Override
    public String getCategory() {
        return I18n.get("fancymenu.placeholders.categories.world");
    }

    @Override
    @NotNull
    public DeserializedPlaceholderString getDefaultPlaceholderString() {
        // The default placeholder string carries a null value map, matching the absence of values.
        return new DeserializedPlaceholderString(this.getIdentifier(), null, "");
    }
}
