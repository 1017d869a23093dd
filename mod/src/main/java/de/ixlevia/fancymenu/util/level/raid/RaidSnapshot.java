/*
 * Carries one raid's wave numbers and the names of its alive raiders, with small values derived
 * from them for display.
 */
package de.ixlevia.fancymenu.util.level.raid;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The state of a running raid: the wave it is in, how many waves it has and the names of the
 * raiders still alive.
 */
public record RaidSnapshot(int currentWave, int totalWaves, @NotNull List<String> aliveRaiders) {

    public RaidSnapshot {
        // List.copyOf keeps later changes to the caller's list out, and it throws on a null name.
        aliveRaiders = List.copyOf(aliveRaiders);
    }

    public int remainingWaves() {
        // Wave 3 of 5 gives 2; a current wave above the total gives 0, never a negative number.
        return Math.max(0, this.totalWaves - this.currentWave);
    }

    public int aliveRaidersCount() {
        return this.aliveRaiders.size();
    }

    /** The names of the alive raiders, joined by ", ". */
    @NotNull
    public String joinRaiders() {
        return String.join(", ", this.aliveRaiders);
    }

}
