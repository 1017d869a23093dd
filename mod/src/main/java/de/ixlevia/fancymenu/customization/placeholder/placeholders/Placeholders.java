/*
 * Registers every built-in placeholder in PlaceholderRegistry, one call per instance. The registry
 * keeps insertion order, so the order of these calls is the order getPlaceholders reports. A
 * repeated identifier replaces the earlier placeholder and logs a warning.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders;

import de.ixlevia.fancymenu.customization.placeholder.PlaceholderRegistry;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced.FileTextPlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced.ListGetPlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced.ListIndexOfPlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced.ListJoinPlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.advanced.ListSizePlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.gui.ScrollAreaValuePlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.gui.TextElementContentHeightPlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.other.RandomTextPlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.other.TextHeightPlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.world.ActiveRaidAliveRaidersCountPlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.world.ActiveRaidAliveRaidersListPlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.world.ActiveRaidCurrentWavePlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.world.ActiveRaidRemainingWavesPlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.world.ActiveRaidTotalWavesPlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.world.GameruleValuePlaceholder;
import de.ixlevia.fancymenu.customization.placeholder.placeholders.world.WorldSaveCountPlaceholder;

/**
 * Registers the mod's placeholders; called from the mod's start.
 */
public class Placeholders {

    /**
     * Each registration also clears the compiled template cache, so texts compiled before this
     * runs are compiled again on their next use. Calling this twice replaces every placeholder
     * with a fresh instance and warns once per identifier.
     */
    public static void registerAll() {
        PlaceholderRegistry.register(new FileTextPlaceholder());
        PlaceholderRegistry.register(new ListGetPlaceholder());
        PlaceholderRegistry.register(new ListIndexOfPlaceholder());
        PlaceholderRegistry.register(new ListJoinPlaceholder());
        PlaceholderRegistry.register(new ListSizePlaceholder());
        // This placeholder reads its files through FileTextPlaceholder.readLines and shares that
        // file cache, whatever the registration order.
        PlaceholderRegistry.register(new RandomTextPlaceholder());
        PlaceholderRegistry.register(new TextHeightPlaceholder());
        PlaceholderRegistry.register(new TextElementContentHeightPlaceholder());
        // These three instances of one class come from separate factory methods, and each must
        // report its own identifier, or the later one replaces the earlier.
        PlaceholderRegistry.register(ScrollAreaValuePlaceholder.scrollPosition());
        PlaceholderRegistry.register(ScrollAreaValuePlaceholder.scrollPercent());
        PlaceholderRegistry.register(ScrollAreaValuePlaceholder.contentSize());
        PlaceholderRegistry.register(new WorldSaveCountPlaceholder());
        PlaceholderRegistry.register(new ActiveRaidAliveRaidersCountPlaceholder());
        PlaceholderRegistry.register(new ActiveRaidAliveRaidersListPlaceholder());
        PlaceholderRegistry.register(new ActiveRaidCurrentWavePlaceholder());
        PlaceholderRegistry.register(new ActiveRaidRemainingWavesPlaceholder());
        PlaceholderRegistry.register(new ActiveRaidTotalWavesPlaceholder());
        // Its values arrive through server responses handled in
        // GameruleValuePlaceholder.onResponse, not through the registry.
        PlaceholderRegistry.register(new GameruleValuePlaceholder());
    }

}
