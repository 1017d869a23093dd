/*
 * Looks up a game rule's value as a string from a GameRules instance, accepting either a registry
 * identifier or an older camelCase rule name. getValue trims the name through normalizeName,
 * lower-cases it and tries the built-in game rule registry. Only if no rule is registered under
 * that key does it fall back to a table of legacy names, each mapped to a current rule plus a
 * value converter. Either path returns null unless the rule is among the instance's available
 * rules. The legacy table is built once when the class loads and cannot be changed afterwards.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.world;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GameruleValueResolver {

    /**
     * Keys are the legacy names lower-cased with Locale.ROOT, so lookups ignore the case of the
     * name.
     */
    private static final Map<String, LegacyGameRule<?>> LEGACY_GAME_RULES = createLegacyGameRules();

    private GameruleValueResolver() {
    }

    @Nullable
    public static String getValue(@NotNull GameRules gameRules, @Nullable String name) {
        String normalizedName = normalizeName(name);
        if (normalizedName == null) return null;

        // Both paths use the lower-cased key. A camelCase name such as "keepInventory" becomes
        // "keepinventory", which may parse as an identifier yet find no registered rule, and so it
        // falls through to the legacy table.
        String key = normalizedName.toLowerCase(Locale.ROOT);
        Identifier identifier = Identifier.tryParse(key);
        GameRule<?> gameRule = identifier != null ? BuiltInRegistries.GAME_RULE.getValue(identifier) : null;
        // A rule found in the registry but not available returns null at once, without trying the
        // legacy table.
        if (gameRule != null) {
            return isAvailable(gameRules, gameRule) ? gameRules.getAsString(gameRule) : null;
        }

        LegacyGameRule<?> legacyGameRule = LEGACY_GAME_RULES.get(key);
        // A legacy value is returned only when the current rule it maps to is available.
        if (legacyGameRule != null && isAvailable(gameRules, legacyGameRule.gameRule())) {
            return legacyGameRule.getValue(gameRules);
        }
        return null;
    }

    @Nullable
    public static String normalizeName(@Nullable String name) {
        if (name == null) return null;
        String trimmed = name.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static boolean isAvailable(@NotNull GameRules gameRules, @NotNull GameRule<?> gameRule) {
        // Compares by identity against the stream of available rules, scanning them on every call.
        return gameRules.availableRules().anyMatch(availableRule -> availableRule == gameRule);
    }

    /**
     * Some old names share one current rule, e.g. enableCommandBlocks and commandBlocksEnabled
     * both map to COMMAND_BLOCKS_WORK. Because put throws on a repeated name, a duplicate entry
     * here makes class initialization fail.
     */
    private static @NotNull Map<String, LegacyGameRule<?>> createLegacyGameRules() {
        Map<String, LegacyGameRule<?>> map = new HashMap<>();

        putRenamed(map, "allowEnteringNetherUsingPortals", GameRules.ALLOW_ENTERING_NETHER_USING_PORTALS);
        putRenamed(map, "announceAdvancements", GameRules.SHOW_ADVANCEMENT_MESSAGES);
        putRenamed(map, "blockExplosionDropDecay", GameRules.BLOCK_EXPLOSION_DROP_DECAY);
        putRenamed(map, "commandBlockOutput", GameRules.COMMAND_BLOCK_OUTPUT);
        putRenamed(map, "enableCommandBlocks", GameRules.COMMAND_BLOCKS_WORK);
        putRenamed(map, "commandBlocksEnabled", GameRules.COMMAND_BLOCKS_WORK);
        putRenamed(map, "commandModificationBlockLimit", GameRules.MAX_BLOCK_MODIFICATIONS);
        // These old "disable" rules report the negated current value, so RAIDS being true reports
        // disableRaids as "false".
        putInverted(map, "disableElytraMovementCheck", GameRules.ELYTRA_MOVEMENT_CHECK);
        putInverted(map, "disablePlayerMovementCheck", GameRules.PLAYER_MOVEMENT_CHECK);
        putInverted(map, "disableRaids", GameRules.RAIDS);
        putRenamed(map, "doDaylightCycle", GameRules.ADVANCE_TIME);
        putRenamed(map, "doEntityDrops", GameRules.ENTITY_DROPS);
        // Both entries derive from the fire spread radius. doFireTick is "true" for any nonzero
        // radius, while allowFireTicksAwayFromPlayer is "true" only for -1. For example, a radius
        // of 128 gives "true" and "false" respectively.
        put(map, "doFireTick", new LegacyGameRule<>(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER, radius -> String.valueOf(radius != 0)));
        put(map, "allowFireTicksAwayFromPlayer", new LegacyGameRule<>(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER, radius -> String.valueOf(radius == -1)));
        putRenamed(map, "doImmediateRespawn", GameRules.IMMEDIATE_RESPAWN);
        putRenamed(map, "doInsomnia", GameRules.SPAWN_PHANTOMS);
        putRenamed(map, "doLimitedCrafting", GameRules.LIMITED_CRAFTING);
        putRenamed(map, "doMobLoot", GameRules.MOB_DROPS);
        putRenamed(map, "doMobSpawning", GameRules.SPAWN_MOBS);
        putRenamed(map, "doPatrolSpawning", GameRules.SPAWN_PATROLS);
        putRenamed(map, "doTileDrops", GameRules.BLOCK_DROPS);
        putRenamed(map, "doTraderSpawning", GameRules.SPAWN_WANDERING_TRADERS);
        putRenamed(map, "doVinesSpread", GameRules.SPREAD_VINES);
        putRenamed(map, "doWardenSpawning", GameRules.SPAWN_WARDENS);
        putRenamed(map, "doWeatherCycle", GameRules.ADVANCE_WEATHER);
        putRenamed(map, "drowningDamage", GameRules.DROWNING_DAMAGE);
        putRenamed(map, "enderPearlsVanishOnDeath", GameRules.ENDER_PEARLS_VANISH_ON_DEATH);
        putRenamed(map, "fallDamage", GameRules.FALL_DAMAGE);
        putRenamed(map, "fireDamage", GameRules.FIRE_DAMAGE);
        putRenamed(map, "forgiveDeadPlayers", GameRules.FORGIVE_DEAD_PLAYERS);
        putRenamed(map, "freezeDamage", GameRules.FREEZE_DAMAGE);
        putRenamed(map, "globalSoundEvents", GameRules.GLOBAL_SOUND_EVENTS);
        putRenamed(map, "keepInventory", GameRules.KEEP_INVENTORY);
        putRenamed(map, "lavaSourceConversion", GameRules.LAVA_SOURCE_CONVERSION);
        putRenamed(map, "locatorBar", GameRules.LOCATOR_BAR);
        putRenamed(map, "logAdminCommands", GameRules.LOG_ADMIN_COMMANDS);
        putRenamed(map, "maxCommandChainLength", GameRules.MAX_COMMAND_SEQUENCE_LENGTH);
        putRenamed(map, "maxCommandForkCount", GameRules.MAX_COMMAND_FORKS);
        putRenamed(map, "maxEntityCramming", GameRules.MAX_ENTITY_CRAMMING);
        putRenamed(map, "minecartMaxSpeed", GameRules.MAX_MINECART_SPEED);
        putRenamed(map, "mobExplosionDropDecay", GameRules.MOB_EXPLOSION_DROP_DECAY);
        putRenamed(map, "mobGriefing", GameRules.MOB_GRIEFING);
        putRenamed(map, "naturalRegeneration", GameRules.NATURAL_HEALTH_REGENERATION);
        putRenamed(map, "playersNetherPortalCreativeDelay", GameRules.PLAYERS_NETHER_PORTAL_CREATIVE_DELAY);
        putRenamed(map, "playersNetherPortalDefaultDelay", GameRules.PLAYERS_NETHER_PORTAL_DEFAULT_DELAY);
        putRenamed(map, "playersSleepingPercentage", GameRules.PLAYERS_SLEEPING_PERCENTAGE);
        putRenamed(map, "projectilesCanBreakBlocks", GameRules.PROJECTILES_CAN_BREAK_BLOCKS);
        putRenamed(map, "randomTickSpeed", GameRules.RANDOM_TICK_SPEED);
        putRenamed(map, "reducedDebugInfo", GameRules.REDUCED_DEBUG_INFO);
        putRenamed(map, "sendCommandFeedback", GameRules.SEND_COMMAND_FEEDBACK);
        putRenamed(map, "showDeathMessages", GameRules.SHOW_DEATH_MESSAGES);
        putRenamed(map, "snowAccumulationHeight", GameRules.MAX_SNOW_ACCUMULATION_HEIGHT);
        putRenamed(map, "spawnMonsters", GameRules.SPAWN_MONSTERS);
        putRenamed(map, "spawnRadius", GameRules.RESPAWN_RADIUS);
        putRenamed(map, "spawnerBlocksEnabled", GameRules.SPAWNER_BLOCKS_WORK);
        putRenamed(map, "spectatorsGenerateChunks", GameRules.SPECTATORS_GENERATE_CHUNKS);
        putRenamed(map, "tntExplodes", GameRules.TNT_EXPLODES);
        putRenamed(map, "tntExplosionDropDecay", GameRules.TNT_EXPLOSION_DROP_DECAY);
        putRenamed(map, "universalAnger", GameRules.UNIVERSAL_ANGER);
        putRenamed(map, "waterSourceConversion", GameRules.WATER_SOURCE_CONVERSION);

        // Map.copyOf makes the finished table unmodifiable.
        return Map.copyOf(map);
    }

    private static <T> void putRenamed(
            @NotNull Map<String, LegacyGameRule<?>> map,
            @NotNull String legacyName,
            @NotNull GameRule<T> gameRule
    ) {
        // Renamed rules report their value through the rule's own serialize method.
        put(map, legacyName, new LegacyGameRule<>(gameRule, gameRule::serialize));
    }

    private static void putInverted(
            @NotNull Map<String, LegacyGameRule<?>> map,
            @NotNull String legacyName,
            @NotNull GameRule<Boolean> gameRule
    ) {
        put(map, legacyName, new LegacyGameRule<>(gameRule, value -> String.valueOf(!value)));
    }

    private static void put(
            @NotNull Map<String, LegacyGameRule<?>> map,
            @NotNull String legacyName,
            @NotNull LegacyGameRule<?> legacyGameRule
    ) {
        // Names are lower-cased before insertion, so two names that differ only in case also count
        // as duplicates and throw.
        if (map.put(legacyName.toLowerCase(Locale.ROOT), legacyGameRule) != null) {
            throw new IllegalStateException("Duplicate legacy game rule name: " + legacyName);
        }
    }

    /**
     * Pairs a current rule with a converter from its typed value; getValue reads the typed value
     * from GameRules and passes it through the converter.
     */
    private record LegacyGameRule<T>(@NotNull GameRule<T> gameRule, @NotNull Function<T, String> valueConverter) {

        private @NotNull String getValue(@NotNull GameRules gameRules) {
            return this.valueConverter.apply(gameRules.get(this.gameRule));
        }

    }

}
