package de.ixlevia.fancymenu.customization.profile;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import de.ixlevia.fancymenu.util.event.acara.EventListener;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entry point of the profile system: listing profiles and switching the active profile.
 */
public final class ProfileHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    /** How often a switch is tried on I/O errors, before it is declared as failed. */
    private static final int MAX_SWITCH_ATTEMPTS = 4;
    /** Client ticks to wait between two switch attempts (10 ticks = 0.5 seconds). */
    private static final int SWITCH_RETRY_DELAY_TICKS = 10;

    private static ProfileStorage storage;
    private static ProfileSwitcher switcher;

    @Nullable
    private static PendingSwitch pendingSwitch;
    private static long clientTicks = 0L;
    private static boolean initialized = false;

    private ProfileHandler() {
    }

    /**
     * Initializes the profile system. Only the first call has an effect.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        storage = new ProfileStorage(FancyMenu.MOD_DIR.toPath());
        switcher = new ProfileSwitcher(storage);
        //Recover a profile switch, that was interrupted
        switcher.recoverInterruptedSwitch();
        //Clean up leftovers of earlier tasks
        ProfileTasks.cleanUpLeftovers(storage);
        // Listeners are registered last, so the tick handler can't run before storage and switcher
        // exist.
        EventHandler.INSTANCE.registerListenersOf(ProfileHandler.class);
    }

    @NotNull
    public static ProfileStorage getStorage() {
        return Objects.requireNonNull(storage, "ProfileHandler not initialized yet!");
    }

    /**
     * Lists all known profiles: the active profile first, then the stored profiles sorted by title.
     * <p>
     * Directories of the profile store, that aren't stored profiles yet, are added as new profiles first.
     */
    @NotNull
    public static List<Profile> getProfiles() {
        List<Profile> profiles = new ArrayList<>();
        profiles.add(getActiveProfile());

        // Adoption runs before listing, so directories adopted here already show up in this
        // result.
        adoptForeignDirectories();

        List<Profile> stored = new ArrayList<>();
        for (Path directory : getStorage().listStoredProfileDirectories()) {
            String id = directory.getFileName().toString();
            ProfileMetadata metadata = getStorage().readMetadata(directory, id);
            boolean changed = false;
            if (metadata == null) {
                metadata = new ProfileMetadata(id);
                metadata.setTitle(id);
                changed = true;
            } else if (!metadata.getId().equals(id)) {
                //Keep the metadata id in sync with the directory name
                metadata.setId(id);
                changed = true;
            }
            if (changed) {
                // The repaired metadata is used for the returned profile even when writing it
                // fails.
                writeMetadataQuietly(directory, metadata);
            }
            stored.add(new Profile(metadata, directory, false));
        }
        // Title ties are broken by id, so the order stays the same between calls.
        stored.sort(Comparator.comparing((Profile p) -> p.metadata().getTitle(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Profile::getId));
        profiles.addAll(stored);
        return profiles;
    }

    /**
     * Reads the active profile from the storage root directory. When it has no valid id yet,
     * the generated id is persisted.
     */
    @NotNull
    public static Profile getActiveProfile() {
        Path root = getStorage().getRootDirectory();
        ProfileMetadata metadata = getStorage().readMetadata(root, "");
        boolean changed = false;
        if (metadata == null) {
            metadata = new ProfileMetadata("");
            metadata.setTitle(I18n.get("fancymenu.profiles.default_profile_title"));
            changed = true;
        }
        Set<String> storedIds = getStorage().getStoredProfileIds();
        // A regenerated id is written back, so later calls return the same id.
        if (!ProfileStorage.isValidProfileId(metadata.getId()) || storedIds.contains(metadata.getId())) {
            //Generate a new id, when the active profile has no valid one, or its id collides with a stored profile id
            metadata.setId(ProfileStorage.generateProfileId(metadata.getTitle(), storedIds));
            changed = true;
        }
        if (changed) {
            writeMetadataQuietly(root, metadata);
        }
        return new Profile(metadata, root, true);
    }

    @Nullable
    public static Profile getProfile(@NotNull String profileId) {
        // Goes through getProfiles, so lookups also adopt foreign directories and write repaired
        // metadata.
        for (Profile profile : getProfiles()) {
            if (profile.getId().equals(profileId)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Saves the given metadata for the given profile (works for the active profile, too).
     *
     * @throws IOException when writing the metadata fails.
     */
    public static void saveMetadata(@NotNull Profile profile, @NotNull ProfileMetadata metadata) throws IOException {
        ProfileMetadata toSave = metadata.copy();
        // The saved id always follows the profile, whatever id the given metadata carries.
        toSave.setId(profile.getId());
        getStorage().writeMetadata(profile.directory(), toSave);
    }

    /**
     * Whether a profile switch or another profile task is currently in progress.
     */
    public static boolean isBusy() {
        return (pendingSwitch != null) || ProfileTasks.isTaskRunning();
    }

    public static boolean isSwitching() {
        return pendingSwitch != null;
    }

    /**
     * Switches the active profile to the given profile.
     * <p>
     * The runtime gets suspended (keeping the given window open) before the switch and resumed afterwards.
     * Switch attempts that fail with an I/O error are retried a few times after a short delay.
     * The callback is called with null on success, or with the occurred error.
     */
    public static void switchTo(@NotNull Profile target, @Nullable PiPWindow keepOpenWindow, @NotNull Consumer<Throwable> callback) {
        if (target.active()) {
            throw new IllegalArgumentException("The profile is already active!");
        }
        startSwitch(target.getId(), true, keepOpenWindow, callback);
    }

    /**
     * Suspends the runtime and runs the first switch attempt right away. Further attempts
     * are scheduled on the client tick.
     */
    static void startSwitch(@NotNull String targetProfileId, boolean keepActiveProfile, @Nullable PiPWindow keepOpenWindow, @NotNull Consumer<Throwable> callback) {
        // Errors are reported through the callback, never thrown, and nothing is suspended in that
        // case.
        if (isBusy()) {
            callback.accept(new IllegalStateException("Another profile operation is still in progress!"));
            return;
        }
        String activeProfileId = getActiveProfile().getId();
        LOGGER.info("[FANCYMENU] Switching profile from '" + activeProfileId + "' to '" + targetProfileId + "'..");
        // The runtime is resumed even when suspending failed, so it doesn't stay suspended.
        if (!ProfileRuntimeReloader.suspend(keepOpenWindow)) {
            ProfileRuntimeReloader.resume(false);
            callback.accept(new IOException("Failed to save pending variable changes!"));
            return;
        }
        // Set before the first attempt, so isBusy() stays true during the attempt and between
        // retries. The callback may run inside this call or later from the client tick.
        pendingSwitch = new PendingSwitch(activeProfileId, targetProfileId, keepActiveProfile, callback);
        attemptPendingSwitch();
    }

    private static void attemptPendingSwitch() {
        PendingSwitch pending = Objects.requireNonNull(pendingSwitch);
        // Counted before the attempt. With MAX_SWITCH_ATTEMPTS = 4, attempts 1 to 3 may retry and
        // the 4th failure is final. That is at most 3 waits of 10 ticks, about 1.5 seconds.
        pending.attempts++;
        // Cleared before the attempt, so a tick can't start a second attempt for the same
        // schedule.
        pending.retryAtTick = -1L;
        try {
            switcher.switchTo(pending.fromId, pending.toId, pending.keepActiveProfile);
        } catch (Exception ex) {
            // Only I/O errors are retried; any other exception fails the switch right away.
            if ((ex instanceof IOException) && (pending.attempts < MAX_SWITCH_ATTEMPTS)) {
                //Retry after a small delay
                LOGGER.warn("[FANCYMENU] Profile switch failed (attempt " + pending.attempts + "), retrying soon..", ex);
                pending.retryAtTick = clientTicks + SWITCH_RETRY_DELAY_TICKS;
                return;
            }
            LOGGER.error("[FANCYMENU] Failed to switch profile!", ex);
            // Cleared before resuming and calling back, so the callback sees isBusy() false for
            // the switch and may start a new one.
            pendingSwitch = null;
            ProfileRuntimeReloader.resume(false);
            pending.callback.accept(ex);
            return;
        }
        LOGGER.info("[FANCYMENU] Switched profile to '" + pending.toId + "'!");
        pendingSwitch = null;
        ProfileRuntimeReloader.resume(true);
        pending.callback.accept(null);
    }

    /**
     * Counts client ticks and runs a scheduled retry of the pending switch, once it is due.
     */
    @EventListener
    public static void onClientTickPost(ClientTickEvent.Post e) {
        clientTicks++;
        PendingSwitch pending = pendingSwitch;
        // A retryAtTick of -1 means no retry is scheduled. A pending switch without a scheduled
        // retry is left alone.
        if ((pending != null) && (pending.retryAtTick >= 0L) && (clientTicks >= pending.retryAtTick)) {
            attemptPendingSwitch();
        }
    }

    /**
     * Turns all directories of the profile store, that aren't stored profiles yet,
     * into new profiles with a generated id.
     */
    private static void adoptForeignDirectories() {
        for (Path foreign : getStorage().listForeignStoreDirectories()) {
            String title = foreign.getFileName().toString();
            // Stored ids are read again per directory, so directories adopted earlier in this loop
            // are avoided.
            String id = ProfileStorage.generateProfileId(title, getStorage().getStoredProfileIds());
            try {
                Path target = getStorage().getStoredProfileDirectory(id);
                // When the rename fails, the directory stays in the store and is tried again on
                // the next listing.
                ProfileFiles.renameDirectory(foreign, target);
                ProfileMetadata metadata = getStorage().readMetadata(target, id);
                if (metadata == null) {
                    metadata = new ProfileMetadata(id);
                    metadata.setTitle(title);
                }
                // The id is forced even for existing metadata, so it matches the new directory
                // name.
                metadata.setId(id);
                getStorage().writeMetadata(target, metadata);
                LOGGER.info("[FANCYMENU] Added directory '" + title + "' of the profile store as profile '" + id + "'.");
            } catch (Exception ex) {
                LOGGER.error("[FANCYMENU] Failed to add directory of the profile store as profile: " + foreign, ex);
            }
        }
    }

    /**
     * Writes the profile metadata, logs errors instead of throwing.
     */
    private static void writeMetadataQuietly(@NotNull Path directory, @NotNull ProfileMetadata metadata) {
        try {
            getStorage().writeMetadata(directory, metadata);
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to write profile metadata: " + directory, ex);
        }
    }

    private static final class PendingSwitch {

        @NotNull
        private final String fromId;
        @NotNull
        private final String toId;
        private final boolean keepActiveProfile;
        @NotNull
        private final Consumer<Throwable> callback;
        private int attempts = 0;
        /**
         * -1 means no retry is scheduled.
         */
        private long retryAtTick = -1L;

        private PendingSwitch(@NotNull String fromId, @NotNull String toId, boolean keepActiveProfile, @NotNull Consumer<Throwable> callback) {
            this.fromId = fromId;
            this.toId = toId;
            this.keepActiveProfile = keepActiveProfile;
            this.callback = callback;
        }

    }

}
