/*
 * Turns profile manager requests into profile operations: switching, editing, creating,
 * duplicating, deleting, exporting and importing. Operations that change profile directories go
 * through runTask. runTask does nothing while ProfileHandler reports busy, and the task callbacks
 * it starts end in onTaskDone, which refreshes the manager and reports failures via showError.
 * Export and import open file choosers that share the static lastArchiveDirectory, so the next
 * chooser opens where the last archive was saved or picked. Import runs as a chain: importArchive
 * reads the metadata and may warn about a newer version, importArchiveChecked settles an ID clash
 * through a choice dialog, and startImport runs the task.
 */
package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.customization.profile.Profile;
import de.ixlevia.fancymenu.customization.profile.ProfileArchive;
import de.ixlevia.fancymenu.customization.profile.ProfileHandler;
import de.ixlevia.fancymenu.customization.profile.ProfileMetadata;
import de.ixlevia.fancymenu.customization.profile.ProfileTask;
import de.ixlevia.fancymenu.customization.profile.ProfileTasks;
import de.ixlevia.fancymenu.util.file.FileUtils;
import de.ixlevia.fancymenu.util.file.GameDirectoryUtils;
import de.ixlevia.fancymenu.util.file.type.FileCodec;
import de.ixlevia.fancymenu.util.file.type.FileMediaType;
import de.ixlevia.fancymenu.util.file.type.FileType;
import de.ixlevia.fancymenu.util.file.type.groups.FileTypeGroup;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.Dialogs;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.message.MessageDialogStyle;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.screen.filebrowser.ChooseFileWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.screen.filebrowser.SaveFileWindowBody;

import java.io.File;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All user actions of the profile manager: loading, editing, creating, duplicating,
 * deleting, exporting and importing profiles.
 *
 * Operations that touch the profile directories are started as a {@link ProfileTask}.
 * Finished tasks refresh the manager GUI and show error messages on failure.
 */
final class ProfileActions {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The file type used for profile archives in the file choosers.
     */
    private static final FileType<Object> ARCHIVE_FILE_TYPE = new FileType<Object>(FileCodec.empty(Object.class), null, FileMediaType.OTHER, "fmp") {}
            .setCustomDisplayName(Component.translatable("fancymenu.profiles.archive.file_type"));

    /**
     * Static, so it is shared by every ProfileActions instance for as long as the class is loaded.
     * It stays null until an archive is first exported or chosen, and getArchiveStartDirectory
     * ignores it once it is no longer a directory.
     */
    @Nullable
    private static File lastArchiveDirectory;

    @NotNull
    private final ManageProfilesWindowBody manager;

    ProfileActions(@NotNull ManageProfilesWindowBody manager) {
        this.manager = manager;
    }

    /**
     * Switches to the given profile and refreshes the manager afterwards.
     */
    void load(@NotNull Profile profile) {
        // The callback receives the switch error or null. Caches are cleared and the list is
        // rebuilt with this profile selected even when switching failed, and only then is the
        // error dialog shown.
        ProfileHandler.switchTo(profile, this.manager.getWindow(), error -> {
            this.manager.clearCaches();
            this.manager.refreshProfiles(profile.getId());
            if (error != null) {
                this.showError("fancymenu.profiles.error.switch", error);
            }
        });
    }

    /**
     * Opens the edit dialog for the given profile and refreshes the manager when something changed.
     */
    void edit(@NotNull Profile profile) {
        EditProfileWindowBody.openInWindow(profile, this.manager.getWindow(), differenceApplied -> {
            if (!differenceApplied) return; // Canceled
            // The cached icon is dropped so that an icon changed in the dialog is reloaded, then
            // the list is rebuilt with the edited profile selected.
            this.manager.invalidateIcon(profile);
            this.manager.refreshProfiles(profile.getId());
        });
    }

