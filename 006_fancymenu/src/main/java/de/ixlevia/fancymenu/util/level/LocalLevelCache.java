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

import net.minecraft.class_32;
import net.minecraft.class_33;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches the local worlds of a {@link class_32}.
 * The save folder is checked at most once per check interval, and the worlds are only
 * re-read when the file state of their directories changed.
 * The worlds are sorted by last played, with the directory name as tie breaker.
 */
public class LocalLevelCache {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Sort order of the worlds: most recently played first, directory name as tie breaker.
     */
    private static final Comparator<LevelData> LEVEL_ORDER = Comparator.comparingLong((LevelData level) -> level.last_played).reversed()
            .thenComparing(level -> level.file_name);

    @NotNull
    private final Supplier<class_32> levelSource;
    @NotNull
    private final BiFunction<class_32, List<class_32.class_7411>, List<LevelData>> levelReader;
    @NotNull
    private final LongSupplier nanoClock;
    /**
     * With an interval of 0, every call re-checks the folder.
     */
    private final long checkIntervalNanos;

    private boolean checked = false;
    private long lastCheckNanos;
    private boolean folderErrorLogged = false;

    @NotNull
    private List<class_32.class_7411> directories = List.of();
    @NotNull
    private Map<String, LevelFileState> fileStates = Map.of();
    @NotNull
    private Map<String, CachedLevel> cachedLevels = Map.of();
    @NotNull
    private List<LevelData> levels = List.of();
    /**
     * Starts true so the first getLevels call reads all worlds.
     */
    private boolean levelsOutdated = true;

    /**
     * @param levelSource Supplies the level source whose local worlds should be cached.
     * @param levelReader Reads the worlds whose cache entry is missing or outdated. Directories
     *                    missing from the result are cached as unreadable.
     * @param nanoClock Supplies the current nano time.
     * @param checkIntervalNanos The interval in nanoseconds in which the save folder should be checked again.
     */
    public LocalLevelCache(@NotNull Supplier<class_32> levelSource, @NotNull BiFunction<class_32, List<class_32.class_7411>, List<LevelData>> levelReader, @NotNull LongSupplier nanoClock, long checkIntervalNanos) {
        this.levelSource = levelSource;
        this.levelReader = levelReader;
        this.nanoClock = nanoClock;
        this.checkIntervalNanos = checkIntervalNanos;
    }

    /**
     * Only the folder is checked and no world is read, so the count can include worlds that
     * getLevels leaves out because they couldn't be read.
     */
    public synchronized int getLevelCount() {
        this.checkSavesFolder();
        return this.directories.size();
    }

    @NotNull
    public synchronized List<LevelData> getLevels() {
        // The folder check has to run first so levelsOutdated reflects the current directory
        // state.
        class_32 levelSource = this.checkSavesFolder();
        if (this.levelsOutdated) this.updateLevels(levelSource);
        return this.levels;
    }

    @NotNull
    private class_32 checkSavesFolder() {
        class_32 levelSource = this.levelSource.get();
        long nanos = this.nanoClock.getAsLong();
        // Only check the save folder if it wasn't checked in the last interval
        if (this.checked && ((nanos - this.lastCheckNanos) < this.checkIntervalNanos)) return levelSource;
        this.checked = true;
        this.lastCheckNanos = nanos;
        // If the save folder can't be listed, treat it as having no local worlds
        List<class_32.class_7411> newDirectories;
        try {
            newDirectories = levelSource.method_235().comp_731();
            this.folderErrorLogged = false;
        } catch (class_33 ex) {
            // Log the exception only once until the save folder can be read again
            if (!this.folderErrorLogged) {
                this.folderErrorLogged = true;
                LOGGER.error("[FANCYMENU] Couldn't check the local worlds!", ex);
            }
            newDirectories = List.of();
        }
        Map<String, LevelFileState> newFileStates = new HashMap<>();
        for (class_32.class_7411 directory : newDirectories) {
            newFileStates.put(directory.method_43422(), LevelFileState.of(directory));
        }
        // If the set of directories or their file state changed, the worlds need to be updated
        if (!newFileStates.equals(this.fileStates)) this.levelsOutdated = true;
        this.directories = newDirectories;
        this.fileStates = newFileStates;
        return levelSource;
    }

