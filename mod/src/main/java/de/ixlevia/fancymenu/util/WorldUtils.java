/*
 * Counts the local worlds through a LocalLevelCache. The cache is given the client's level source,
 * readLevels as its reader, System.nanoTime as its clock and a one-second interval. readLevels
 * turns each world folder into a LevelData made of its folder name and the last-modified time of
 * its level.dat.
 */
package de.ixlevia.fancymenu.util;

import de.ixlevia.fancymenu.util.level.LocalLevelCache;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.jetbrains.annotations.NotNull;

/**
 * The local worlds in the game's saves folder, checked at most once a second.
 */
public class WorldUtils {

    /**
     * TimeUnit.SECONDS.toNanos(1) is 1,000,000,000, which matches the unit of the System.nanoTime
     * clock passed beside it.
     */
    private static final LocalLevelCache LOCAL_LEVELS = new LocalLevelCache(() -> Minecraft.getInstance().getLevelSource(), WorldUtils::readLevels, System::nanoTime, TimeUnit.SECONDS.toNanos(1));

    /** The number of world folders in the saves folder, readable or not. */
    public static int getLevelCount() {
        return LOCAL_LEVELS.getLevelCount();
    }

    /**
     * Reads the worlds that have a "level.dat" file; it was last written when the world was last
     * played.
     */
    @NotNull
    private static List<LevelData> readLevels(@NotNull LevelStorageSource levelSource, @NotNull List<LevelStorageSource.LevelDirectory> directories) {
        List<LevelData> levels = new ArrayList<>();
        for (LevelStorageSource.LevelDirectory directory : directories) {
            try {
                // Times are in milliseconds since the epoch; a folder whose level.dat is missing
                // or unreadable throws here and is left out, so the list can be shorter than the
                // directories given.
                levels.add(new LevelData(directory.directoryName(), Files.getLastModifiedTime(directory.dataFile()).toMillis()));
            } catch (IOException ignored) {
                // No readable level.dat: not a world that can be listed.
            }
        }
        return levels;
    }

}
