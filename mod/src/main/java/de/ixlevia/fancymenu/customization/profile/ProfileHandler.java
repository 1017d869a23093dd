/*
 * Static entry point that builds the storage, switcher, catalog and switch controller once in init
 * and passes every later request through them. Every getter, and every other method except
 * isActiveProfileIncomplete, first needs init to have run, or Objects.requireNonNull throws with
 * the "not initialized" message. Reads first ask the controller to finish a pending switch, and
 * its answer decides whether the catalog may write to disk. The controller is also advanced on
 * every client tick through the registered event listener.
 */
package de.ixlevia.fancymenu.customization.profile;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.event.acara.EventHandler;
import de.ixlevia.fancymenu.util.event.acara.EventListener;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfileHandler {

    private static ProfileStorage storage;
    private static ProfileSwitcher switcher;
    private static ProfileCatalog catalog;
    private static ProfileSwitchController switchController;
    private static boolean initialized = false;

    private ProfileHandler() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        storage = new ProfileStorage(FancyMenu.MOD_DIR.toPath());
        switcher = new ProfileSwitcher(storage);
        catalog = new ProfileCatalog(storage, switcher);
        // The active-id supplier goes back through getActiveProfile, so it also tries to complete
        // a pending switch before reading the id.
        switchController = new ProfileSwitchController(
                switcher,
                ProfileStatsWalks::stopAll,
                ProfileTasks::isTaskRunning,
                () -> ProfileHandler.getActiveProfile().getId());
        // This runs before leftovers are cleaned up and before the tick listener is registered, so
        // both see the layout the completed switch leaves behind.
        switchController.completePendingSwitchAtLaunch();
        ProfileTasks.cleanUpLeftovers(storage);
        EventHandler.INSTANCE.registerListenersOf(ProfileHandler.class);
    }

    @NotNull
    public static ProfileStorage getStorage() {
        return Objects.requireNonNull(storage, "ProfileHandler not initialized yet!");
    }

    @NotNull
    public static List<Profile> getProfiles() {
        // The result of tryCompletePendingSwitch becomes writable; on false the catalog writes
        // nothing and lists the state described by the pending switch journal.
        boolean writable = getSwitchController().tryCompletePendingSwitch();
        return catalog.listProfiles(writable, getDefaultTitle());
    }

    @NotNull
    public static Profile getActiveProfile() {
        boolean writable = getSwitchController().tryCompletePendingSwitch();
        // With writable false, a missing metadata file only yields a default profile in memory,
        // and the id collision check against stored profiles is skipped.
        return catalog.readActiveProfile(writable, getDefaultTitle());
    }

    @Nullable
    public static Profile getProfile(@NotNull String id) {
        // Each call rebuilds the full list from the filesystem, so a lookup costs one complete
        // catalog read.
        for (Profile profile : getProfiles()) {
            if (profile.getId().equals(id)) {
                return profile;
            }
        }
        return null;
    }

    @Nullable
    static Profile findCurrentProfile(@NotNull Profile knownProfile) {
        // A Profile instance can outlive a rename or deletion, so it is matched again by id; null
        // means the id is no longer listed.
        return getProfile(knownProfile.getId());
    }

    public static void saveMetadata(@NotNull Profile profile, @NotNull ProfileMetadata metadata) throws IOException {
        prepareOperation();
        if (isActiveProfileIncomplete()) {
            throw new IOException("The last profile switch is not complete yet!");
        }
        Profile currentProfile = findCurrentProfile(profile);
        if (currentProfile == null) {
            throw new NoSuchFileException(profile.directory().toString(), null, "The profile does not exist anymore");
        }
        // Copying leaves the caller's object untouched, and the id is forced to the current one
        // because the catalog treats the directory name as the authority for the id.
        ProfileMetadata newMetadata = metadata.copy();
        newMetadata.setId(currentProfile.getId());
        getStorage().writeMetadata(currentProfile.directory(), newMetadata);
    }

    static void prepareOperation() {
        ProfileStatsWalks.stopAll();
        getSwitchController().tryCompletePendingSwitch();
    }

    public static boolean isBusy() {
        return getSwitchController().isSwitching() || ProfileTasks.isTaskRunning();
    }

    public static boolean isSwitching() {
        return getSwitchController().isSwitching();
    }

    public static boolean isActiveProfileIncomplete() {
        // Unlike the other accessors, this tolerates a missing init and then returns false.
        return (switcher != null) && switcher.isActiveProfileIncomplete();
    }

    /**
     * Returns the current revision of the profile switch controller.
     */
    public static long getRevision() {
        return getSwitchController().getRevision();
    }

    public static void switchTo(@NotNull Profile targetProfile, @Nullable PiPWindow keepOpenWindow, @NotNull Consumer<Throwable> callback) {
        if (targetProfile.active()) {
            throw new IllegalArgumentException("The profile is already active!");
        }
        // keepActiveProfile is true, so while the switch is pending the catalog lists the stashed
        // origin profile.
        startSwitch(targetProfile.getId(), true, keepOpenWindow, callback);
    }

    static void startSwitch(@NotNull String targetId, boolean keepActiveProfile, @Nullable PiPWindow keepOpenWindow, @NotNull Consumer<Throwable> callback) {
        if (isBusy()) {
            // Failures are reported through the callback instead of being thrown, so the caller
            // handles rejection and a failed switch in the same way.
            callback.accept(new IllegalStateException("Another profile operation is still in progress!"));
            return;
        }
        getSwitchController().startSwitch(targetId, keepActiveProfile, new ProfileSwitchController.SwitchRuntime() {
            @Override
            public boolean suspend() {
                return ProfileRuntimeReloader.suspend(keepOpenWindow);
            }

            @Override
            public void resume(boolean activeProfileChanged) {
                ProfileRuntimeReloader.resume(activeProfileChanged);
            }
        }, callback);
    }

    @EventListener
    public static void onClientTickPost(ClientTickEvent.Post e) {
        getSwitchController().tick();
    }

    @NotNull
    private static ProfileSwitchController getSwitchController() {
        return Objects.requireNonNull(switchController, "ProfileHandler not initialized yet!");
    }

    @NotNull
    private static String getDefaultTitle() {
        // Looked up on each call, so the default title follows the current language.
        return I18n.get("fancymenu.profiles.default_profile_title");
    }

}
