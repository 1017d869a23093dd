/*
 * Runs the profile tasks in the started test game against the mod's real profile folder. Each test
 * creates profiles through ProfileTasks, waits for the task callbacks on the game thread, and
 * asserts on the files and on what ProfileHandler then reports. Tasks report through callbacks, so
 * await and awaitSwitch tick the game until the callback fires. Every inactive profile is deleted
 * after each test, and the switching tests switch back, so each test begins with only the active
 * profile.
 */
package de.ixlevia.fancymenu.customization.profile;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.customgui.CustomGuiBaseScreen;
import de.ixlevia.fancymenu.customization.customlocals.CustomLocalsHandler;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The profile tasks, run in the started game on the mod's own folder.
 */
class ProfileTasksTest {

    /**
     * Files a test makes outside any profile folder, such as exported archives, deleted after the
     * test.
     */
    private final List<Path> created = new ArrayList<>();

    @BeforeEach
    void start() {
        // Each test needs the game started, since tasks report back through game ticks.
        TestGame.start();
    }

    @AfterEach
    void cleanUp() {
        this.created.forEach(ProfileFiles::deleteQuietly);
        // Deleting every inactive profile directory removes what a test created, so orders and
        // counts in the next test start from the active profile alone.
        ProfileHandler.getProfiles().stream().filter(p -> !p.active()).forEach(p -> ProfileFiles.deleteQuietly(p.directory()));
    }

    @Test
    void profilesAreListedActiveFirstAndForeignFoldersAdopted() throws IOException {
        // A folder under the store directory that no task created, with a name that is not a valid
        // id.
        Path foreign = ProfileHandler.getStorage().getStoreDirectory().resolve("My Old Menu");
        Files.createDirectories(foreign);
        Files.writeString(foreign.resolve("a.txt"), "a");
        Profile zed = this.create("Zed");
        List<Profile> profiles = ProfileHandler.getProfiles();
        // The active profile comes first and is the root folder itself, not a folder under the
        // store.
        assertTrue(profiles.getFirst().active());
        assertEquals(ProfileHandler.getStorage().getRootDirectory(), profiles.getFirst().directory());
        Profile adopted = profiles.get(1);
        // The foreign folder is adopted: its name becomes the title and the id is its slug plus
        // six hex digits. Its files move to the new folder and the old one is gone.
        assertEquals("My Old Menu", adopted.metadata().getTitle());
        assertTrue(adopted.getId().matches("my_old_menu_[0-9a-f]{6}"));
        assertTrue(Files.exists(adopted.directory().resolve("a.txt")));
        assertFalse(Files.exists(foreign));
        // Zed is expected after the adopted profile.
        assertEquals(zed.getId(), profiles.get(2).getId());
    }

    @Test
    void profilesAreCreatedDuplicatedAndDeleted() throws IOException {
        // The personal categories of the options are carried over into a new profile.
        Path options = ProfileHandler.getStorage().getRootDirectory().resolve("options.txt");
        // The root options file is saved and put back right after the create, so the test's
        // content does not stay in the real root even if a later assertion fails.
        String optionsBefore = Files.isRegularFile(options) ? Files.readString(options) : null;
        Files.writeString(options, "##[general]\nmodpack_mode = false\n##[ui]\nui_theme = light\n");
        Profile alpha = this.create("Alpha");
        if (optionsBefore != null) Files.writeString(options, optionsBefore); else Files.delete(options);
        // Of the two categories only "ui" is carried into the new profile; "general" is left out.
        assertEquals(List.of("##[ui]", "ui_theme = light"), Files.readAllLines(alpha.directory().resolve("options.txt")));
        // New profiles record the running mod version.
        assertEquals(FancyMenu.VERSION, alpha.metadata().getFancyMenuVersion());
        Files.writeString(alpha.directory().resolve("layout.txt"), "x");
        Files.writeString(alpha.directory().resolve("Thumbs.db"), "junk");
        // copyProfile takes the new title and reports the new id through the finished task.
        ProfileTask copy = this.await(done -> ProfileTasks.copyProfile(alpha, "Beta", done));
        Profile beta = ProfileHandler.getProfile(copy.getResultProfileId());
        assertEquals("Beta", beta.metadata().getTitle());
        assertTrue(Files.exists(beta.directory().resolve("layout.txt")));
        // The junk file is not copied.
        assertFalse(Files.exists(beta.directory().resolve("Thumbs.db")));
        // Deleting the active profile throws at once, before any task starts.
        assertThrows(IllegalArgumentException.class, () -> ProfileTasks.deleteProfile(ProfileHandler.getActiveProfile(), task -> {}));
        assertEquals(ProfileTask.State.SUCCEEDED, this.await(done -> ProfileTasks.deleteProfile(beta, done)).getState());
        assertNull(ProfileHandler.getProfile(beta.getId()));
        assertFalse(Files.exists(beta.directory()));
    }