    private void updateLevels(@NotNull class_32 levelSource) {
        Map<String, CachedLevel> newCache = new HashMap<>();
        // The levels that need to be read or re-read
        List<class_32.class_7411> outdatedDirectories = new ArrayList<>();
        // Reuse the cache entry of all directories whose file state didn't change
        for (class_32.class_7411 directory : this.directories) {
            String directoryName = directory.method_43422();
            CachedLevel cached = this.cachedLevels.get(directoryName);
            // fileStates has an entry for every directory, because both are replaced together in
            // checkSavesFolder.
            if ((cached != null) && cached.fileState().equals(this.fileStates.get(directoryName))) {
                newCache.put(directoryName, cached);
            } else {
                outdatedDirectories.add(directory);
            }
        }
        if (!outdatedDirectories.isEmpty()) {
            Map<String, LevelData> readLevels = new HashMap<>();
            try {
                // Results are matched by file_name. Levels whose name isn't one of the outdated
                // directories are never looked up and get dropped.
                for (LevelData level : this.levelReader.apply(levelSource, List.copyOf(outdatedDirectories))) {
                    readLevels.put(level.file_name, level);
                }
            } catch (RuntimeException ex) {
                LOGGER.error("[FANCYMENU] Couldn't read the local worlds!", ex);
            }
            // Cache all levels of this read, even the ones that couldn't be read, so they
            // aren't re-read until their file state changes
            for (class_32.class_7411 directory : outdatedDirectories) {
                String directoryName = directory.method_43422();
                newCache.put(directoryName, new CachedLevel(this.fileStates.get(directoryName), readLevels.get(directoryName)));
            }
        }
        List<LevelData> newLevels = new ArrayList<>(newCache.size());
        // Directories that no longer exist are dropped here, because newCache only holds the
        // current directories.
        for (CachedLevel cached : newCache.values()) {
            if (cached.level() != null) newLevels.add(cached.level());
        }
        newLevels.sort(LEVEL_ORDER);
        this.cachedLevels = newCache;
        // Callers get an immutable list. Later updates replace it rather than modify it.
        this.levels = List.copyOf(newLevels);
        this.levelsOutdated = false;
    }

    /**
     * A cached level together with the file state of the directory which it was read from.
     *
     * @param fileState The file state of the world directory which the level was read from.
     * @param level The read level or null, if it couldn't be read.
     */
    private record CachedLevel(@NotNull LevelFileState fileState, @Nullable LevelData level) {
    }

    /**
     * The file state of the files of a world directory which are relevant for the worlds.
     * A world directory is re-read when any of these files changes.
     *
     * @param levelData The file state of the level data file.
     * @param oldLevelData The file state of the old level data file.
     * @param lock The file state of the session lock.
     */
    private record LevelFileState(@Nullable FileState levelData, @Nullable FileState oldLevelData, @Nullable FileState lock) {

        @NotNull
        private static LevelFileState of(@NotNull class_32.class_7411 directory) {
            return new LevelFileState(FileState.of(directory.method_43425()), FileState.of(directory.method_43426()), FileState.of(directory.method_43428()));
        }
    }

    /**
     * The file state of a single file.
     *
     * @param lastModified The last modified time of the file.
     * @param size The size of the file.
     * @param fileKey The file key of the file or null, if the file system doesn't support file keys.
     */
    private record FileState(@NotNull FileTime lastModified, long size, @Nullable Object fileKey) {

        /**
         * @return The file state of the given file or null, if the file doesn't exist or can't be read.
         */
        @Nullable
        private static FileState of(@NotNull Path file) {
            try {
                BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
                // The file key, where supported, makes a replaced file count as changed even if
                // its time and size match.
                return new FileState(attributes.lastModifiedTime(), attributes.size(), attributes.fileKey());
            } catch (IOException ex) {
                // A missing or unreadable file is stored as null. A file appearing or disappearing
                // still changes the directory's state.
                return null;
            }
        }
    }

}
