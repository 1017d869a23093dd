/*
 * Stand-in for the game's built-in registries: only the game rules.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

public final class BuiltInRegistries {

    public static final Registry<GameRule<?>> GAME_RULE = new Registry<>();

    static {
        GameRules.bootstrap();
    }

    private BuiltInRegistries() {
    }

}
