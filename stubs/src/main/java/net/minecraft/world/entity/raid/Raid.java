/*
 * Stand-in for a raid on a server level: its number of waves, the waves spawned so far and the
 * names of its living raiders. A caller spawns its waves and stops it; nothing moves or ticks.
 */
package net.minecraft.world.entity.raid;

import java.util.ArrayList;
import java.util.List;

public class Raid {

    private final int numGroups;
    private int groupsSpawned;
    private final List<String> raiders = new ArrayList<>();
    private boolean stopped;

    public Raid(int numGroups) {
        this.numGroups = numGroups;
    }

    /** Spawns the next wave: raiders of the given names join the living ones. */
    public void spawnGroup(String... raiderNames) {
        this.groupsSpawned++;
        this.raiders.addAll(List.of(raiderNames));
    }

    /** A raider of the raid died. */
    public void removeFromRaid(String raiderName) {
        this.raiders.remove(raiderName);
    }

    public void stop() {
        this.stopped = true;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public int getGroupsSpawned() {
        return this.groupsSpawned;
    }

    public int getNumGroups() {
        return this.numGroups;
    }

    /** The names of the living raiders. */
    public List<String> getRaiderNames() {
        return List.copyOf(this.raiders);
    }

}