    void createEmpty() {
        String title = I18n.get("fancymenu.profiles.new.default_title");
        // The new profile gets the translated default title, and onProfileCreated then opens the
        // edit dialog for it.
        this.runTask(() -> ProfileTasks.createEmptyProfile(title, task -> this.onProfileCreated(task)));
    }

    /**
     * Duplicates the given profile.
     */
    void duplicate(@NotNull Profile profile) {
        String title = I18n.get("fancymenu.profiles.duplicate.default_title", this.manager.getDisplayTitle(profile));
        this.runTask(() -> ProfileTasks.copyProfile(profile, title, task -> this.onTaskDone(task, "fancymenu.profiles.error.duplicate")));
    }

    /**
     * Runs the shared completion handling first. It then opens the edit dialog only when the task
     * succeeded, reported an ID that ProfileHandler still resolves, and the manager is still open.
     */
    private void onProfileCreated(@NotNull ProfileTask task) {
        this.onTaskDone(task, "fancymenu.profiles.error.create");
        String profileId = task.getResultProfileId();
        if ((task.getState() == ProfileTask.State.SUCCEEDED) && (profileId != null) && this.manager.isOpen()) {
            Profile newProfile = ProfileHandler.getProfile(profileId);
            if (newProfile != null) {
                this.edit(newProfile);
            }
        }
    }

    /**
     * Deletes the given profile after a confirmation. The active profile cannot be deleted.
     */
    void delete(@NotNull Profile profile) {
        // The active profile returns silently, without any dialog.
        if (profile.active()) return;
        Component message = Component.translatable("fancymenu.profiles.delete.confirm", this.manager.getDisplayTitle(profile));
        Dialogs.openMessageWithCallback(message, MessageDialogStyle.WARNING, confirmed -> {
            // Declining does nothing. The busy check in runTask happens only after confirmation,
            // so if a task started while the dialog was open, the delete is dropped without a
            // message.
            if (confirmed) this.runTask(() -> ProfileTasks.deleteProfile(profile, task -> this.onTaskDone(task, "fancymenu.profiles.error.delete")));
        });
    }

    /**
     * Opens the profile's directory in the system's file browser.
     */
    void openFolder(@NotNull Profile profile) {
        FileUtils.openFile(profile.directory().toFile());
    }

    /**
     * Exports the given profile to a {@code .fmp} archive chosen via file chooser.
     */
    void export(@NotNull Profile profile) {
        File startDir = getArchiveStartDirectory();
        String defaultName = toFileName(this.manager.getDisplayTitle(profile));
        SaveFileWindowBody fileChooser = new SaveFileWindowBody(null, startDir, defaultName, "fmp", targetFile -> {
            if (targetFile == null) return;
            Path targetPath = targetFile.toPath();
            // Appends the extension when it is missing, so a chosen "backup" becomes "backup.fmp"
            // in the same directory.
            if (!ProfileArchive.hasArchiveExtension(targetPath)) targetPath = targetPath.resolveSibling(targetPath.getFileName() + ".fmp");
            // A second variable is needed because targetPath is reassigned above and so cannot be
            // captured by the lambda below.
            Path archivePath = targetPath;
            Path parentDir = archivePath.getParent();
            // A path without a parent keeps the previously remembered directory.
            lastArchiveDirectory = (parentDir != null) ? parentDir.toFile() : lastArchiveDirectory;
            this.runTask(() -> ProfileTasks.exportProfile(profile, archivePath, task -> {
                this.onTaskDone(task, "fancymenu.profiles.error.export");
                // The success dialog appears only after onTaskDone has refreshed the list.
                if (task.getState() == ProfileTask.State.SUCCEEDED) {
                    this.showExportSuccess(archivePath);
                }
            }));
        });
        fileChooser.setFileTypes(FileTypeGroup.of(ARCHIVE_FILE_TYPE));
        // File names are neither forced into nor blocked by the resource-friendly rules, so the
        // default from toFileName, spaces and capitals included, is kept as typed.
        fileChooser.setForceResourceFriendlyFileNames(false);
        fileChooser.setBlockResourceUnfriendlyFileNames(false);
        fileChooser.openInWindow(this.manager.getWindow());
    }

