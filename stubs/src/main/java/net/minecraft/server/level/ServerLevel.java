/*
 * Stand-in for a world on the server: the server it belongs to and the raid a caller started in it
 * (no positions: the raid is around every player of the world).
 */
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.raid.Raid;
import org.jetbrains.annotations.Nullable;

public class ServerLevel {

    private final MinecraftServer server;
    @Nullable
    private Raid raid;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    /** Starts a raid of the given number of waves. */
    public Raid startRaid(int numGroups) {
        this.raid = new Raid(numGroups);
        return this.raid;
    }

    /** The raid while it runs, else null. */
    @Nullable
    public Raid getRaid() {
        return ((this.raid != null) && !this.raid.isStopped()) ? this.raid : null;
    }

}
