package de.ixlevia.fancymenu.customization.profile;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.threading.MainThreadTaskExecutor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entry point for the long running profile operations.
 * <p>
 * Every operation runs on a dedicated background thread and reports through the returned {@link ProfileTask}. Only one operation can run
 * at a time.
 * <p>
 * Fatal errors leave only leftover directories behind, which get cleaned up by {@link #cleanUpLeftovers(ProfileStorage)}.
 */
public final class ProfileTasks {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Hidden directories inside the store directory. They get cleaned up on the next launch when they survive a crash. */
    private static final String TEMP_PREFIX = ".tmp_";
    private static final String DELETE_PREFIX = ".delete_";
    private static final String REPLACED_PREFIX = ".replaced_";

    /**
     * Runs the operations one after another on a single thread. The thread is a daemon, so it
     * never keeps the game from exiting. An operation cut off that way leaves only prefixed
     * directories, which cleanUpLeftovers handles on the next launch.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FancyMenu-ProfileTasks");
        thread.setDaemon(true);
        return thread;
    });

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Volatile because the main thread clears it while other threads may read it.
     */
    @Nullable
    private static volatile ProfileTask currentTask;

    private ProfileTasks() {
    }

    /**
     * Returns the task that is running right now, if there is one.
     */
    @Nullable
    public static ProfileTask getCurrentTask() {
        return currentTask;
    }

    /**
     * Tells whether an operation is running right now.
     */
    public static boolean isTaskRunning() {
        return (currentTask != null);
    }

    /**
     * Creates a new empty profile with the given title.
     */
    @NotNull
    public static ProfileTask createEmptyProfile(@NotNull String title, @NotNull Consumer<ProfileTask> onDone) {
        ProfileHandler.prepareOperation();
        ProfileStorage storage = ProfileHandler.getStorage();
        // Generated on the calling thread from the IDs taken at this moment.
        String id = ProfileStorage.generateProfileId(title, getTakenIds());
        return submit(ProfileTask.Type.CREATE, progress -> {
            // Built under a hidden temp name and renamed only when complete, so an interrupted
            // creation never shows up as a profile.
            Path temp = storage.getStoreDirectory().resolve(TEMP_PREFIX + id);
            try {
                ProfileMetadata metadata = new ProfileMetadata(id);
                metadata.setTitle(title);
                metadata.setFancyMenuVersion(FancyMenu.VERSION);
                storage.writeMetadata(temp, metadata);
                // Carry over the player's personal settings that the profile won't store itself
                ProfilePersonalOptions.copyPersonalCategories(storage.getRootDirectory().resolve("options.txt"), temp.resolve("options.txt"));
                ProfileFiles.renameDirectory(temp, storage.getStoredProfileDirectory(id));
                return id;
            } catch (Exception ex) {
                ProfileFiles.deleteQuietly(temp);
                throw ex;
            }
        }, onDone);
    }

    /**
     * Creates a new profile as copy of an existing one. The active profile gets flushed to disk first, so the copy matches what the
     * game shows.
     */
    @NotNull
    public static ProfileTask copyProfile(@NotNull Profile source, @NotNull String title, @NotNull Consumer<ProfileTask> onDone) {
        ProfileHandler.prepareOperation();
        ProfileStorage storage = ProfileHandler.getStorage();
        if (source.active()) {
            VariableHandler.flush();
        }
        String id = ProfileStorage.generateProfileId(title, getTakenIds());
        //Work on the current instance of the profile
        Profile current = ProfileHandler.findCurrentProfile(source);
        return submit(ProfileTask.Type.DUPLICATE, progress -> {
            // Resolved inside the worker, so a profile that vanished before the work ran fails the
            // task with NoSuchFileException.
            Profile from = requireExisting(current, source);
            Predicate<Path> filter = getContentFilter(storage, from.directory());
            Path temp = storage.getStoreDirectory().resolve(TEMP_PREFIX + id);
            try {
                // Measured with the same filter as the copy, so the byte progress lines up with
                // what gets copied.
                progress.setTotalBytes(ProfileFiles.measureSize(from.directory(), filter, progress));
                //Copy all content that passes the filter, the metadata gets overwritten right after
                ProfileFiles.copyDirectoryContent(from.directory(), temp, filter, progress);
                ProfileMetadata metadata = from.metadata().copy();
                metadata.setId(id);
                metadata.setTitle(title);
                storage.writeMetadata(temp, metadata);
                ProfileFiles.renameDirectory(temp, storage.getStoredProfileDirectory(id));
                return id;
            } catch (Exception | Error ex) {
                ProfileFiles.deleteQuietly(temp);
                throw ex;
            }
        }, onDone);
    }

    /**
     * Deletes a profile from disk. The active profile can't get deleted.
     */
    @NotNull
    public static ProfileTask deleteProfile(@NotNull Profile profile, @NotNull Consumer<ProfileTask> onDone) {
        if (profile.active()) {
            throw new IllegalArgumentException("The active profile can't get deleted!");
        }
        ProfileHandler.prepareOperation();
        ProfileStorage storage = ProfileHandler.getStorage();
        //Work on the current instance of the profile
        Profile current = ProfileHandler.findCurrentProfile(profile);
        return submit(ProfileTask.Type.DELETE, progress -> {
            Profile target = requireExisting(current, profile);
            // Checked again in the worker against the current instance, since the active profile
            // may have changed after the first check.
            if (target.active()) {
                throw new IllegalArgumentException("The active profile can't get deleted!");
            }
            //Rename the directory first, so a crash in the middle of the deletion can't leave a half-deleted profile behind
            Path trash = storage.getStoreDirectory().resolve(DELETE_PREFIX + target.getId() + "_" + randomSuffix());
            ProfileFiles.renameDirectory(target.directory(), trash);
            ProfileFiles.deleteRecursively(trash);
            return null;
        }, onDone);
    }

    /**
     * Exports the profile into a ZIP archive.
     */
    @NotNull
    public static ProfileTask exportProfile(@NotNull Profile profile, @NotNull Path archiveFile, @NotNull Consumer<ProfileTask> onDone) throws IOException {
        ProfileHandler.prepareOperation();
        ProfileStorage storage = ProfileHandler.getStorage();
        //Work on the current instance of the profile, so that exporting the active profile includes the newest flushed state
        Profile current = requireExisting(ProfileHandler.findCurrentProfile(profile), profile);
        if (current.active()) {
            VariableHandler.flush();
        }
        //Make sure the exported version matches the current FancyMenu version
        ProfileMetadata metadata = current.metadata().copy();
        metadata.setFancyMenuVersion(FancyMenu.VERSION);
        // This writes to the stored profile itself, not only to the archive.
        ProfileHandler.saveMetadata(current, metadata);
        Predicate<Path> filter = getContentFilter(storage, current.directory());
        return submit(ProfileTask.Type.EXPORT, progress -> {
            ProfileArchive.write(current.directory(), filter, archiveFile, progress);
            return current.getId();
        }, onDone);
    }

    /**
     * Imports a ZIP archive as profile.
     * <p>
     * The profile keeps its ID, as long as it is valid and isn't taken. If the imported profile uses an ID that belongs to an existing
     * profile, the import either replaces that profile or saves the imported profile with a new ID, based on {@code replaceExisting}.
     * <p>
     * When the import replaces the profile that is active right now, the imported profile gets stored under a new ID and activated
     * once the task succeeded.
     *
     * @param keepOpenWindow When set, this window stays open while a profile switch happens.
     */
    @NotNull
    public static ProfileTask importArchive(@NotNull Path archiveFile, boolean replaceExisting, @Nullable PiPWindow keepOpenWindow, @NotNull Consumer<ProfileTask> onDone) {
        ProfileHandler.prepareOperation();
        ProfileStorage storage = ProfileHandler.getStorage();
        // Captured on the calling thread, so the worker decides conflicts against the state at
        // submission time.
        String activeId = ProfileHandler.getActiveProfile().getId();
        Set<String> takenIds = getTakenIds();
        //Filled in during the import, outside the main thread, as soon as the resulting ID is known
        ImportTarget importTarget = new ImportTarget();
        return submit(ProfileTask.Type.IMPORT, progress -> {
            // Runs before the try, so a failure here leaves no temp directory behind.
            ProfileMetadata metadata = ProfileArchive.readMetadata(archiveFile, "");
            // The ID isn't known before the metadata is read, so the temp name uses a random
            // suffix.
            Path temp = storage.getStoreDirectory().resolve(TEMP_PREFIX + "import_" + randomSuffix());
            try {
                ProfileArchive.extract(archiveFile, temp, progress);
                String id = metadata.getId();
                boolean conflict = takenIds.contains(id);
                //Import the profile under a new ID when its own ID is invalid or taken, and when replacing isn't wanted
                if (!ProfileStorage.isValidProfileId(id) || (conflict && !replaceExisting)) {
                    id = ProfileStorage.generateProfileId(metadata.getTitle(), takenIds);
                    metadata.setId(id);
                    conflict = false;
                }
                storage.writeMetadata(temp, metadata);
                // The active profile's directory can't get moved aside while it is in use.
                if (conflict && id.equals(activeId)) {
                    //The import targets the profile that is active right now, so it can't get moved over it. Store it under an
                    //unused ID and activate it behind the scenes once the task completed
                    String pendingId = ProfileStorage.generateProfileId("import", takenIds);
                    metadata.setId(pendingId);
                    storage.writeMetadata(temp, metadata);
                    ProfileFiles.renameDirectory(temp, storage.getStoredProfileDirectory(pendingId));
                    importTarget.pendingActivationId = pendingId;
                    return pendingId;
                }
                if (conflict) {
                    replaceStoredProfile(storage, id, temp);
                } else {
                    ProfileFiles.renameDirectory(temp, storage.getStoredProfileDirectory(id));
                }
                return id;
            } catch (Exception | Error ex) {
                ProfileFiles.deleteQuietly(temp);
                throw ex;
            }
        }, task -> {
            String pendingActivationId = importTarget.pendingActivationId;
            if ((task.getState() == ProfileTask.State.SUCCEEDED) && (pendingActivationId != null)) {
                ProfileHandler.startSwitch(pendingActivationId, false, keepOpenWindow, error -> {
                    if (error != null) {
                        task.fail(error);
                    }
                    onDone.accept(task);
                });
            } else {
                onDone.accept(task);
            }
        });
    }

    /**
     * Sets the icon of the profile from the given image.
     */
    @NotNull
    public static ProfileTask setIcon(@NotNull Profile profile, @NotNull Path image, @NotNull Consumer<ProfileTask> onDone) {
        ProfileHandler.prepareOperation();
        //Work on the current instance of the profile
        Profile current = ProfileHandler.findCurrentProfile(profile);
        return submit(ProfileTask.Type.SET_ICON, progress -> {
            Profile target = requireExisting(current, profile);
            ProfileIconProcessor.writeIcon(image, target.getIconFile());
            return target.getId();
        }, onDone);
    }

    /**
     * Deletes the custom icon of the profile.
     */
    public static void removeIcon(@NotNull Profile profile) throws IOException {
        ProfileHandler.prepareOperation();
        //Work on the current instance of the profile
        Files.deleteIfExists(requireExisting(ProfileHandler.findCurrentProfile(profile), profile).getIconFile());
    }

    /**
     * Computes the total size of the profile and the amount of customization layouts in the profile. The results get delivered to the
     * callback once they are ready.
     */
    public static void computeStats(@NotNull Profile profile, @NotNull Consumer<ProfileStats> callback) {
        // Doesn't go through submit, so it neither waits for nor blocks the current operation.
        ProfileStatsWalks.start(profile.directory(), getContentFilter(ProfileHandler.getStorage(), profile.directory()), callback);
    }

    /**
     * Removes leftover directories from operations that didn't finish on the last run.
     */
    static void cleanUpLeftovers(@NotNull ProfileStorage storage) {
        Path store = storage.getStoreDirectory();
        if (!Files.isDirectory(store)) {
            return;
        }
        try (Stream<Path> entries = Files.list(store)) {
            entries.forEach(entry -> {
                String name = entry.getFileName().toString();
                // Temp and delete directories are never the only copy of a profile, so they get
                // deleted outright. Replaced backups may be, so they go through
                // cleanUpReplacedProfile.
                if (name.startsWith(TEMP_PREFIX) || name.startsWith(DELETE_PREFIX)) {
                    LOGGER.info("[FANCYMENU] Cleaning up leftover profile data: " + entry);
                    ProfileFiles.deleteQuietly(entry);
                } else if (name.startsWith(REPLACED_PREFIX)) {
                    cleanUpReplacedProfile(storage, entry);
                }
            });
        } catch (IOException ex) {
            LOGGER.error("[FANCYMENU] Failed to clean up leftover profile data!", ex);
        }
    }

    /**
     * Replaces the stored profile with the given ID with the given directory. The old profile is moved aside first, so it can get
     * restored if anything goes wrong.
     */
    static void replaceStoredProfile(@NotNull ProfileStorage storage, @NotNull String id, @NotNull Path imported) throws IOException {
        Path existing = storage.getStoredProfileDirectory(id);
        Path backup = storage.getStoreDirectory().resolve(REPLACED_PREFIX + id + "_" + randomSuffix());
        //Move the old profile out of the way first, a crash here restores it on the next start
        ProfileFiles.renameDirectory(existing, backup);
        try {
            ProfileFiles.renameDirectory(imported, existing);
        } catch (Exception | Error ex) {
            // Puts the old profile back. A rollback failure gets attached as suppressed, so the
            // caller still sees the original error. The backup then stays and gets restored on the
            // next launch.
            try {
                ProfileFiles.renameDirectory(backup, existing);
            } catch (Exception rollbackEx) {
                ex.addSuppressed(rollbackEx);
            }
            throw ex;
        }
        //The imported profile is in place. Get rid of the old profile, a crash here only leaves the leftover behind
        Path trash = storage.getStoreDirectory().resolve(DELETE_PREFIX + id + "_" + randomSuffix());
        // Moves the backup under the delete prefix before deleting it. A half-deleted backup then
        // gets removed on the next launch and can never be restored in place of a profile. If this
        // rename fails, the backup keeps its prefix and cleanUpReplacedProfile deletes it, because
        // the stored directory exists.
        try {
            ProfileFiles.renameDirectory(backup, trash);
        } catch (Exception ex) {
            LOGGER.warn("[FANCYMENU] Failed to delete the replaced profile, so the next launch deletes it: " + backup, ex);
            return;
        }
        ProfileFiles.deleteQuietly(trash);
    }

    /**
     * Restores or removes the backup of a replaced profile, based on whether the replaced profile directory exists or not. When the
     * directory is missing, the backup gets moved back in place.
     */
    private static void cleanUpReplacedProfile(@NotNull ProfileStorage storage, @NotNull Path backup) {
        String name = backup.getFileName().toString();
        int suffixStart = name.lastIndexOf('_');
        // Takes the ID between the prefix and the last underscore, so IDs that contain underscores
        // still parse. For ".replaced_abc_1a2b3c4d" this gives "abc". For ".replaced_1a2b3c4d" the
        // last underscore is the one at the end of the prefix (index 9, not above the length 10),
        // so the ID is empty and fails validation.
        String id = (suffixStart > REPLACED_PREFIX.length()) ? name.substring(REPLACED_PREFIX.length(), suffixStart) : "";
        if (!ProfileStorage.isValidProfileId(id)) {
            LOGGER.warn("[FANCYMENU] Found the backup of a replaced profile with an invalid name, so it stays where it is: " + backup);
            return;
        }
        Path stored = storage.getStoredProfileDirectory(id);
        // A stored directory means the replacement finished and the backup is obsolete. A missing
        // one means the import failed between the two renames, so the backup is the only copy
        // left.
        if (Files.exists(stored, LinkOption.NOFOLLOW_LINKS)) {
            LOGGER.info("[FANCYMENU] Cleaning up the backup of a replaced profile: " + backup);
            ProfileFiles.deleteQuietly(backup);
            return;
        }
        try {
            ProfileFiles.renameDirectory(backup, stored);
            LOGGER.warn("[FANCYMENU] Restored profile '" + id + "', because importing a profile that should replace it got interrupted.");
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to restore the backup of a replaced profile: " + backup, ex);
        }
    }

    /**
     * Counts the files whose name ends with ".txt" inside the customization directory. This catches every type of layout file at once.
     */
    static int countLayouts(@NotNull Path profileDirectory, @NotNull ProfileTaskProgress cancellation) {
        Path layoutDirectory = profileDirectory.resolve("customization");
        if (!Files.isDirectory(layoutDirectory)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(layoutDirectory)) {
            return (int) files
                    .filter(path -> {
                        // Checked once per walked entry. CancellationException gets rethrown
                        // below, so the generic catch can't turn a cancel into a count of 0.
                        cancellation.throwIfCancelled();
                        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".txt");
                    })
                    .filter(Files::isRegularFile)
                    .count();
        } catch (CancellationException ex) {
            throw ex;
        } catch (Exception ex) {
            return 0;
        }
    }

    @NotNull
    private static Predicate<Path> getContentFilter(@NotNull ProfileStorage storage, @NotNull Path profileDirectory) {
        // Junk files are excluded on top of the storage's own filter.
        return storage.getContentFilter(profileDirectory).and(path -> !ProfileStorage.isJunkFile(path));
    }

    @NotNull
    private static Set<String> getTakenIds() {
        // An ID counts as taken if it exists on disk or belongs to a known profile.
        Set<String> ids = new HashSet<>(ProfileHandler.getStorage().getStoredProfileIds());
        for (Profile profile : ProfileHandler.getProfiles()) {
            ids.add(profile.getId());
        }
        return ids;
    }

    @NotNull
    private static Profile requireExisting(@Nullable Profile current, @NotNull Profile listed) throws NoSuchFileException {
        if (current == null) {
            throw new NoSuchFileException(listed.directory().toString(), null, "The profile does not exist anymore");
        }
        return current;
    }

    @NotNull
    private static String randomSuffix() {
        // Always 8 hex digits. For example, 255 gives "000000ff" and -1 gives "ffffffff".
        return String.format(Locale.ROOT, "%08x", RANDOM.nextInt());
    }

    /**
     * Submits an operation to the executor and keeps track of the current task. {@code onDone} gets invoked in the main thread.
     */
    @NotNull
    private static ProfileTask submit(@NotNull ProfileTask.Type type, @NotNull Work work, @NotNull Consumer<ProfileTask> onDone) {
        // These checks throw on the calling thread, before any task exists.
        if (ProfileHandler.isBusy()) {
            throw new IllegalStateException("Another profile operation is still in progress!");
        }
        if (ProfileHandler.isActiveProfileIncomplete()) {
            throw new IllegalStateException("The last profile switch is not complete yet!");
        }
        ProfileTask task = new ProfileTask(type);
        // Set before execution starts, so isTaskRunning is true as soon as submit returns.
        currentTask = task;
        EXECUTOR.execute(() -> {
            try {
                task.succeed(work.run(task.getProgress()));
            } catch (CancellationException ignore) {
                // A cancel ends in the cancelled state and is not logged as a failure.
                task.markCancelled();
            } catch (Throwable ex) {
                LOGGER.error("[FANCYMENU] Profile task failed: " + type, ex);
                task.fail(ex);
            }
            // The task's final state is set before this point, so onDone always sees a finished
            // task.
            MainThreadTaskExecutor.executeInMainThread(() -> {
                // Only clears the field if no newer task has replaced it.
                if (currentTask == task) {
                    currentTask = null;
                }
                onDone.accept(task);
            }, MainThreadTaskExecutor.ExecuteTiming.PRE_CLIENT_TICK);
        });
        return task;
    }

    /**
     * An operation that runs on a background thread and returns the ID of the resulting profile, or null if there is none.
     */
    @FunctionalInterface
    private interface Work {

        @Nullable
        String run(@NotNull ProfileTaskProgress progress) throws Exception;

    }

    /**
     * Written in the executor thread of an import and read in the main thread once the import finished.
     */
    private static final class ImportTarget {

        /**
         * Volatile because the executor thread writes it and the main thread reads it.
         */
        @Nullable
        private volatile String pendingActivationId;

    }

    /**
     * Size and layout count of a profile.
     */
    public record ProfileStats(long sizeBytes, int layoutCount) {
    }

}