    private void showExportSuccess(@NotNull Path archivePath) {
        Component message = Component.translatable("fancymenu.profiles.export.success", archivePath.toAbsolutePath().toString());
        List<Component> choices = List.of(
                Component.translatable("fancymenu.profiles.export.success.open_folder"),
                Component.translatable("fancymenu.common_components.ok"));
        ProfileChoiceDialogBody.open(Component.translatable("fancymenu.profiles.export.success.title"), MaterialIcons.CHECK_CIRCLE, UIBase.getUITheme().success_color.getColorInt(), message, choices, this.manager.getWindow(), choice -> {
            // Made absolute first so that a relative path still yields a parent. Choice 1 (OK) and
            // CLOSED (-1) just close the dialog.
            Path parentDir = archivePath.toAbsolutePath().getParent();
            if ((choice == 0) && (parentDir != null)) {
                FileUtils.openFile(parentDir.toFile());
            }
        });
    }

    /**
     * Opens a file chooser to pick a profile archive for import.
     */
    void chooseArchiveToImport() {
        ChooseFileWindowBody fileChooser = new ChooseFileWindowBody(null, getArchiveStartDirectory(), chosenFile -> {
            if (chosenFile == null) return;
            // A file with no parent leaves the remembered directory unchanged.
            if (chosenFile.getParentFile() != null) {
                lastArchiveDirectory = chosenFile.getParentFile();
            }
            this.importArchive(chosenFile.toPath());
        });
        fileChooser.setFileTypes(FileTypeGroup.of(ARCHIVE_FILE_TYPE));
        fileChooser.setBlockResourceUnfriendlyFileNames(false);
        fileChooser.openInWindow(this.manager.getWindow());
    }

    /**
     * Validates the given archive, handles version and ID conflicts, and imports it.
     */
    void importArchive(@NotNull Path archivePath) {
        // Returning here while a task runs avoids opening warning or conflict dialogs for an
        // import that runTask would refuse anyway.
        if (ProfileHandler.isBusy()) return;
        ProfileMetadata metadata;
        try {
            // Any exception here is logged and passed to showError, which picks the reason text
            // from the exception type, and no import starts.
            metadata = ProfileArchive.readMetadata(archivePath, "");
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to read profile archive: " + archivePath, ex);
            this.showError("fancymenu.profiles.error.import", ex);
            return;
        }
        String archiveVersion = metadata.getFancyMenuVersion();
        // Only archives whose version is newer than the mod's version get the warning. Examples at
        // 3.11.0: "3.11.1" warns, "3.11" and "3.11.0-beta" compare equal and do not, and a missing
        // version never warns.
        if ((archiveVersion != null) && (compareVersions(archiveVersion, FancyMenu.VERSION) > 0)) {
            Component warning = Component.translatable("fancymenu.profiles.import.newer_version", archiveVersion, FancyMenu.VERSION);
            // The import continues only if the warning is confirmed; declining ends the chain.
            Dialogs.openMessageWithCallback(warning, MessageDialogStyle.WARNING, go -> {
                if (go) this.importArchiveChecked(archivePath, metadata);
            });
            return;
        }
        this.importArchiveChecked(archivePath, metadata);
    }

