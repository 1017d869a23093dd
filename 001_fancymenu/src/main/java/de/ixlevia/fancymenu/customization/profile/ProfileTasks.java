/*
 * Runs profile creation, duplication, deletion, export, import and icon writing as tasks on one
 * daemon worker thread, and measures profile stats on a separate short-lived thread. Each public
 * task method first gathers its inputs on the calling thread, such as ids, filters and flushed
 * variables. It then hands a Work closure to submit, which records the task as currentTask, runs
 * it on the worker and turns the outcome into success, cancellation or failure. Back on the main
 * thread, submit clears currentTask and calls onDone. New data is built in a .tmp_ directory and
 * renamed into place, deletions first rename to a .delete_ directory, and cleanUpLeftovers removes
 * both kinds.
 */
package de.ixlevia.fancymenu.customization.profile;

import de.ixlevia.fancymenu.customization.variables.VariableHandler;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.threading.MainThreadTaskExecutor;

import java.io.IOException;
import java.nio.file.Files;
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
 * Executes the disk-heavy profile operations on a single background worker thread, so the main thread
 * doesn't block on large file operations. New and imported profile data is first written to a temporary
 * directory and only renamed to its final location once it is complete.
 */
public final class ProfileTasks {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Directory prefix for profile data that is still being written. */
    private static final String TEMP_PREFIX = ".tmp_";

    /** Directory prefix for profile data that is waiting for deletion. */
    private static final String DELETE_PREFIX = ".delete_";

    /**
     * Compared after lowercasing with Locale.ROOT in getContentFilter, so a file named "Thumbs.db"
     * is also left out of copies, exports and size measurements.
     */
    private static final Set<String> JUNK_FILE_NAMES = Set.of(".ds_store", "thumbs.db", "desktop.ini");

    /**
     * A single thread means queued tasks run strictly one after another; the daemon flag lets the
     * JVM exit while a task is still running.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FancyMenu-ProfileTasks");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Used only by randomSuffix to keep trash and import temp directory names distinct.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Set by submit on the calling thread and cleared on the main thread; volatile so
     * getCurrentTask and isTaskRunning see the latest value from any thread.
     */
    @Nullable
    private static volatile ProfileTask currentTask;

    private ProfileTasks() {
    }

    /**
     * @return the task that is currently running, or {@code null} if no profile task is running
     */
    @Nullable
    public static ProfileTask getCurrentTask() {
        return currentTask;
    }

    public static boolean isTaskRunning() {
        return currentTask != null;
    }

    @NotNull
    public static ProfileTask createEmptyProfile(@NotNull String title, @NotNull Consumer<ProfileTask> onDone) {
        ProfileStorage storage = ProfileHandler.getStorage();
        // The id is chosen on the calling thread before submitting, against both the stored ids
        // and the active profile's id.
        String id = ProfileStorage.generateProfileId(title, getTakenIds());
        return submit(ProfileTask.Type.CREATE, progress -> {
            Path temp = storage.getStoreDirectory().resolve(TEMP_PREFIX + id);
            try {
                ProfileMetadata metadata = new ProfileMetadata(id);
                metadata.setTitle(title);
                metadata.setFancyMenuVersion("3.10.0");
                storage.writeMetadata(temp, metadata);
                ProfilePersonalOptions.copyPersonalCategories(storage.getRootDirectory().resolve("options.txt"), temp.resolve("options.txt"));
                // The directory gets its final name only after metadata and options are written,
                // so it appears under that name with its contents already in place.
                ProfileFiles.renameDirectory(temp, storage.getStoredProfileDirectory(id));
                return id;
            } catch (Exception ex) {
                ProfileFiles.deleteQuietly(temp);
                throw ex;
            }
        }, onDone);
    }

