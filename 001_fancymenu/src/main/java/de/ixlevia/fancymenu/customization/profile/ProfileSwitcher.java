package de.ixlevia.fancymenu.customization.profile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Switches the active profile by swapping the contents of the root directory with the contents of a stored profile.<br>
 * The whole operation is journaled, so that it can recover itself after getting interrupted in between.<br>
 * <br>
 * The root directory always belongs to the active profile. The profiles store directory, the journal and all stashes inside of it are internal
 * and never belong to any profile.
 */
public class ProfileSwitcher {

    private static final Logger LOGGER = LogManager.getLogger();

    static final String JOURNAL_FILE_NAME = ".switch_journal.json";
    static final String STASH_DIRECTORY_PREFIX = ".stash_";

    @NotNull
    private final ProfileStorage storage;

    public ProfileSwitcher(@NotNull ProfileStorage storage) {
        this.storage = storage;
    }

    /**
     * Used while moving a stash back into the root directory: On a conflict, the stashed entry gets deleted and the entry in the root directory stays.
     */
    private static boolean dropOlderStashedEntry(@NotNull Path stashedEntry, @NotNull Path newerEntry) throws IOException {
        ProfileFiles.deleteRecursively(stashedEntry);
        return false;
    }

    /**
     * Switches the active profile to the given stored profile.
     *
     * @param keepActiveProfile Whether the currently active profile should be put into the profiles store so that it can be activated again later.<br>
     *                          If {@code false}, the active profile gets deleted.
     * @throws IOException When the switch fails.
     */
    public void switchTo(@NotNull String activeProfileId, @NotNull String targetProfileId, boolean keepActiveProfile) throws IOException {
        if (activeProfileId.equals(targetProfileId)) {
            throw new IllegalArgumentException("Can't switch to the already active profile!");
        }
        // Both IDs are validated here, throwing IllegalArgumentException before any file is
        // touched.
        Path targetDirectory = this.storage.getStoredProfileDirectory(targetProfileId);
        Path activeStoredDirectory = this.storage.getStoredProfileDirectory(activeProfileId);
        Path stashDirectory = this.getStashDirectory(activeProfileId);
        Path root = this.storage.getRootDirectory();

        if (!Files.isDirectory(targetDirectory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The target profile does not exist: " + targetDirectory);
        }
        // When the active profile is kept, finish renames the stash to this directory, so the
        // directory must not exist yet.
        if (keepActiveProfile && Files.exists(activeStoredDirectory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("A stored profile with the ID of the active profile already exists: " + activeStoredDirectory);
        }
        // A leftover stash would mix with the new one and be stored or deleted along with it.
        if (Files.exists(stashDirectory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("A stash of the active profile already exists: " + stashDirectory);
        }
        // A journal marks an unfinished switch. recoverInterruptedSwitch has to clear it first.
        if (this.isSwitchPending()) {
            throw new IOException("Another profile switch is still in progress!");
        }

        // Phase 1: Stash the active profile. Everything except the store directory is moved out of the root directory.
        this.writeJournal(new Journal(activeProfileId, targetProfileId, keepActiveProfile, Phase.STASH));
        try {
            ProfileFiles.moveEntries(this.storage.listContentEntries(root), stashDirectory, null);
        } catch (IOException | RuntimeException ex) {
            // Moving the (partial) stash back into the root directory.
            try {
                if (Files.isDirectory(stashDirectory, LinkOption.NOFOLLOW_LINKS)) {
                    ProfileFiles.moveDirectoryContent(stashDirectory, root, ProfileSwitcher::dropOlderStashedEntry);
                }
                this.deleteJournalQuietly();
            } catch (Exception rollbackEx) {
                ex.addSuppressed(rollbackEx);
            }
            throw ex;
        }

        // Phase 2: Unpack the target profile into the root directory.
        this.writeJournal(new Journal(activeProfileId, targetProfileId, keepActiveProfile, Phase.UNPACK));
        try {
            // Root entries that collide with target entries are moved into the stash, so the
            // target's version ends up in the root.
            ProfileFiles.moveEntries(this.storage.listContentEntries(targetDirectory), root, (source, target) -> moveStrayEntryToStash(target, stashDirectory));
        } catch (IOException | RuntimeException ex) {
            // Moving the stashed active profile back into the root directory.
            try {
                // On a name clash the entry already in the root stays. The journal is deleted only
                // if the rollback succeeds; otherwise it stays and blocks further switches.
                // The already unpacked target entries go back into the target directory first.
                ProfileFiles.moveEntries(this.storage.listContentEntries(root), targetDirectory, null);
                ProfileFiles.moveDirectoryContent(stashDirectory, root, ProfileSwitcher::dropOlderStashedEntry);
                this.deleteJournalQuietly();
            } catch (Exception rollbackEx) {
                ex.addSuppressed(rollbackEx);
            }
            throw ex;
        }

        // Phase 3: Finish. The target profile is removed from the profiles store and the old active profile gets stored or deleted.
        Journal finishJournal = new Journal(activeProfileId, targetProfileId, keepActiveProfile, Phase.FINISH);
        // FINISH is recorded before cleanup so recovery reruns finish. finish skips a missing
        // stash and uses deleteIfExists, so repeating it is harmless.
        this.writeJournal(finishJournal);
        this.finish(finishJournal);
    }

    /**
     * Recovers an interrupted profile switch, if there is one.
     *
     * @return Whether an interrupted profile switch was found.
     */
    public boolean recoverInterruptedSwitch() {
        Path journalFile = this.getJournalFile();
        if (!Files.isRegularFile(journalFile, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        Journal journal = this.readJournal();
        if (journal == null) {
            LOGGER.error("[FANCYMENU] Found a broken profile switch journal! Can't recover the interrupted profile switch: " + journalFile);
            // The journal stays, which blocks further switches.
            return true;
        }
        LOGGER.warn("[FANCYMENU] Recovering interrupted profile switch from '" + journal.fromId() + "' to '" + journal.toId() + "' (phase: " + journal.phase() + ")..");
        Path root = this.storage.getRootDirectory();
        Path stashDirectory = this.getStashDirectory(journal.fromId());
        Path targetDirectory = this.storage.getStoredProfileDirectory(journal.toId());
        try {
            // STASH means the target is untouched, so recovery rolls back. UNPACK and FINISH roll
            // forward by unpacking what is left, then running finish.
            if (journal.phase() == Phase.STASH) {
                // The target profile is still intact in the profiles store. The (partial) stash gets moved back into the root directory.
                if (Files.isDirectory(stashDirectory, LinkOption.NOFOLLOW_LINKS)) {
                    // Entries still in the root directory win over stashed ones.
                    ProfileFiles.moveDirectoryContent(stashDirectory, root, ProfileSwitcher::dropOlderStashedEntry);
                }
                Files.deleteIfExists(journalFile);
            } else {
                if (Files.isDirectory(targetDirectory, LinkOption.NOFOLLOW_LINKS)) {
                    // Unpacking whatever is left of the target profile.
                    ProfileFiles.moveEntries(this.storage.listContentEntries(targetDirectory), root, (source, target) -> moveStrayEntryToStash(target, stashDirectory));
                }
                this.finish(journal);
            }
            LOGGER.info("[FANCYMENU] Successfully recovered the interrupted profile switch!");
        } catch (Exception ex) {
            // The journal stays after a failure, so isSwitchPending stays true and a later call
            // retries the recovery.
            LOGGER.error("[FANCYMENU] Failed to recover the interrupted profile switch!", ex);
        }
        return true;
    }

    /**
     * Cleans the (already unpacked) target profile up and moves the old active profile out of the stash.
     */
    private void finish(@NotNull Journal journal) throws IOException {
        // Removing the emptied target directory from the profiles store.
        ProfileFiles.deleteEmptyDirectory(this.storage.getStoredProfileDirectory(journal.toId()));
        Path stashDirectory = this.getStashDirectory(journal.fromId());
        if (Files.isDirectory(stashDirectory, LinkOption.NOFOLLOW_LINKS)) {
            if (journal.keepActiveProfile()) {
                ProfileFiles.renameDirectory(stashDirectory, this.storage.getStoredProfileDirectory(journal.fromId()));
            } else {
                ProfileFiles.deleteRecursively(stashDirectory);
            }
        }
        // Removed last, so any interruption before this point is recovered again.
        Files.deleteIfExists(this.getJournalFile());
    }

    /**
     * Used while unpacking, to move entries of the root directory that are in the way into the stash.
     */
    private static boolean moveStrayEntryToStash(@NotNull Path strayEntry, @NotNull Path stashDirectory) throws IOException {
        Path stashed = stashDirectory.resolve(strayEntry.getFileName().toString());
        // Clears a same-named entry left in the stash by an earlier interrupted attempt, because
        // the move below has no REPLACE_EXISTING.
        ProfileFiles.deleteRecursively(stashed);
        Files.createDirectories(stashDirectory);
        Files.move(strayEntry, stashed);
        return true;
    }

    public boolean isSwitchPending() {
        return Files.exists(this.getJournalFile(), LinkOption.NOFOLLOW_LINKS);
    }

    @NotNull
    Path getJournalFile() {
        // Kept inside the store directory, which getContentFilter excludes from the active
        // profile's content.
        return this.storage.getStoreDirectory().resolve(JOURNAL_FILE_NAME);
    }

    @NotNull
    Path getStashDirectory(@NotNull String profileId) {
        if (!ProfileStorage.isValidProfileId(profileId)) {
            throw new IllegalArgumentException("Invalid profile ID: " + profileId);
        }
        // The dot prefix makes stash names invalid profile IDs, so listStoredProfileDirectories
        // and listForeignStoreDirectories both skip them.
        return this.storage.getStoreDirectory().resolve(STASH_DIRECTORY_PREFIX + profileId);
    }

    private void writeJournal(@NotNull Journal journal) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("from", journal.fromId());
        json.addProperty("to", journal.toId());
        json.addProperty("keep_active", journal.keepActiveProfile());
        json.addProperty("phase", journal.phase().name());
        Path journalFile = this.getJournalFile();
        Files.createDirectories(journalFile.getParent());
        Path tempFile = journalFile.resolveSibling(JOURNAL_FILE_NAME + ".tmp");
        Files.writeString(tempFile, json.toString(), StandardCharsets.UTF_8);
        ProfileStorage.moveReplacing(tempFile, journalFile);
    }

    @Nullable
    private Journal readJournal() {
        try {
            JsonObject json = JsonParser.parseString(Files.readString(this.getJournalFile(), StandardCharsets.UTF_8)).getAsJsonObject();
            String fromId = json.get("from").getAsString();
            String toId = json.get("to").getAsString();
            // A missing keep_active counts as true, so the old active profile is stored rather
            // than deleted.
            boolean keepActive = !json.has("keep_active") || json.get("keep_active").getAsBoolean();
            Phase phase = Phase.valueOf(json.get("phase").getAsString());
            // The IDs are later resolved into paths. Invalid ones make the journal count as
            // broken.
            if (!ProfileStorage.isValidProfileId(fromId) || !ProfileStorage.isValidProfileId(toId)) {
                return null;
            }
            return new Journal(fromId, toId, keepActive, phase);
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to read profile switch journal!", ex);
            return null;
        }
    }

    private void deleteJournalQuietly() {
        ProfileFiles.deleteQuietly(this.getJournalFile());
    }

    enum Phase {
        /** The active profile gets moved out of the root directory and into its stash inside of the profiles store. */
        STASH,
        /** The target profile gets unpacked into the root directory. */
        UNPACK,
        /** The target profile leaves the profiles store and the old active profile gets stored or deleted. */
        FINISH
    }

    private record Journal(@NotNull String fromId, @NotNull String toId, boolean keepActiveProfile, @NotNull Phase phase) {
    }

}