    private void importArchiveChecked(@NotNull Path archivePath, @NotNull ProfileMetadata metadata) {
        Profile existingProfile = null;
        // The loop does not stop at a match, so the last profile with the archive's ID is the one
        // used.
        for (Profile profile : ProfileHandler.getProfiles()) {
            if (profile.getId().equals(metadata.getId())) existingProfile = profile;
        }
        if (existingProfile == null) {
            // With no clash, the archive is imported as a new profile and nothing is replaced.
            this.startImport(archivePath, false);
            return;
        }
        Profile conflicting = existingProfile;
        String title = this.manager.getDisplayTitle(conflicting);
        // Empty version strings are shown as "-" in the message.
        String installedVersion = conflicting.metadata().getVersion().isEmpty() ? "-" : conflicting.metadata().getVersion();
        String importedVersion = metadata.getVersion().isEmpty() ? "-" : metadata.getVersion();
        Component message = Component.translatable(conflicting.active()
                ? "fancymenu.profiles.import.conflict.active"
                : "fancymenu.profiles.import.conflict", title, installedVersion, importedVersion);
        List<Component> choices = List.of(
                Component.translatable("fancymenu.profiles.import.conflict.replace"),
                Component.translatable("fancymenu.profiles.import.conflict.keep_both"),
                Component.translatable("fancymenu.common_components.cancel"));
        ProfileChoiceDialogBody.open(Component.translatable("fancymenu.profiles.import.conflict.title"), MaterialIcons.WARNING, UIBase.getUITheme().warning_color.getColorInt(), message, choices, this.manager.getWindow(), choice -> {
            // Choice 0 replaces the installed profile and choice 1 keeps both by importing without
            // replacement. Choice 2 (Cancel) and CLOSED do nothing.
            if (choice == 0) this.startImport(archivePath, true);
            if (choice == 1) this.startImport(archivePath, false);
        });
    }

    private void startImport(@NotNull Path archivePath, boolean replaceExisting) {
        this.runTask(() -> ProfileTasks.importArchive(archivePath, replaceExisting, this.manager.getWindow(), task -> {
            // Caches are cleared before onTaskDone, whatever the task's state, so that its refresh
            // rebuilds the list from fresh data.
            this.manager.clearCaches();
            this.onTaskDone(task, "fancymenu.profiles.error.import");
        }));
    }

    /**
     * Shared completion step for every task. It drops cached stats for the resulting profile and
     * rebuilds the list if the manager is open, selecting the result only on success and passing
     * null otherwise. It shows an error titled by errorKey only when the task failed with an error
     * attached; a failure without an error stays silent.
     */
    private void onTaskDone(@NotNull ProfileTask task, @NotNull String errorKey) {
        String profileId = task.getResultProfileId();
        if (profileId != null) this.manager.invalidateStats(profileId);
        if (this.manager.isOpen()) this.manager.refreshProfiles((task.getState() == ProfileTask.State.SUCCEEDED) ? profileId : null);
        Throwable error = task.getError();
        if ((task.getState() == ProfileTask.State.FAILED) && (error != null)) {
            this.showError(errorKey, error);
        }
    }

    private void runTask(@NotNull TaskStarter starter) {
        // While busy, the request is dropped without any message.
        if (ProfileHandler.isBusy()) return;
        try {
            // Exceptions thrown by start itself are caught below and shown with the generic title.
            // Errors that the task records are handled in onTaskDone instead.
            starter.start();
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to start profile task!", ex);
            this.showError("fancymenu.profiles.error.generic", ex);
        }
    }

    /**
     * Builds the dialog text as the translated title, a blank line, then a reason taken from the
     * first matching check. The checks are, in order: invalid archive, not enough space (with the
     * required and usable sizes formatted), file in use, and otherwise the exception message,
     * where a null message appears as the text "null".
     */
    void showError(@NotNull String titleKey, @NotNull Throwable error) {
        Component reason;
        if (error instanceof ProfileArchive.InvalidProfileArchiveException) {
            reason = Component.translatable("fancymenu.profiles.error.reason.invalid_archive");
        } else if (error instanceof ProfileArchive.NotEnoughSpaceException space) {
            reason = Component.translatable("fancymenu.profiles.error.reason.no_space", ProfileUiRendering.formatBytes(space.getRequiredBytes()), ProfileUiRendering.formatBytes(space.getUsableBytes()));
        } else if (isFileInUse(error)) {
            reason = Component.translatable("fancymenu.profiles.error.reason.file_in_use");
        } else {
            reason = Component.translatable("fancymenu.profiles.error.reason.generic", String.valueOf(error.getMessage()));
        }
        Dialogs.openMessage(Component.translatable(titleKey).append("\n\n").append(reason), MessageDialogStyle.ERROR);
    }

