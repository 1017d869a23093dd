/*
 * Caches the list of local worlds read from a LevelStorageSource, rescanning the saves folder at
 * most once per checkIntervalNanos and re-reading only the worlds whose files changed. Both public
 * methods call checkSavesFolder first, which lists the level directories and records the size,
 * modification time and file key of each directory's data, old data and lock files. A change in
 * that map marks the levels outdated. getLevels then runs updateLevels, which reuses cached
 * entries whose file state still matches, hands the rest to levelReader in one call, and publishes
 * a list sorted by last play time.
 */
package de.ixlevia.fancymenu.util.level;

import de.ixlevia.fancymenu.util.LevelData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.world.level.storage.LevelStorageException;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalLevelCache {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Sorts newest last_played first and breaks ties by file_name ascending: worlds b at 200, c at
     * 100 and a at 200 come out as a, b, c.
     */
    private static final Comparator<LevelData> LEVEL_ORDER = Comparator.comparingLong((LevelData level) -> level.last_played)
            .reversed()
            .thenComparing(level -> level.file_name);

    @NotNull
    private final Supplier<LevelStorageSource> levelSource;
    @NotNull
    private final BiFunction<LevelStorageSource, List<LevelStorageSource.LevelDirectory>, List<LevelData>> levelReader;
    @NotNull
    private final LongSupplier nanoClock;
    private final long checkIntervalNanos;
    /**
     * Stays false until the first scan, so the first call always scans whatever the clock reads.
     */
    private boolean checked = false;
    private long lastCheckNanos;
    /**
     * Makes a failing folder scan log once per run of failures; a successful scan resets it.
     */
    private boolean folderErrorLogged = false;
    @NotNull
    private List<LevelStorageSource.LevelDirectory> directories = List.of();
    @NotNull
    private Map<String, LevelFileState> fileStates = Map.of();
    @NotNull
    private Map<String, CachedLevel> cachedLevels = Map.of();
    @NotNull
    private List<LevelData> levels = List.of();
    private boolean levelsOutdated = true;

    public LocalLevelCache(@NotNull Supplier<LevelStorageSource> levelSource,
                           @NotNull BiFunction<LevelStorageSource, List<LevelStorageSource.LevelDirectory>, List<LevelData>> levelReader,
                           @NotNull LongSupplier nanoClock,
                           long checkIntervalNanos) {
        this.levelSource = levelSource;
        this.levelReader = levelReader;
        this.nanoClock = nanoClock;
        this.checkIntervalNanos = checkIntervalNanos;
    }

    /**
     * Counts every found directory, including ones levelReader could not read, so it can exceed
     * the size of the getLevels list.
     */
    public synchronized int getLevelCount() {
        this.checkSavesFolder();
        return this.directories.size();
    }

    @NotNull
    public synchronized List<LevelData> getLevels() {
        LevelStorageSource levelSource = this.checkSavesFolder();
        if (this.levelsOutdated) {
            this.updateLevels(levelSource);
        }
        return this.levels;
    }

    @NotNull
    private LevelStorageSource checkSavesFolder() {
        LevelStorageSource levelSource = this.levelSource.get();
        long nowNanos = this.nanoClock.getAsLong();
        // Subtracting readings rather than comparing them keeps the check correct if the counter
        // wraps, as with System.nanoTime. With a 2-second interval, a call 1 second after the last
        // scan returns without scanning.
        if (this.checked && nowNanos - this.lastCheckNanos < this.checkIntervalNanos) {
            return levelSource;
        }

        this.checked = true;
        this.lastCheckNanos = nowNanos;
        List<LevelStorageSource.LevelDirectory> directories;
        try {
            directories = levelSource.findLevelCandidates().levels();
            this.folderErrorLogged = false;
        } catch (LevelStorageException error) {
            if (!this.folderErrorLogged) {
                this.folderErrorLogged = true;
                LOGGER.error("[FANCYMENU] Couldn't check the local worlds!", error);
            }
            // A failed scan behaves like an empty saves folder; if worlds were known before, the
            // state map changes and getLevels then returns an empty list.
            directories = List.of();
        }

        Map<String, LevelFileState> fileStates = new HashMap<>();
        for (LevelStorageSource.LevelDirectory directory : directories) {
            fileStates.put(directory.directoryName(), LevelFileState.of(directory));
        }
        // Map equality compares per-directory file states, so only added or removed directories or
        // changed attributes force a re-read.
        if (!fileStates.equals(this.fileStates)) {
            this.levelsOutdated = true;
        }

        this.directories = directories;
        this.fileStates = fileStates;
        return levelSource;
    }

    private void updateLevels(@NotNull LevelStorageSource levelSource) {
        Map<String, CachedLevel> cachedLevels = new HashMap<>();
        List<LevelStorageSource.LevelDirectory> outdatedDirectories = new ArrayList<>();

        for (LevelStorageSource.LevelDirectory directory : this.directories) {
            String name = directory.directoryName();
            CachedLevel cachedLevel = this.cachedLevels.get(name);
            // A directory is re-read if it has no cache entry or if any of its three files changed
            // size, modification time or file key, appeared or vanished.
            if (cachedLevel == null || !cachedLevel.fileState().equals(this.fileStates.get(name))) {
                outdatedDirectories.add(directory);
            } else {
                cachedLevels.put(name, cachedLevel);
            }
        }

        if (!outdatedDirectories.isEmpty()) {
            Map<String, LevelData> readLevels = new HashMap<>();
            try {
                for (LevelData level : this.levelReader.apply(levelSource, List.copyOf(outdatedDirectories))) {
                    readLevels.put(level.file_name, level);
                }
            } catch (RuntimeException error) {
                LOGGER.error("[FANCYMENU] Couldn't read the local worlds!", error);
            }
            for (LevelStorageSource.LevelDirectory directory : outdatedDirectories) {
                String name = directory.directoryName();
                // Read levels are matched back by a file_name equal to directoryName; a directory
                // without a match is cached as unreadable.
                cachedLevels.put(name, new CachedLevel(this.fileStates.get(name), readLevels.get(name)));
            }
        }

        List<LevelData> readableLevels = new ArrayList<>(cachedLevels.size());
        for (CachedLevel cachedLevel : cachedLevels.values()) {
            if (cachedLevel.level() != null) {
                readableLevels.add(cachedLevel.level());
            }
        }
        readableLevels.sort(LEVEL_ORDER);

        this.cachedLevels = cachedLevels;
        // The published list is an unmodifiable copy, so callers cannot change the cache through
        // it.
        this.levels = List.copyOf(readableLevels);
        this.levelsOutdated = false;
    }

    private record CachedLevel(@NotNull LevelFileState fileState, @Nullable LevelData level) {
    }

    private record LevelFileState(@Nullable FileState levelData,
                                  @Nullable FileState oldLevelData,
                                  @Nullable FileState lock) {

        @NotNull
        private static LevelFileState of(@NotNull LevelStorageSource.LevelDirectory levelDirectory) {
            return new LevelFileState(
                    FileState.of(levelDirectory.dataFile()),
                    FileState.of(levelDirectory.oldDataFile()),
                    FileState.of(levelDirectory.lockFile())
            );
        }

    }

    private record FileState(@NotNull FileTime lastModified, long size, @Nullable Object fileKey) {

        @Nullable
        private static FileState of(@NotNull Path file) {
            try {
                BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
                return new FileState(attributes.lastModifiedTime(), attributes.size(), attributes.fileKey());
            } catch (IOException ignored) {
                // A missing or unreadable file yields null, so a file appearing or vanishing still
                // changes the directory's state.
                return null;
            }
        }

    }

}