    @NotNull
    public static ProfileTask copyProfile(@NotNull Profile source, @NotNull String title, @NotNull Consumer<ProfileTask> onDone) {
        ProfileStorage storage = ProfileHandler.getStorage();
        // Variables are flushed on the calling thread, and only for the active profile, so
        // whatever the flush writes is in place before the worker reads the directory.
        if (source.active()) {
            VariableHandler.flush();
        }
        String id = ProfileStorage.generateProfileId(title, getTakenIds());
        // Built once and used for both measuring and copying, so the progress total covers the
        // same files that are copied.
        Predicate<Path> filter = getContentFilter(storage, source.directory());
        return submit(ProfileTask.Type.DUPLICATE, progress -> {
            Path temp = storage.getStoreDirectory().resolve(TEMP_PREFIX + id);
            try {
                progress.setTotalBytes(ProfileFiles.measureSize(source.directory(), filter));
                ProfileFiles.copyDirectoryContent(source.directory(), temp, filter, progress);
                // Only the id and title differ from the source profile's metadata.
                ProfileMetadata metadata = source.metadata().copy();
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

    @NotNull
    public static ProfileTask deleteProfile(@NotNull Profile profile, @NotNull Consumer<ProfileTask> onDone) {
        // Checked on the calling thread, so the caller gets the exception directly and no task is
        // submitted.
        if (profile.active()) throw new IllegalArgumentException("The active profile can't get deleted!");
        ProfileStorage storage = ProfileHandler.getStorage();
        return submit(ProfileTask.Type.DELETE, progress -> {
            // For id "menus" the trash name is .delete_menus_ followed by eight hex digits; if
            // recursive deletion stops midway, cleanUpLeftovers removes that directory later.
            Path trash = storage.getStoreDirectory().resolve(DELETE_PREFIX + profile.getId() + "_" + randomSuffix());
            ProfileFiles.renameDirectory(profile.directory(), trash);
            ProfileFiles.deleteRecursively(trash);
            return null;
        }, onDone);
    }

    @NotNull
    public static ProfileTask exportProfile(@NotNull Profile profile, @NotNull Path archiveFile, @NotNull Consumer<ProfileTask> onDone) throws IOException {
        ProfileStorage storage = ProfileHandler.getStorage();
        if (profile.active()) {
            VariableHandler.flush();
        }
        // The stamped metadata is saved on the calling thread before the worker starts writing the
        // archive; an IOException from this step reaches the caller and no task is submitted.
        ProfileMetadata metadata = profile.metadata().copy();
        metadata.setFancyMenuVersion("3.10.0");
        ProfileHandler.saveMetadata(profile, metadata);
        Predicate<Path> filter = getContentFilter(storage, profile.directory());
        return submit(ProfileTask.Type.EXPORT, progress -> {
            ProfileArchive.write(profile.directory(), filter, archiveFile, progress);
            return profile.getId();
        }, onDone);
    }

    /**
     * Imports a profile archive. If the imported profile replaces the active profile, it gets stored under a new id and
     * a switch to it is started once the task is done. {@code keepOpenWindow} is passed on to that switch.
     */
    @NotNull
    public static ProfileTask importArchive(@NotNull Path archiveFile, boolean replaceExisting, @Nullable PiPWindow keepOpenWindow, @NotNull Consumer<ProfileTask> onDone) {
        ProfileStorage storage = ProfileHandler.getStorage();
        // The active id and the taken ids are snapshots from the calling thread; the worker
        // decides conflicts against them, not against the store at run time.
        String activeId = ProfileHandler.getActiveProfile().getId();
        Set<String> takenIds = getTakenIds();
        // Shared between the worker closure and the onDone wrapper; it carries the id to switch to
        // once the task has ended.
        ImportTarget importTarget = new ImportTarget();
        return submit(ProfileTask.Type.IMPORT, progress -> {
            // Metadata is read before extraction, so an archive whose metadata can't be read fails
            // before any temp directory is created.
            ProfileMetadata metadata = ProfileArchive.readMetadata(archiveFile, "");
            Path temp = storage.getStoreDirectory().resolve(TEMP_PREFIX + "import_" + randomSuffix());
            try {
                ProfileArchive.extract(archiveFile, temp, progress);
                String id = metadata.getId();
                boolean conflict = takenIds.contains(id);
                // Example: archive id "menus" already taken with replaceExisting false gives a
                // fresh id from the title and clears the conflict; an invalid id is replaced the
                // same way even when replaceExisting is true.
                if (!ProfileStorage.isValidProfileId(id) || (conflict && !replaceExisting)) {
                    id = ProfileStorage.generateProfileId(metadata.getTitle(), takenIds);
                    metadata.setId(id);
                    conflict = false;
                }
                storage.writeMetadata(temp, metadata);
                // Reached only when replaceExisting is true and the archive's id equals the active
                // profile's id.
                if (conflict && id.equals(activeId)) {
                    // The active profile can't get deleted: store it next to the active one and hand it over for activation
                    String pendingId = ProfileStorage.generateProfileId("import", takenIds);
                    metadata.setId(pendingId);
                    storage.writeMetadata(temp, metadata);
                    ProfileFiles.renameDirectory(temp, storage.getStoredProfileDirectory(pendingId));
                    // Written on the worker thread and read in the onDone wrapper; the field is
                    // volatile so that write is visible there.
                    importTarget.pendingActivationId = pendingId;
                    return pendingId;
                }
                if (conflict) {
                    // Replace the existing profile's files only after the replacement is fully in place
                    Path existing = storage.getStoredProfileDirectory(id);
                    Path trash = storage.getStoreDirectory().resolve(DELETE_PREFIX + id + "_" + randomSuffix());
                    // The existing directory is moved aside so its name is free for the extracted
                    // data; if that rename fails, the old directory is moved back, and a failure
                    // to restore it is attached as suppressed to the original error.
                    ProfileFiles.renameDirectory(existing, trash);
                    try {
                        ProfileFiles.renameDirectory(temp, existing);
                    } catch (Exception | Error ex) {
                        try {
                            ProfileFiles.renameDirectory(trash, existing);
                        } catch (Exception restoreEx) {
                            ex.addSuppressed(restoreEx);
                        }
                        throw ex;
                    }
                    // The old copy is removed only after the swap succeeded; deleteQuietly leaves
                    // any remains under the .delete_ name for cleanUpLeftovers.
                    ProfileFiles.deleteQuietly(trash);
                    return id;
                }
                ProfileFiles.renameDirectory(temp, storage.getStoredProfileDirectory(id));
                return id;
            } catch (Exception | Error ex) {
                // Any failure removes the temp directory, including one thrown during the swap.
                ProfileFiles.deleteQuietly(temp);
                throw ex;
            }
        }, task -> {
            String pendingActivationId = importTarget.pendingActivationId;
            // The switch starts only on success with a pending id; onDone then waits until the
            // switch reports back, and a switch error marks the task as failed first.
            if (task.getState() == ProfileTask.State.SUCCEEDED && (pendingActivationId != null)) {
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

    @NotNull
    public static ProfileTask setIcon(@NotNull Profile profile, @NotNull Path image, @NotNull Consumer<ProfileTask> onDone) {
        return submit(ProfileTask.Type.SET_ICON, progress -> {
            // The image is processed and written on the worker thread; the task result is the
            // profile id.
            ProfileIconProcessor.writeIcon(image, profile.getIconFile());
            return profile.getId();
        }, onDone);
    }

    /**
     * Runs directly on the calling thread rather than through submit, so it neither checks for nor
     * sets a running task.
     */
    public static void removeIcon(@NotNull Profile profile) throws IOException {
        Files.deleteIfExists(profile.getIconFile());
    }

    public static void computeStats(@NotNull Profile profile, @NotNull Consumer<ProfileStats> callback) {
        ProfileStorage storage = ProfileHandler.getStorage();
        Predicate<Path> filter = getContentFilter(storage, profile.directory());
        // A separate thread rather than EXECUTOR, so stats can be computed while a profile task
        // runs, without touching currentTask.
        Thread thread = new Thread(() -> {
            long size = 0L;
            // A failed measurement is logged and reported as size 0, while the layouts are still
            // counted.
            try {
                size = ProfileFiles.measureSize(profile.directory(), filter);
            } catch (Exception ex) {
                LOGGER.warn("[FANCYMENU] Failed to measure profile: " + profile.directory(), ex);
            }
            ProfileStats stats = new ProfileStats(size, countLayouts(profile.directory()));
            // The callback runs on the main thread before the next client tick.
            MainThreadTaskExecutor.executeInMainThread(() -> callback.accept(stats), MainThreadTaskExecutor.ExecuteTiming.PRE_CLIENT_TICK);
        }, "FancyMenu-ProfileStats");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Deletes leftover temporary and pending-deletion directories in the profile store.
     */
    static void cleanUpLeftovers(@NotNull ProfileStorage storage) {
        Path store = storage.getStoreDirectory();
        // A missing store directory means there is nothing to clean up.
        if (!Files.isDirectory(store)) return;
        try (Stream<Path> entries = Files.list(store)) {
            entries.forEach(entry -> {
                String name = entry.getFileName().toString();
                // Either prefix marks data that never reached a final profile name or was already
                // moved away from one.
                if (name.startsWith(TEMP_PREFIX) || name.startsWith(DELETE_PREFIX)) {
                    LOGGER.info("[FANCYMENU] Cleaning up leftover profile data: " + entry);
                    ProfileFiles.deleteQuietly(entry);
                }
            });
        } catch (IOException ex) {
            LOGGER.error("[FANCYMENU] Failed to clean up leftover profile data!", ex);
        }
    }

    /**
     * Counts regular files ending in .txt, in any case and at any depth below customization;
     * a/b.TXT counts, a directory named x.txt does not, and any error while walking yields 0
     * rather than a partial count.
     */
    static int countLayouts(@NotNull Path profileDirectory) {
        Path layoutDirectory = profileDirectory.resolve("customization");
        if (!Files.isDirectory(layoutDirectory)) return 0;
        try (Stream<Path> files = Files.walk(layoutDirectory)) {
            return (int) files
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".txt"))
                    .filter(Files::isRegularFile)
                    .count();
        } catch (Exception ex) {
            return 0;
        }
    }

    @NotNull
    private static Predicate<Path> getContentFilter(@NotNull ProfileStorage storage, @NotNull Path profileDirectory) {
        // A path must pass both the storage's own filter and the junk-name check.
        return storage.getContentFilter(profileDirectory).and(path -> !JUNK_FILE_NAMES.contains(path.getFileName().toString().toLowerCase(Locale.ROOT)));
    }

    @NotNull
    private static Set<String> getTakenIds() {
        // A copy of the stored ids plus the active id, so the active profile's id counts as taken
        // even if the stored ids don't list it.
        Set<String> ids = new HashSet<>(ProfileHandler.getStorage().getStoredProfileIds());
        ids.add(ProfileHandler.getActiveProfile().getId());
        return ids;
    }

    @NotNull
    private static String randomSuffix() {
        // %08x pads to eight lowercase hex digits, so -1 becomes ffffffff and 10 becomes 0000000a,
        // giving every suffix the same length.
        return String.format(Locale.ROOT, "%08x", RANDOM.nextInt());
    }

    @NotNull
    private static ProfileTask submit(@NotNull ProfileTask.Type type, @NotNull Work work, @NotNull Consumer<ProfileTask> onDone) {
        // Rejected on the calling thread, before any task is created or recorded, when
        // ProfileHandler reports busy.
        if (ProfileHandler.isBusy()) {
            throw new IllegalStateException("Another profile operation is still in progress!");
        }
        ProfileTask task = new ProfileTask(type);
        currentTask = task;
        EXECUTOR.execute(() -> {
            try {
                // The Work's return value becomes the task result; a CancellationException thrown
                // by the work marks the task cancelled rather than failed.
                task.succeed(work.run(task.getProgress()));
            } catch (CancellationException ex) {
                task.markCancelled();
            } catch (Throwable ex) {
                // Catching Throwable covers Errors too, so every outcome still reaches onDone on
                // the main thread.
                LOGGER.error("[FANCYMENU] Profile task failed: " + type, ex);
                task.fail(ex);
            }
            MainThreadTaskExecutor.executeInMainThread(() -> {
                // Cleared only if no newer task has replaced it, so a late completion can't erase
                // the record of a newer task.
                if (currentTask == task) {
                    currentTask = null;
                }
                onDone.accept(task);
            }, MainThreadTaskExecutor.ExecuteTiming.PRE_CLIENT_TICK);
        });
        return task;
    }

    /**
     * @param sizeBytes   size of the profile directory in bytes
     * @param layoutCount number of layout configuration files
     */
    public record ProfileStats(long sizeBytes, int layoutCount) {
    }

    @FunctionalInterface
    private interface Work {

        /**
         * Returns the task result, null for deletion; anything thrown is turned into task state by
         * submit.
         */
        @Nullable
        String run(@NotNull ProfileTaskProgress progress) throws Exception;

    }

    private static final class ImportTarget {

        @Nullable
        private volatile String pendingActivationId;

    }

}
