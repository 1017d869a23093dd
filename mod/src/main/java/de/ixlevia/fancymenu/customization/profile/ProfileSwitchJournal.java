package de.ixlevia.fancymenu.customization.profile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The journal of a pending profile switch. Identifies the profile that
 * was active before the switch and the profile that gets switched to.
 * Details about the phases: {@link ProfileSwitcher}.
 *
 * @param fromId            The ID of the profile that was active
 *                          before the switch.
 * @param toId              The ID of the profile that gets switched to.
 * @param keepActiveProfile If the profile that was active before the switch
 *                          should be stored as profile once the switch is
 *                          finished. Otherwise its stash gets deleted.
 * @param phase             The phase the switch is in at the moment.
 * @param activeProfileInUse If the incomplete active profile got used while
 *                          the switch was pending.
 */
record ProfileSwitchJournal(@NotNull String fromId, @NotNull String toId, boolean keepActiveProfile,
                            @NotNull ProfileSwitchJournal.Phase phase, boolean activeProfileInUse) {

    static final String FILE_NAME = ".switch_journal.json";

    /**
     * The phases a profile switch goes through. The journal gets updated before
     * the step of the next phase starts.
     */
    enum Phase {
        /** {@code from} profile gets moved into the stash. */
        STASH,
        /** {@code to} profile gets unpacked from the store into the active profile. */
        UNPACK,
        /** {@code to} profile got moved into the active profile, the store gets cleaned up. */
        FINISH
    }

    private static final String KEY_FROM = "from";
    private static final String KEY_TO = "to";
    private static final String KEY_KEEP_ACTIVE = "keep_active";
    private static final String KEY_PHASE = "phase";
    private static final String KEY_ACTIVE_IN_USE = "active_in_use";

    @NotNull
    ProfileSwitchJournal withPhase(@NotNull Phase newPhase) {
        return new ProfileSwitchJournal(this.fromId, this.toId, this.keepActiveProfile, newPhase, this.activeProfileInUse);
    }

    @NotNull
    ProfileSwitchJournal withActiveProfileInUse() {
        // The flag only ever goes from false to true.
        return new ProfileSwitchJournal(this.fromId, this.toId, this.keepActiveProfile, this.phase, true);
    }

    /**
     * Writes this journal to the given file, through a temporary file that replaces it.
     */
    void write(@NotNull Path file) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty(KEY_FROM, this.fromId);
        json.addProperty(KEY_TO, this.toId);
        json.addProperty(KEY_KEEP_ACTIVE, this.keepActiveProfile);
        // Stored by enum constant name and read back with valueOf, so renaming a Phase constant
        // makes existing journals unreadable.
        json.addProperty(KEY_PHASE, this.phase.name());
        if (this.activeProfileInUse) {
            json.addProperty(KEY_ACTIVE_IN_USE, true);
        }
        // The store directory may not exist yet when the first journal is written.
        Files.createDirectories(file.getParent());
        // The journal file itself is only touched by the final move, so a failed write leaves the
        // previous journal as it was.
        Path tempFile = file.resolveSibling(file.getFileName().toString() + ".tmp");
        Files.writeString(tempFile, json.toString(), StandardCharsets.UTF_8);
        ProfileStorage.moveReplacing(tempFile, file);
    }

    /**
     * Reads the journal of a pending profile switch.
     */
    @NotNull
    static ProfileSwitchJournal read(@NotNull Path file) throws IOException {
        String content = Files.readString(file, StandardCharsets.UTF_8);
        try {
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();
            String fromId = json.get(KEY_FROM).getAsString();
            String toId = json.get(KEY_TO).getAsString();
            // A missing key counts as true, which keeps the stash of the previous profile instead
            // of deleting it.
            boolean keepActive = !json.has(KEY_KEEP_ACTIVE) || json.get(KEY_KEEP_ACTIVE).getAsBoolean();
            Phase phase = Phase.valueOf(json.get(KEY_PHASE).getAsString());
            // write leaves this key out when it is false, so a missing key means false.
            boolean activeInUse = json.has(KEY_ACTIVE_IN_USE) && json.get(KEY_ACTIVE_IN_USE).getAsBoolean();
            // Equal IDs are refused, just as switchTo refuses to switch to the active profile.
            if (!ProfileStorage.isValidProfileId(fromId) || !ProfileStorage.isValidProfileId(toId) || fromId.equals(toId)) {
                throw new IOException("The profile switch journal has invalid profile IDs: " + file);
            }
            return new ProfileSwitchJournal(fromId, toId, keepActive, phase, activeInUse);
        } catch (RuntimeException ex) {
            throw new IOException("Broken profile switch journal: " + file, ex);
        }
    }

}
