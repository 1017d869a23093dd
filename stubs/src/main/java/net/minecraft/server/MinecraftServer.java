/*
 * Stand-in for the game's server: the data of the world it runs. No ticking, no networking.
 */
package net.minecraft.server;

import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {

    private final WorldData worldData = new WorldData();

    public WorldData getWorldData() {
        return this.worldData;
    }

}
