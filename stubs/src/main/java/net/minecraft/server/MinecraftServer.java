/*
 * Stand-in for the game's server: the data of the world it runs and its one level. No ticking, no
 * networking.
 */
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {

    private final WorldData worldData = new WorldData();
    private final ServerLevel overworld = new ServerLevel(this);

    public WorldData getWorldData() {
        return this.worldData;
    }

    public ServerLevel overworld() {
        return this.overworld;
    }

}
