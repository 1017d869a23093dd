package de.ixlevia.fancymenu.customization.profile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Switches which profile is active by moving its contents between
 * {@link ProfileStorage#getRootDirectory()} and the store directory.
 * Only one profile is active at a time, all other profiles are kept in
 * the store directory.
 *
 * <p>A profile switch works like this: The contents of the active profile
 * get moved into the stash directory of the profile that was active.
 * After that, the contents of the target profile get unpacked from the
 * target profile directory inside of the store into the active profile.
 * Finally the stash gets stored as profile or deleted. A journal tracks
 * every phase of a pending profile switch, so it can be completed or
 * rolled back after a crash.</p>
 *
 * <p>{@link #switchTo} does the whole profile switch, while
 * {@link #completePendingSwitch()} finishes a profile switch that got
 * interrupted.</p>
 */
public class ProfileSwitcher {

    private static final Logger LOGGER = LogManager.getLogger();

    static final String STASH_DIRECTORY_PREFIX = ".stash_";

    @NotNull
    private final ProfileStorage storage;

    public ProfileSwitcher(@NotNull ProfileStorage storage) {
        this.storage = storage;
    }

    /**
     * Stashes the active profile, so its contents are removed from the active profile, and
     * unpacks the target profile into the active profile instead.
     *
     * <p>The active profile is kept under its ID inside of the store, if
     * {@code keepActiveProfile} is {@code true}. Otherwise the active profile is discarded.</p>
     *
     * <p>A failed profile switch gets rolled back if possible. In case the profile
     * cleanup afterwards fails though, the active profile already is the switched
     * profile, which is why the switch is still reported as successful.</p>
     *
     * @param activeProfileId   The ID of the profile that is active at the moment.
     * @param targetProfileId   The ID of the stored profile that should be activated.
     * @param keepActiveProfile If the active profile should be stored under
     *                          {@code activeProfileId} inside of the store, once it
     *                          was stashed. Otherwise it gets discarded.
     * @return {@code true}, in case the switch finished completely. {@code false} in
     *         case the profile switch succeeded, but cleaning up the store afterwards
     *         failed. Such leftovers get completed the next time
     *         {@link #completePendingSwitch()} gets called.
     * @throws IOException      In case the switch failed. If it could not be rolled
     *                          back, {@link #completePendingSwitch()} takes care of it.
     * @throws IllegalArgumentException In case the target profile is the active profile.
     */
    public boolean switchTo(@NotNull String activeProfileId, @NotNull String targetProfileId, boolean keepActiveProfile) throws IOException {
        if (activeProfileId.equals(targetProfileId)) {
            throw new IllegalArgumentException("Can't switch to the already active profile!");
        }
        Path targetDirectory = this.storage.getStoredProfileDirectory(targetProfileId);
        Path activeStoredDirectory = this.storage.getStoredProfileDirectory(activeProfileId);
        Path stashDirectory = this.getStashDirectory(activeProfileId);
        Path root = this.storage.getRootDirectory();
        // getStashDirectory above already refuses an invalid active profile ID with
        // IllegalArgumentException before this check.
        if (this.isSwitchPending()) {
            throw new IOException("Another profile switch is still in progress!");
        }
        // Everything that could refuse the switch is checked before anything gets moved.
        if (!Files.isDirectory(targetDirectory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The target profile does not exist: " + targetDirectory);
        }
        // With keepActiveProfile the stash is meant to end up under this directory, so an existing
        // one refuses the switch up front.
        if (keepActiveProfile && Files.exists(activeStoredDirectory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("A stored profile with the ID of the active profile already exists: " + activeStoredDirectory);
        }
        // An existing stash would get mixed with the contents moved in next.
        if (Files.exists(stashDirectory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("A stash of the active profile already exists: " + stashDirectory);
        }
        // Phase STASH: The active profile gets moved into its stash directory.
        ProfileSwitchJournal stashJournal = new ProfileSwitchJournal(activeProfileId, targetProfileId, keepActiveProfile, ProfileSwitchJournal.Phase.STASH, false);
        // Written before anything moves, so a crash during the move leaves a STASH journal and the
        // next completion rolls the switch back.
        this.writeJournal(stashJournal);
        try {
            ProfileFiles.moveEntries(this.storage.listContentEntries(root), stashDirectory, null);
        } catch (IOException | RuntimeException ex) {
            this.rollBackStash(stashJournal, ex);
            throw ex;
        }
        // Phase UNPACK: The target profile gets moved into the active profile.
        ProfileSwitchJournal unpackJournal = stashJournal.withPhase(ProfileSwitchJournal.Phase.UNPACK);
        List<Path> targetEntries;
        try {
            // A failure while writing UNPACK or listing the target still counts as a stash
            // failure, and rollBackStash rewrites the STASH journal first.
            this.writeJournal(unpackJournal);
            targetEntries = this.storage.listContentEntries(targetDirectory);
        } catch (IOException | RuntimeException ex) {
            this.rollBackStash(stashJournal, ex);
            throw ex;
        }
        try {
            // Entries in the root that collide with a target entry are moved into the stash by the
            // stray handler.
            ProfileFiles.moveEntries(targetEntries, root, this.createStrayHandler(unpackJournal));
        } catch (IOException | RuntimeException ex) {
            // Rolled back only while no target entry has left its directory. Otherwise the UNPACK
            // journal stays and the switch is completed forward later.
            this.rollBackUnpack(stashJournal, targetEntries, ex);
            throw ex;
        }
        // Phase FINISH: The stash and the emptied target directory get cleaned up.
        ProfileSwitchJournal finishJournal = unpackJournal.withPhase(ProfileSwitchJournal.Phase.FINISH);
        // If this write fails, the IOException propagates even though the target is already
        // unpacked. The UNPACK journal then makes the next completion move any remaining entries
        // and finish.
        this.writeJournal(finishJournal);
        try {
            this.finish(finishJournal);
            return true;
        } catch (IOException | RuntimeException ex) {
            // The FINISH journal stays, so the next completion repeats only the cleanup.
            LOGGER.warn("[FANCYMENU] Switched the profile, but failed to clean up the profile store afterwards! The cleanup gets retried later.", ex);
            return false;
        }
    }

    /**
     * Completes a pending profile switch. A switch interrupted in the STASH phase gets
     * rolled back, later phases get completed. A broken journal gets deleted. Running
     * it on a store without pending switch does nothing, apart from storing leftover
     * stash directories as stored profiles of their own.
     */
    public void completePendingSwitch() throws IOException {
        Path journalFile = this.getJournalFile();
        boolean pending = Files.exists(journalFile, LinkOption.NOFOLLOW_LINKS);
        ProfileSwitchJournal journal = null;
        IOException journalError = null;
        if (pending) {
            try {
                journal = ProfileSwitchJournal.read(journalFile);
            } catch (IOException ex) {
                journalError = ex;
            }
        }
        // This runs whether or not a switch is pending. With a broken journal no ID is excluded,
        // so every stash is stored as a profile, including the one of that switch.
        this.storeOrphanedStashes((journal != null) ? journal.fromId() : null);
        if (!pending) {
            return;
        }
        if (journal == null) {
            LOGGER.error("[FANCYMENU] Found a broken profile switch journal! Kept all stashed profile data as stored profiles and deleted the journal.", journalError);
            // Only the journal is deleted; the root contents stay as they are.
            ProfileFiles.delete(journalFile);
            return;
        }
        LOGGER.warn("[FANCYMENU] Completing the pending profile switch from '" + journal.fromId() + "' to '" + journal.toId() + "' (phase: " + journal.phase() + ")..");
        switch (journal.phase()) {
            case STASH:
                this.restoreStash(journal);
                // The journal is deleted only after the restore. If the restore throws, the STASH
                // journal stays and the next call tries again.
                ProfileFiles.delete(journalFile);
                break;
            case UNPACK: {
                this.unpackRemainingEntries(journal);
                // FINISH is written before the cleanup, so a failed cleanup is not followed by
                // another unpack.
                ProfileSwitchJournal finishJournal = journal.withPhase(ProfileSwitchJournal.Phase.FINISH);
                this.writeJournal(finishJournal);
                this.finish(finishJournal);
                break;
            }
            case FINISH:
                this.finish(journal);
                break;
            default:
                break;
        }
        LOGGER.info("[FANCYMENU] Completed the pending profile switch!");
    }

    /**
     * Returns if a profile switch is pending, which means its journal exists.
     */
    public boolean isSwitchPending() {
        return Files.exists(this.getJournalFile(), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Returns if the active profile does not contain a complete profile at the moment,
     * which is the case while a pending switch has not reached the FINISH phase.
     */
    public boolean isActiveProfileIncomplete() {
        ProfileSwitchJournal journal = this.readJournal();
        // A broken journal reads as null and so counts as complete, although isSwitchPending still
        // reports a pending switch.
        return (journal != null) && (journal.phase() != ProfileSwitchJournal.Phase.FINISH);
    }

    /**
     * Marks the incomplete active profile of a pending profile switch as in use.
     */
    public void markActiveProfileInUse() throws IOException {
        ProfileSwitchJournal journal = this.readJournal();
        // The flag is only written for phases before FINISH, and only once.
        if ((journal == null) || (journal.phase() == ProfileSwitchJournal.Phase.FINISH) || journal.activeProfileInUse()) {
            return;
        }
        this.writeJournal(journal.withActiveProfileInUse());
    }

    /**
     * @return The journal of the pending switch, or {@code null}, if no switch is
     *         pending or the journal is broken.
     */
    @Nullable
    ProfileSwitchJournal readJournal() {
        Path journalFile = this.getJournalFile();
        if (!Files.exists(journalFile, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        try {
            return ProfileSwitchJournal.read(journalFile);
        } catch (IOException ex) {
            // The journal file stays in place; isSwitchPending keeps returning true for it.
            return null;
        }
    }

    @NotNull
    Path getJournalFile() {
        return this.storage.getStoreDirectory().resolve(ProfileSwitchJournal.FILE_NAME);
    }

    /**
     * @param profileId The ID of the profile that gets stashed. Does not have
     *                  to map to a stored profile.
     */
    @NotNull
    Path getStashDirectory(@NotNull String profileId) {
        // Invalid IDs are refused before they become part of a path in the store.
        if (!ProfileStorage.isValidProfileId(profileId)) {
            throw new IllegalArgumentException("Invalid profile ID: " + profileId);
        }
        return this.storage.getStoreDirectory().resolve(STASH_DIRECTORY_PREFIX + profileId);
    }

    /**
     * Rolls a failed profile switch back by moving the stash back into the active profile.
     * In case the rollback fails too, the journal gets left behind and the next
     * {@link #completePendingSwitch()} rolls the switch back instead.
     */
    private void rollBackStash(@NotNull ProfileSwitchJournal stashJournal, @NotNull Exception cause) {
        try {
            // The journal may already be at UNPACK. Resetting it to STASH makes a crash during the
            // restore end in a rollback rather than an unpack.
            this.writeJournal(stashJournal);
            this.restoreStash(stashJournal);
            // Deleted only after the stash was fully moved back.
            ProfileFiles.delete(this.getJournalFile());
        } catch (Exception rollbackEx) {
            LOGGER.error("[FANCYMENU] Failed to roll back the failed profile switch! It gets rolled back later.", rollbackEx);
            // Attached to the original cause, which the caller rethrows.
            cause.addSuppressed(rollbackEx);
        }
    }

    private void rollBackUnpack(@NotNull ProfileSwitchJournal stashJournal, @NotNull List<Path> targetEntries, @NotNull Exception cause) {
        // Only rolls back if every entry of the target profile is still in its directory,
        // otherwise the switch gets completed later.
        for (Path entry : targetEntries) {
            if (!Files.exists(entry, LinkOption.NOFOLLOW_LINKS)) {
                LOGGER.error("[FANCYMENU] Failed to move an entry of the target profile back while rolling back a failed profile switch, so the switch gets completed later instead: " + entry);
                return;
            }
        }
        this.rollBackStash(stashJournal, cause);
    }

    private void restoreStash(@NotNull ProfileSwitchJournal journal) throws IOException {
        Path stashDirectory = this.getStashDirectory(journal.fromId());
        // No stash means nothing was moved yet, or it was already restored.
        if (!Files.exists(stashDirectory, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // The activeProfileInUse flag decides which side wins when a stashed entry meets an entry
        // already in the root.
        boolean stashWins = journal.activeProfileInUse();
        ProfileFiles.moveDirectoryContent(stashDirectory, this.storage.getRootDirectory(), (stashed, existing) -> {
            ProfileFiles.moveMerging(stashed, existing, stashWins);
            return false;
        });
    }

    private void unpackRemainingEntries(@NotNull ProfileSwitchJournal journal) throws IOException {
        Path targetDirectory = this.storage.getStoredProfileDirectory(journal.toId());
        // A missing target directory means every entry was already unpacked.
        if (!Files.isDirectory(targetDirectory, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        ProfileFiles.moveEntriesBestEffort(this.storage.listContentEntries(targetDirectory), this.storage.getRootDirectory(), this.createStrayHandler(journal));
    }

    /**
     * Moves entries that are in the way of unpacked target profile entries into
     * the stash of the profile that was active before the switch.
     */
    @NotNull
    private ProfileFiles.ConflictHandler createStrayHandler(@NotNull ProfileSwitchJournal journal) {
        Path stashDirectory = this.getStashDirectory(journal.fromId());
        // Inverted from restoreStash: strayWins is true only while the incomplete active profile
        // was not marked as in use.
        boolean strayWins = !journal.activeProfileInUse();
        return (targetEntry, stray) -> {
            Files.createDirectories(stashDirectory);
            ProfileFiles.moveMerging(stray, stashDirectory.resolve(stray.getFileName().toString()), strayWins);
            return true;
        };
    }

    private void finish(@NotNull ProfileSwitchJournal journal) throws IOException {
        Path stashDirectory = this.getStashDirectory(journal.fromId());
        if (Files.exists(stashDirectory, LinkOption.NOFOLLOW_LINKS)) {
            if (journal.keepActiveProfile()) {
                this.storeStash(journal.fromId(), stashDirectory);
            } else {
                ProfileFiles.deleteRecursively(stashDirectory);
            }
        }
        this.deleteLeftoverTargetDirectory(journal.toId());
        // The journal is deleted last. Every step before it tolerates being repeated, so a failed
        // cleanup simply runs again from FINISH.
        ProfileFiles.delete(this.getJournalFile());
    }

    /**
     * Renames the stash directory to a stored profile directory inside of the store.
     */
    private void storeStash(@NotNull String profileId, @NotNull Path stashDirectory) throws IOException {
        // Orphaned stash names come straight from directory names and may hold an invalid ID,
        // which then gets a new ID below.
        Path storedDirectory = ProfileStorage.isValidProfileId(profileId) ? this.storage.getStoredProfileDirectory(profileId) : null;
        // The ID is invalid, already stored or used by the active profile, so the stash gets a new ID instead.
        if ((storedDirectory == null) || Files.exists(storedDirectory, LinkOption.NOFOLLOW_LINKS) || profileId.equals(this.readActiveProfileId())) {
            String newId = ProfileStorage.generateProfileId(profileId, this.storage.getStoredProfileIds());
            LOGGER.warn("[FANCYMENU] The ID of the stashed profile '" + profileId + "' is taken already, so it gets stored as '" + newId + "'.");
            storedDirectory = this.storage.getStoredProfileDirectory(newId);
        }
        ProfileFiles.renameDirectory(stashDirectory, storedDirectory);
    }

    /**
     * Stores stash directories that don't belong to the pending profile switch as
     * profiles of their own.
     */
    private void storeOrphanedStashes(@Nullable String pendingProfileId) {
        Path store = this.storage.getStoreDirectory();
        if (!Files.isDirectory(store, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            for (Path entry : ProfileFiles.listEntries(store)) {
                String name = entry.getFileName().toString();
                // Only directories carrying the stash prefix count; other entries of the store are
                // left alone.
                if (!name.startsWith(STASH_DIRECTORY_PREFIX) || !Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                String profileId = name.substring(STASH_DIRECTORY_PREFIX.length());
                // The stash of the readable pending journal is left to the phase handling.
                if (profileId.equals(pendingProfileId)) {
                    continue;
                }
                LOGGER.warn("[FANCYMENU] Found a leftover stash of profile '" + profileId + "', which no profile switch needs. Storing it as profile..");
                try {
                    this.storeStash(profileId, entry);
                } catch (Exception ex) {
                    LOGGER.error("[FANCYMENU] Failed to store a leftover profile stash: " + entry, ex);
                }
            }
        } catch (IOException ex) {
            LOGGER.error("[FANCYMENU] Failed to look for leftover profile stashes!", ex);
        }
    }

    /**
     * Makes sure that the store directory of the now active profile does not show up
     * as profile anymore. Unknown entries left in there get stored as a new profile.
     */
    private void deleteLeftoverTargetDirectory(@NotNull String targetProfileId) throws IOException {
        Path directory = this.storage.getStoredProfileDirectory(targetProfileId);
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        boolean unknownEntries = false;
        for (Path entry : ProfileFiles.listEntries(directory)) {
            // Files that are known to get recreated can be dropped right away.
            if (isRecreatedFile(entry)) {
                ProfileFiles.delete(entry);
            } else {
                unknownEntries = true;
            }
        }
        // The directory was empty or held only recreated files, so the directory itself is
        // deleted.
        if (!unknownEntries) {
            ProfileFiles.deleteEmptyDirectory(directory);
            return;
        }
        // Unknown files must not get dropped, so the directory is kept as stored profile of its own.
        String newId = ProfileStorage.generateProfileId(targetProfileId, this.storage.getStoredProfileIds());
        LOGGER.warn("[FANCYMENU] The emptied directory of profile '" + targetProfileId + "' got new files after the profile switch, so they get stored as profile '" + newId + "'.");
        ProfileFiles.renameDirectory(directory, this.storage.getStoredProfileDirectory(newId));
    }

    private static boolean isRecreatedFile(@NotNull Path entry) {
        if (!Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        String name = entry.getFileName().toString();
        return name.equals("profile.json") || name.equals("profile.json.tmp") || ProfileStorage.isJunkFile(entry);
    }

    @Nullable
    private String readActiveProfileId() {
        ProfileMetadata metadata = this.storage.readMetadata(this.storage.getRootDirectory(), "");
        // null when the root has no readable metadata. storeStash then compares against null,
        // which never matches.
        return (metadata != null) ? metadata.getId() : null;
    }

    private void writeJournal(@NotNull ProfileSwitchJournal journal) throws IOException {
        journal.write(this.getJournalFile());
    }

}
