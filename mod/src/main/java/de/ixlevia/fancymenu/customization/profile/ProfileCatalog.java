package de.ixlevia.fancymenu.customization.profile;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Builds the profile model from the filesystem: reconciles the directories of the profile store with their
 * metadata, adopts directories that weren't listed yet and assembles the {@link Profile} instances.<br>
 * While a profile switch is pending, {@link #listProfiles} derives the listed state from the switcher's journal.
 */
final class ProfileCatalog {

    private static final Logger LOGGER = LogManager.getLogger();

    @NotNull
    private final ProfileStorage storage;
    @NotNull
    private final ProfileSwitcher switcher;

    ProfileCatalog(@NotNull ProfileStorage storage, @NotNull ProfileSwitcher switcher) {
        this.storage = storage;
        this.switcher = switcher;
    }

    /**
     * @param writable {@code true} the profile store may be changed (metadata files written, foreign directories
     *                 adopted). {@code false} nothing is written and the returned model shows the state described
     *                 by the pending switch journal.
     */
    @NotNull
    List<Profile> listProfiles(boolean writable, @NotNull String defaultTitle) {

        List<Profile> profiles = new ArrayList<>();
        // The active profile is always the first entry. Stored profiles follow, sorted below.
        profiles.add(this.readActiveProfile(writable, defaultTitle));
        if (writable) {
            this.adoptForeignDirectories();
        }
        // A journal is only read in read-only mode. In writable mode the list reflects the
        // directories as they are.
        ProfileSwitchJournal pendingSwitch = writable ? null : this.switcher.readJournal();
        // The STASH phase is left out: only later phases change which directories stand for which
        // profile.
        boolean journaledLayout = (pendingSwitch != null) && (pendingSwitch.phase() != ProfileSwitchJournal.Phase.STASH);
        List<Profile> storedProfiles = new ArrayList<>();
        for (Path profileDirectory : this.storage.listStoredProfileDirectories()) {
            String directoryId = profileDirectory.getFileName().toString();
            // Past the stash phase, the target profile of the pending switch is not listed as a stored profile
            if (journaledLayout && directoryId.equals(pendingSwitch.toId())) {
                continue;
            }
            storedProfiles.add(this.readStoredProfile(profileDirectory, directoryId, writable));
        }
        if (journaledLayout && pendingSwitch.keepActiveProfile()) {
            Path stashDirectory = this.switcher.getStashDirectory(pendingSwitch.fromId());
            // If no origin directory with the same id is filed yet, the stash is listed as origin entry
            boolean originFiled = storedProfiles.stream().anyMatch(profile -> profile.getId().equals(pendingSwitch.fromId()));
            // NOFOLLOW_LINKS means a symbolic link at the stash path is not listed as the origin
            // profile.
            if (!originFiled && Files.isDirectory(stashDirectory, LinkOption.NOFOLLOW_LINKS)) {
                // The stash is read with writable false, so its metadata is never fixed on disk.
                // It is listed under the origin id, not the stash directory name.
                storedProfiles.add(this.readStoredProfile(stashDirectory, pendingSwitch.fromId(), false));
            }
        }
        // Titles compare case-insensitively, and the id breaks ties. For example, "alpha" and
        // "Alpha" are then ordered by id, which keeps the order stable.
        storedProfiles.sort(Comparator.comparing((Profile profile) -> profile.metadata().getTitle(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Profile::getId));
        profiles.addAll(storedProfiles);
        return profiles;
    }

    /**
     * Reads the active profile from the root directory of the profile storage.
     *
     * @param writable {@code true} missing or invalid metadata is fixed and written to disk. {@code false} the
     *                 defaults are only reported (nothing is written).
     */
    @NotNull
    Profile readActiveProfile(boolean writable, @NotNull String defaultTitle) {
        Path directory = this.storage.getRootDirectory();
        // The root directory holds the active profile and is read with an empty expected id.
        ProfileMetadata metadata = this.storage.readMetadata(directory, "");
        boolean fixed = false;
        if (metadata == null) {
            // The active profile has no metadata yet, initialize a default one
            metadata = new ProfileMetadata("");
            metadata.setTitle(defaultTitle);
            fixed = true;
        }
        // The collision check only runs when writable. In read-only mode a colliding id is
        // reported as is.
        boolean idTaken = writable && this.storage.getStoredProfileIds().contains(metadata.getId());
        if (!ProfileStorage.isValidProfileId(metadata.getId()) || idTaken) {
            // Assign a new id if the current one is invalid or collides with a stored profile
            metadata.setId(ProfileStorage.generateProfileId(metadata.getTitle(), this.storage.getStoredProfileIds()));
            fixed = true;
        }
        if (fixed && writable) {
            this.writeMetadataQuietly(directory, metadata);
        }
        return new Profile(metadata, directory, true);
    }

    @NotNull
    private Profile readStoredProfile(@NotNull Path directory, @NotNull String directoryId, boolean writable) {
        ProfileMetadata metadata = this.storage.readMetadata(directory, directoryId);
        boolean fixed = false;
        if (metadata == null) {
            metadata = new ProfileMetadata(directoryId);
            // Use the id as title (human readable until a title was set)
            metadata.setTitle(directoryId);
            fixed = true;
        } else if (!metadata.getId().equals(directoryId)) {
            // The directory name is the authority for the profile id
            metadata.setId(directoryId);
            fixed = true;
        }
        if (fixed && writable) {
            this.writeMetadataQuietly(directory, metadata);
        }
        return new Profile(metadata, directory, false);
    }

    private void adoptForeignDirectories() {
        for (Path foreignDirectory : this.storage.listForeignStoreDirectories()) {
            String title = foreignDirectory.getFileName().toString();
            // Stored ids are fetched again on each pass, so they include directories adopted
            // earlier in this loop.
            String id = ProfileStorage.generateProfileId(title, this.storage.getStoredProfileIds());
            try {
                Path targetDirectory = this.storage.getStoredProfileDirectory(id);
                // The rename runs before any metadata is written. If it fails, the foreign
                // directory stays untouched and nothing is written.
                ProfileFiles.renameDirectory(foreignDirectory, targetDirectory);
                ProfileMetadata metadata = this.storage.readMetadata(targetDirectory, id);
                if (metadata == null) {
                    metadata = new ProfileMetadata(id);
                    metadata.setTitle(title);
                }
                // The id is forced even when metadata existed, because the new directory name is
                // the id.
                metadata.setId(id);
                this.storage.writeMetadata(targetDirectory, metadata);
                LOGGER.info("[FANCYMENU] Added directory '" + title + "' of the profile store as profile '" + id + "'.");
            } catch (Exception ex) {
                LOGGER.error("[FANCYMENU] Failed to add directory of the profile store as profile: " + foreignDirectory, ex);
            }
        }
    }

    /**
     * Write failures are only logged. The caller keeps using the fixed metadata in memory, and the
     * fix is tried again on the next read.
     */
    private void writeMetadataQuietly(@NotNull Path profileDirectory, @NotNull ProfileMetadata metadata) {
        try {
            this.storage.writeMetadata(profileDirectory, metadata);
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to write profile metadata: " + profileDirectory, ex);
        }
    }

}