    @Test
    void metadataIsEditedAndSaved() throws IOException {
        Profile alpha = this.create("Alpha");
        // Edits go through copy() and saveMetadata, and the result is read back from
        // ProfileHandler.
        ProfileMetadata metadata = alpha.metadata().copy();
        metadata.setTitle("Renamed\nMenu");
        metadata.setAuthorsFromString("Ann, Bob,, Ann");
        metadata.setDescription("Line 1\r\nLine 2");
        String url = "youtube.com/@ann";
        metadata.setLinks(List.of(ProfileMetadata.Link.of(ProfileLinkType.detectFromUrl(url), null, url)));
        ProfileHandler.saveMetadata(alpha, metadata);
        ProfileMetadata saved = ProfileHandler.getProfile(alpha.getId()).metadata();
        assertEquals("Renamed Menu", saved.getTitle());
        assertEquals(List.of("Ann", "Bob"), saved.getAuthors());
        assertEquals("Line 1\nLine 2", saved.getDescription());
        assertEquals(List.of(new ProfileMetadata.Link(ProfileLinkType.YOUTUBE, "", "https://youtube.com/@ann")), saved.getLinks());
    }

    @Test
    void profilesAreExportedAndImportedNewAndReplacing() throws IOException {
        Profile alpha = this.create("Alpha");
        Files.createDirectories(alpha.directory().resolve("customization"));
        Files.writeString(alpha.directory().resolve("customization/layout.txt"), "v1");
        // The archive sits beside the profile folders under a dot name and is added to created, so
        // cleanUp deletes it.
        Path archive = alpha.directory().resolveSibling(".test_export.fmp");
        this.created.add(archive);
        this.await(done -> this.export(alpha, archive, done));
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // The archive carries the mod's own comment, and its metadata records the running
            // version.
            assertEquals(ProfileArchive.ARCHIVE_COMMENT, zip.getComment());
        }
        assertEquals(FancyMenu.VERSION, ProfileArchive.readMetadata(archive, "").getFancyMenuVersion());
        // Imported with false, the archive becomes a new profile with its own id but the same
        // files.
        ProfileTask asNew = this.await(done -> ProfileTasks.importArchive(archive, false, null, done));
        assertNotEquals(alpha.getId(), asNew.getResultProfileId());
        assertEquals("v1", Files.readString(ProfileHandler.getProfile(asNew.getResultProfileId()).directory().resolve("customization/layout.txt")));
        Files.writeString(alpha.directory().resolve("customization/layout.txt"), "v2");
        Files.writeString(alpha.directory().resolve("extra.txt"), "x");
        // Imported with true, it replaces the profile with the archive's id. The changed layout
        // goes back to v1, and the file added since is removed rather than kept.
        ProfileTask replacing = this.await(done -> ProfileTasks.importArchive(archive, true, null, done));
        assertEquals(alpha.getId(), replacing.getResultProfileId());
        assertEquals("v1", Files.readString(alpha.directory().resolve("customization/layout.txt")));
        assertFalse(Files.exists(alpha.directory().resolve("extra.txt")));
    }

    @Test
    void switchingSwapsTheRootAndTheStoredProfileAndReloadsTheRuntime() throws IOException {
        Profile alpha = this.create("Alpha");
        Files.createDirectories(alpha.directory().resolve("customlocals"));
        Files.writeString(alpha.directory().resolve("customlocals/en_us.json"), "{\"test.profile.greeting\": \"Hello from Alpha\"}");
        Path root = ProfileHandler.getStorage().getRootDirectory();
        // A file only the active profile has, used to see where the root's files go.
        Files.writeString(root.resolve("origin_marker.txt"), "origin");
        String originId = ProfileHandler.getActiveProfile().getId();
        // Kept to check that the switch opens a new screen.
        Screen screenBefore = TestGame.start().screen;
        this.awaitSwitch(ProfileHandler.getProfile(alpha.getId()));
        assertEquals(alpha.getId(), ProfileHandler.getActiveProfile().getId());
        // After the switch alpha's files are in the root, the origin's marker is stored in the
        // origin profile's folder, and alpha's stored folder is gone.
        assertTrue(Files.exists(root.resolve("customlocals/en_us.json")));
        assertFalse(Files.exists(root.resolve("origin_marker.txt")));
        Profile origin = ProfileHandler.getProfile(originId);
        assertTrue(Files.exists(origin.directory().resolve("origin_marker.txt")));
        assertFalse(Files.exists(alpha.directory()));
        // The runtime has been reloaded, so alpha's custom texts are already in the language
        // table.
        assertEquals("Hello from Alpha", Language.getInstance().getOrDefault("test.profile.greeting"));
        // The custom texts follow the game's language.
        Files.writeString(root.resolve("customlocals/de_de.json"), "{\"test.profile.greeting\": \"Hallo von Alpha\"}");
        // Loading under de_de and then setting en_us back without reloading shows the texts are
        // picked by the language code at load time.
        TestGame.start().options.languageCode = "de_de";
        CustomLocalsHandler.loadLocalizations();
        TestGame.start().options.languageCode = "en_us";
        assertEquals("Hallo von Alpha", Language.getInstance().getOrDefault("test.profile.greeting"));
        // The switch leaves a new TitleScreen open and the reloader no longer suspended.
        assertInstanceOf(TitleScreen.class, TestGame.start().screen);
        assertNotSame(screenBefore, TestGame.start().screen);
        assertFalse(ProfileRuntimeReloader.isSuspended());
        // Back to the profile the other tests run in, from a custom GUI in a loaded world.
        TestGame.start().level = new ClientLevel();
        TestGame.start().setScreen(new CustomGuiBaseScreen("my_gui", Component.literal("My GUI")));
        this.awaitSwitch(origin);
        // The level and screen are reset by hand, so later tests see the title screen again.
        TestGame.start().level = null;
        assertInstanceOf(PauseScreen.class, TestGame.start().screen);
        TestGame.start().setScreen(new TitleScreen());
        assertEquals(originId, ProfileHandler.getActiveProfile().getId());
        // Alpha's texts are gone once the origin profile is active again.
        assertFalse(Language.getInstance().has("test.profile.greeting"));
        // The marker came back into the root with the origin profile and is deleted here.
        Files.delete(root.resolve("origin_marker.txt"));
    }

    @Test
    void aSwitchThatFailedOnceIsRetriedOnALaterTick() throws IOException {
        Profile alpha = this.create("Alpha");
        Profile origin = ProfileHandler.getActiveProfile();
        // The hook makes only the first move fail; later moves pass.
        int[] failures = {1};
        ProfileFiles.operationHook = new ProfileFiles.OperationHook() {
            @Override
            public void beforeMove(Path source, Path target) throws IOException {
                // Post-decrement: 1 > 0 throws and leaves the count at 0, so every later check is
                // false.
                if (failures[0]-- > 0) throw new IOException("The disk is busy");
            }

            @Override
            public void beforeDelete(Path path) {
            }
        };
        List<Throwable> result = new ArrayList<>();
        try {
            // The failure is not reported to the callback; the switch stays pending and is
            // retried.
            ProfileHandler.switchTo(alpha, null, result::add);
            assertTrue(result.isEmpty() && ProfileHandler.isSwitching());
            // Running SWITCH_RETRY_DELAY_TICKS ticks is enough for the retry to run and succeed.
            TestGame.runTicks(ProfileSwitchController.SWITCH_RETRY_DELAY_TICKS);
        } finally {
            // The hook is cleared in finally so no other file operation sees it.
            ProfileFiles.operationHook = null;
        }
        assertEquals(1, result.size());
        // One callback with null means the retried switch succeeded.
        assertNull(result.getFirst());
        assertEquals(alpha.getId(), ProfileHandler.getActiveProfile().getId());
        // Switches back so the other tests run in the origin profile.
        this.awaitSwitch(ProfileHandler.getProfile(origin.getId()));
    }

    @Test
    void iconsAreCroppedTo64PixelsAndRemoved() throws IOException {
        Profile alpha = this.create("Alpha");
        // A 300x100 image whose middle 100x100 square is red, with transparent pixels on both
        // sides.
        BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_ARGB);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) image.setRGB(x, y, 0xFFFF0000);
        }
        Path source = alpha.directory().resolve("source.png");
        ImageIO.write(image, "png", source.toFile());
        // setIcon is expected to crop the centred square and scale it to 64x64.
        this.await(done -> ProfileTasks.setIcon(alpha, source, done));
        BufferedImage icon = ImageIO.read(alpha.getIconFile().toFile());
        assertEquals(64, icon.getWidth());
        assertEquals(64, icon.getHeight());
        // Only the red center square is left after the crop.
        assertEquals(0xFFFF0000, icon.getRGB(0, 0));
        // Opposite corners both red show the crop took the centred square; a crop from either edge
        // would leave transparent pixels there.
        assertEquals(0xFFFF0000, icon.getRGB(63, 63));
        // removeIcon works at once, with no task to wait for.
        ProfileTasks.removeIcon(alpha);
        assertFalse(Files.exists(alpha.getIconFile()));
    }

    @Test
    void statsGiveSizeAndLayoutCountAndACancelledTaskLeavesNoPartFile() throws IOException {
        Profile alpha = this.create("Alpha");
        Files.createDirectories(alpha.directory().resolve("customization/sub"));
        Files.writeString(alpha.directory().resolve("customization/a.txt"), "12345");
        Files.writeString(alpha.directory().resolve("customization/sub/b.txt"), "12345");
        // A 4 MiB file outside customization adds size but does not count as a layout.
        Files.write(alpha.directory().resolve("big.bin"), new byte[4 * 1024 * 1024]);
        AtomicReference<ProfileTasks.ProfileStats> stats = new AtomicReference<>();
        // computeStats reports on a later tick, so the game runs until the result is set.
        ProfileTasks.computeStats(alpha, stats::set);
        TestGame.runUntil(() -> stats.get() != null);
        long expected;
        try (var files = Files.walk(alpha.directory())) {
            // Sums every regular file in the folder, including the ones the create task wrote, so
            // the expected size covers the whole folder.
            expected = files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
        }
        // Layout count 2 is a.txt and sub/b.txt under customization, so nested folders are
        // included.
        assertEquals(new ProfileTasks.ProfileStats(expected, 2), stats.get());
        Path archive = alpha.directory().resolveSibling(".test_cancelled.fmp");
        ProfileTask export = this.await(done -> {
            ProfileTask task = this.export(alpha, archive, done);
            // Cancelled right after starting; the callback still comes, and await returns the
            // task.
            task.cancel();
            return task;
        });
        assertEquals(ProfileTask.State.CANCELLED, export.getState());
        assertFalse(Files.exists(archive));
        // A cancelled export leaves neither the archive nor its ".part" file behind.
        assertFalse(Files.exists(archive.resolveSibling(archive.getFileName() + ".part")));
    }

    private Profile create(String title) {
        ProfileTask task = this.await(done -> ProfileTasks.createEmptyProfile(title, done));
        // The task's error is the assertion message, so a failed create shows why.
        assertEquals(ProfileTask.State.SUCCEEDED, task.getState(), String.valueOf(task.getError()));
        // The profile is fetched again by the id the task reported.
        return ProfileHandler.getProfile(task.getResultProfileId());
    }

    private ProfileTask export(Profile profile, Path archive, Consumer<ProfileTask> done) {
        try {
            return ProfileTasks.exportProfile(profile, archive, done);
        } catch (IOException ex) {
            // Wrapping the checked IOException lets export be called inside await's Function
            // lambda.
            throw new IllegalStateException(ex);
        }
    }

    private void awaitSwitch(Profile target) {
        List<Throwable> result = new ArrayList<>();
        ProfileHandler.switchTo(target, null, result::add);
        // Ticks until the switch callback has fired.
        TestGame.runUntil(() -> !result.isEmpty());
        assertEquals(1, result.size());
        // A null result means the switch succeeded.
        assertNull(result.getFirst());
    }

    /** Starts a task and runs the game until its callback came on the game's thread. */
    private ProfileTask await(java.util.function.Function<Consumer<ProfileTask>, ProfileTask> start) {
        AtomicReference<ProfileTask> done = new AtomicReference<>();
        ProfileTask task = start.apply(done::set);
        TestGame.runUntil(() -> done.get() != null);
        // The callback must have received the same task that the start function returned.
        assertSame(task, done.get());
        return task;
    }

}
