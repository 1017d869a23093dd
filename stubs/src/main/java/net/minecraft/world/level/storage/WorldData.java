/*
 * Stand-in for the saved data of a world the server runs: its game rules.
 */
package net.minecraft.world.level.storage;

import net.minecraft.world.level.gamerules.GameRules;

public class WorldData {

    private final GameRules gameRules = new GameRules();

    public GameRules getGameRules() {
        return this.gameRules;
    }

}