    private static boolean isFileInUse(@NotNull Throwable error) {
        // AccessDeniedException extends FileSystemException, so it is checked first and counts
        // whatever its message. Other file system errors count only when their message mentions
        // another process.
        if (error instanceof AccessDeniedException) return true;
        if (error instanceof FileSystemException) {
            return (error.getMessage() != null) && error.getMessage().contains("another process");
        }
        return false;
    }

    /**
     * The directory the file choosers should open in, preferring the last used
     * archive directory, then the user's Downloads folder, then the game directory.
     */
    @NotNull
    private static File getArchiveStartDirectory() {
        // The isDirectory check makes a remembered directory that was deleted or moved fall back
        // to Downloads.
        if ((lastArchiveDirectory != null) && lastArchiveDirectory.isDirectory()) {
            return lastArchiveDirectory;
        }
        // Downloads is looked up under the directory given by the user.home system property.
        File downloads = new File(System.getProperty("user.home"), "Downloads");
        if (downloads.isDirectory()) return downloads;
        return GameDirectoryUtils.getGameDirectory();
    }

    /**
     * Sanitizes a profile title into a valid default file name without extension.
     */
    @NotNull
    static String toFileName(@NotNull String displayTitle) {
        // Example: "  My: Profile... " loses the colon, has its spaces collapsed and is stripped
        // to "My Profile...", and the loop below then removes the dots, giving "My Profile".
        String name = displayTitle
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "") // Windows-invalid characters and control characters
                .replaceAll("\\s+", " ")
                .strip();
        while (name.endsWith(".")) { // Strip trailing dots
            // Stripping again inside the loop also removes a space exposed by a removed dot, so "a
            // ." ends as "a".
            name = name.substring(0, name.length() - 1).strip();
        }
        // Limit the name length
        if (name.length() > 64) {
            // The strip after truncation drops a space left at the cut.
            name = name.substring(0, 64).strip();
        }
        // A title made only of removed characters, such as "???", falls back to "profile".
        return name.isEmpty() ? "profile" : name;
    }

    /**
     * Compares two version strings by their numeric parts.
     *
     * @return negative when {@code version1 < version2}, zero when equal, positive otherwise
     */
    static int compareVersions(@NotNull String version1, @NotNull String version2) {
        // Splitting on runs of non-digits keeps only the numbers, so "2.5-rc1" gives 2, 5, 1. A
        // string that starts with a non-digit yields an empty first part, which parseOrZero reads
        // as 0.
        String[] parts1 = version1.split("[^0-9]+");
        String[] parts2 = version2.split("[^0-9]+");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // Missing parts count as 0, so "2" and "2.0.0" compare equal.
            int part1 = (i < parts1.length) ? parseOrZero(parts1[i]) : 0;
            int part2 = (i < parts2.length) ? parseOrZero(parts2[i]) : 0;
            // The first differing part decides: "3.9" against "3.11" compares 9 with 11 and
            // returns a negative value.
            if (part1 != part2) {
                return Integer.compare(part1, part2);
            }
        }
        return 0;
    }

    private static int parseOrZero(@NotNull String number) {
        try {
            // Digit strings too large for an int throw NumberFormatException and also count as 0.
            return number.isEmpty() ? 0 : Integer.parseInt(number);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Lets the starter lambdas throw checked exceptions, which runTask catches.
     */
    @FunctionalInterface
    private interface TaskStarter {
        void start() throws Exception;
    }

}
