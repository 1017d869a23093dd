/*
 * Exercises the profile rules on a new temporary folder per test, without starting the game.
 * Archive entry paths are resolved against a target and refused when they escape it. Switch
 * journals are written by hand in a chosen phase and then completed. Link types, slugs and ids are
 * checked as plain functions.
 */
package de.ixlevia.fancymenu.customization.profile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the profile tasks rest on: zip-slip refusal, journal phases, link type detection,
 * profile id and slug rules.
 */
class ProfileRulesTest {

    /**
     * JUnit injects a new temporary folder for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void archiveEntriesLeavingTheProfileAreRefusedBeforeAnythingIsWritten() throws IOException {
        Path target = this.dir.resolve("target").toAbsolutePath().normalize();
        // Each name either leaves the target or is the target itself. The cases are parent steps
        // with either slash, a root path, a drive path, and ".", which names no file.
        for (String name : new String[]{"../evil.txt", "a/../../evil.txt", "/etc/evil", "C:/evil", "a\\..\\..\\evil", "."}) {
            assertThrows(ProfileArchive.InvalidProfileArchiveException.class, () -> ProfileArchive.resolveEntryPath(target, name), name);
        }
        // A leading "./" is dropped and a backslash counts as a separator, so this entry lands at
        // a/b.txt under the target.
        assertEquals(target.resolve("a/b.txt"), ProfileArchive.resolveEntryPath(target, "./a\\b.txt"));
        Path archive = this.dir.resolve("slip.fmp");
        // The two valid entries come before the escaping one, so writing entries while checking
        // them one by one would already have produced ok.txt.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            for (String name : new String[]{"profile.json", "ok.txt", "../evil.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("{}".getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        assertThrows(ProfileArchive.InvalidProfileArchiveException.class, () -> ProfileArchive.extract(archive, target, new ProfileTaskProgress()));
        // Neither the valid entry nor the escaping one exists, which shows every entry is checked
        // before extraction writes anything.
        assertFalse(Files.exists(target.resolve("ok.txt")));
        assertFalse(Files.exists(this.dir.resolve("evil.txt")));
    }

    @Test
    void journalPhasesRollBackAStashAndCompleteAnUnpack() throws IOException {
        // Storage and switcher both live in the temp folder, so the stash, the stored profiles and
        // the journal file are all under it.
        ProfileStorage storage = new ProfileStorage(this.dir);
        ProfileSwitcher switcher = new ProfileSwitcher(storage);
        Path root = storage.getRootDirectory();
        Path stash = switcher.getStashDirectory("alpha");
        Files.createDirectories(stash);
        Files.writeString(stash.resolve("a.txt"), "a");
        Files.createDirectories(storage.getStoredProfileDirectory("beta"));
        Files.writeString(storage.getStoredProfileDirectory("beta").resolve("b2.txt"), "b2");
        // STASH: the switch is rolled back, the stash goes back into the root.
        new ProfileSwitchJournal("alpha", "beta", true, ProfileSwitchJournal.Phase.STASH, false).write(switcher.getJournalFile());
        // A journal left in the STASH phase marks the active profile as incomplete until
        // completePendingSwitch runs.
        assertTrue(switcher.isActiveProfileIncomplete());
        switcher.completePendingSwitch();
        assertEquals("a", Files.readString(root.resolve("a.txt")));
        assertFalse(switcher.isSwitchPending());
        // After the rollback the journal and the stash folder are both gone.
        assertFalse(Files.exists(stash));
        // UNPACK, at the next launch: the rest of the target is moved in, the stash is stored as profile "alpha".
        Files.createDirectories(stash);
        Files.move(root.resolve("a.txt"), stash.resolve("a.txt"));
        // b1.txt stands for the part of beta already moved into the root, and b2.txt for the part
        // still in beta's stored folder.
        Files.writeString(root.resolve("b1.txt"), "b1");
        new ProfileSwitchJournal("alpha", "beta", true, ProfileSwitchJournal.Phase.UNPACK, false).write(switcher.getJournalFile());
        // The controller finishes the switch as at launch; its three lambdas are fixed so the
        // outcome depends only on the journal and the folders.
        new ProfileSwitchController(switcher, () -> {}, () -> false, () -> "beta").completePendingSwitchAtLaunch();
        assertTrue(Files.exists(root.resolve("b1.txt")) && Files.exists(root.resolve("b2.txt")));
        assertEquals("a", Files.readString(storage.getStoredProfileDirectory("alpha").resolve("a.txt")));
        // Once all of beta is in the root, its stored folder is removed, and alpha's stash has
        // become a stored profile.
        assertFalse(Files.exists(storage.getStoredProfileDirectory("beta")));
        assertFalse(switcher.isSwitchPending());
        // A journal naming the same profile twice is broken.
        Files.writeString(switcher.getJournalFile(), "{\"from\":\"x\",\"to\":\"x\",\"phase\":\"UNPACK\"}");
        // read refuses such a journal with an IOException instead of acting on it.
        assertThrows(IOException.class, () -> ProfileSwitchJournal.read(switcher.getJournalFile()));
    }

    @Test
    void linkTypesAreDetectedFromTheHost() {
        // Detection goes by host, and the scheme may be left out. A host that only ends with a
        // known name is a plain website, and an ftp address is expected to be a plain website too.
        assertEquals(ProfileLinkType.YOUTUBE, ProfileLinkType.detectFromUrl("https://www.youtube.com/@someone"));
        assertEquals(ProfileLinkType.DISCORD, ProfileLinkType.detectFromUrl("discord.gg/abc"));
        assertEquals(ProfileLinkType.X, ProfileLinkType.detectFromUrl("http://twitter.com/someone"));
        assertEquals(ProfileLinkType.WEBSITE, ProfileLinkType.detectFromUrl("https://notyoutube.com"));
        assertEquals(ProfileLinkType.WEBSITE, ProfileLinkType.detectFromUrl("ftp://github.com"));
        // Serialized names are trimmed and matched without case, and an unknown name maps to OTHER
        // instead of failing.
        assertEquals(ProfileLinkType.DISCORD, ProfileLinkType.fromSerializedName(" Discord "));
        assertEquals(ProfileLinkType.OTHER, ProfileLinkType.fromSerializedName("myspace"));
        // Link.of returns null for an address it refuses, here a bare "localhost".
        assertNull(ProfileMetadata.Link.of(ProfileLinkType.OTHER, "x", "localhost"));
    }

    @Test
    void profileIdsAndSlugsFollowTheNameRules() {
        // Letters are lower-cased and punctuation is dropped. The gap between words becomes one
        // underscore, and none is left at the ends.
        assertEquals("hello_world", ProfileStorage.toSlug("  Hello, World! "));
        assertEquals("", ProfileStorage.toSlug("!!!"));
        // Slugs are cut to 40 characters.
        assertEquals(40, ProfileStorage.toSlug("x".repeat(100)).length());
        // With an empty slug, the id falls back to "profile_" and six hex digits.
        assertTrue(ProfileStorage.generateProfileId("!!!", Set.of()).matches("profile_[0-9a-f]{6}"));
        // A 120-character name still yields a valid id, so generation keeps within the id length
        // limit.
        String id = ProfileStorage.generateProfileId("y ".repeat(60), Set.of());
        assertTrue(ProfileStorage.isValidProfileId(id), id);
        // Ids must be non-empty and lower-case, must not start with "." or "_", and must contain
        // no "/". 49 characters is already too long.
        for (String invalid : new String[]{"", "Upper", ".stash_a", "_a", "a/b", "a".repeat(49)}) {
            assertFalse(ProfileStorage.isValidProfileId(invalid), invalid);
        }
        // Junk file names are matched without case.
        assertTrue(ProfileStorage.isJunkFile(Path.of("Thumbs.DB")));
    }

}
