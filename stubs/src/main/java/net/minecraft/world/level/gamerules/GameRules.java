/*
 * Stand-in for the game's rules of a world: every rule with its default value until set. The rules
 * register themselves in BuiltInRegistries.GAME_RULE under "minecraft:<name>".
 */
package net.minecraft.world.level.gamerules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class GameRules {

    private static final List<GameRule<?>> RULES = new ArrayList<>();

    public static final GameRule<Boolean> ALLOW_ENTERING_NETHER_USING_PORTALS = register("allow_entering_nether_using_portals", true);
    public static final GameRule<Boolean> SHOW_ADVANCEMENT_MESSAGES = register("show_advancement_messages", true);
    public static final GameRule<Boolean> BLOCK_EXPLOSION_DROP_DECAY = register("block_explosion_drop_decay", true);
    public static final GameRule<Boolean> COMMAND_BLOCK_OUTPUT = register("command_block_output", true);
    public static final GameRule<Boolean> COMMAND_BLOCKS_WORK = register("command_blocks_work", true);
    public static final GameRule<Integer> MAX_BLOCK_MODIFICATIONS = register("max_block_modifications", 32768);
    public static final GameRule<Boolean> ELYTRA_MOVEMENT_CHECK = register("elytra_movement_check", true);
    public static final GameRule<Boolean> PLAYER_MOVEMENT_CHECK = register("player_movement_check", true);
    public static final GameRule<Boolean> RAIDS = register("raids", true);
    public static final GameRule<Boolean> ADVANCE_TIME = register("advance_time", true);
    public static final GameRule<Boolean> ENTITY_DROPS = register("entity_drops", true);
    public static final GameRule<Integer> FIRE_SPREAD_RADIUS_AROUND_PLAYER = register("fire_spread_radius_around_player", 128);
    public static final GameRule<Boolean> IMMEDIATE_RESPAWN = register("immediate_respawn", false);
    public static final GameRule<Boolean> SPAWN_PHANTOMS = register("spawn_phantoms", true);
    public static final GameRule<Boolean> LIMITED_CRAFTING = register("limited_crafting", false);
    public static final GameRule<Boolean> MOB_DROPS = register("mob_drops", true);
    public static final GameRule<Boolean> SPAWN_MOBS = register("spawn_mobs", true);
    public static final GameRule<Boolean> SPAWN_PATROLS = register("spawn_patrols", true);
    public static final GameRule<Boolean> BLOCK_DROPS = register("block_drops", true);
    public static final GameRule<Boolean> SPAWN_WANDERING_TRADERS = register("spawn_wandering_traders", true);
    public static final GameRule<Boolean> SPREAD_VINES = register("spread_vines", true);
    public static final GameRule<Boolean> SPAWN_WARDENS = register("spawn_wardens", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = register("advance_weather", true);
    public static final GameRule<Boolean> DROWNING_DAMAGE = register("drowning_damage", true);
    public static final GameRule<Boolean> ENDER_PEARLS_VANISH_ON_DEATH = register("ender_pearls_vanish_on_death", true);
    public static final GameRule<Boolean> FALL_DAMAGE = register("fall_damage", true);
    public static final GameRule<Boolean> FIRE_DAMAGE = register("fire_damage", true);
    public static final GameRule<Boolean> FORGIVE_DEAD_PLAYERS = register("forgive_dead_players", true);
    public static final GameRule<Boolean> FREEZE_DAMAGE = register("freeze_damage", true);
    public static final GameRule<Boolean> GLOBAL_SOUND_EVENTS = register("global_sound_events", true);
    public static final GameRule<Boolean> KEEP_INVENTORY = register("keep_inventory", false);
    public static final GameRule<Boolean> LAVA_SOURCE_CONVERSION = register("lava_source_conversion", false);
    public static final GameRule<Boolean> LOCATOR_BAR = register("locator_bar", true);
    public static final GameRule<Boolean> LOG_ADMIN_COMMANDS = register("log_admin_commands", true);
    public static final GameRule<Integer> MAX_COMMAND_SEQUENCE_LENGTH = register("max_command_sequence_length", 65536);
    public static final GameRule<Integer> MAX_COMMAND_FORKS = register("max_command_forks", 65536);
    public static final GameRule<Integer> MAX_ENTITY_CRAMMING = register("max_entity_cramming", 24);
    public static final GameRule<Integer> MAX_MINECART_SPEED = register("max_minecart_speed", 8);
    public static final GameRule<Boolean> MOB_EXPLOSION_DROP_DECAY = register("mob_explosion_drop_decay", true);
    public static final GameRule<Boolean> MOB_GRIEFING = register("mob_griefing", true);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = register("natural_health_regeneration", true);
    public static final GameRule<Integer> PLAYERS_NETHER_PORTAL_CREATIVE_DELAY = register("players_nether_portal_creative_delay", 0);
    public static final GameRule<Integer> PLAYERS_NETHER_PORTAL_DEFAULT_DELAY = register("players_nether_portal_default_delay", 80);
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = register("players_sleeping_percentage", 100);
    public static final GameRule<Boolean> PROJECTILES_CAN_BREAK_BLOCKS = register("projectiles_can_break_blocks", true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = register("random_tick_speed", 3);
    public static final GameRule<Boolean> REDUCED_DEBUG_INFO = register("reduced_debug_info", false);
    public static final GameRule<Boolean> SEND_COMMAND_FEEDBACK = register("send_command_feedback", true);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = register("show_death_messages", true);
    public static final GameRule<Integer> MAX_SNOW_ACCUMULATION_HEIGHT = register("max_snow_accumulation_height", 1);
    public static final GameRule<Boolean> SPAWN_MONSTERS = register("spawn_monsters", true);
    public static final GameRule<Integer> RESPAWN_RADIUS = register("respawn_radius", 10);
    public static final GameRule<Boolean> SPAWNER_BLOCKS_WORK = register("spawner_blocks_work", true);
    public static final GameRule<Boolean> SPECTATORS_GENERATE_CHUNKS = register("spectators_generate_chunks", true);
    public static final GameRule<Boolean> TNT_EXPLODES = register("tnt_explodes", true);
    public static final GameRule<Boolean> TNT_EXPLOSION_DROP_DECAY = register("tnt_explosion_drop_decay", false);
    public static final GameRule<Boolean> UNIVERSAL_ANGER = register("universal_anger", false);
    public static final GameRule<Boolean> WATER_SOURCE_CONVERSION = register("water_source_conversion", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    private static <T> GameRule<T> register(String name, T defaultValue) {
        GameRule<T> rule = new GameRule<>(Identifier.withDefaultNamespace(name), defaultValue);
        RULES.add(rule);
        return BuiltInRegistries.GAME_RULE.register(rule.id(), rule);
    }

    /** Loads the rules. */
    public static void bootstrap() {
    }

    /** The rules this world offers: all of them. */
    public Stream<GameRule<?>> availableRules() {
        // Every rule is offered in this stub; the game leaves out the rules that need feature
        // flags the world has not enabled, such as the minecart speed rule.
        return RULES.stream();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) this.values.getOrDefault(rule, rule.defaultValue());
    }

    public <T> void set(GameRule<T> rule, T value) {
        this.values.put(rule, value);
    }

    public <T> String getAsString(GameRule<T> rule) {
        return rule.serialize(this.get(rule));
    }

}
