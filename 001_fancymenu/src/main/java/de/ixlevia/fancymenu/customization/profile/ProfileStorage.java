package de.ixlevia.fancymenu.customization.profile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages where profiles live on disk:
 * <ul>
 *   <li>{@link #getRootDirectory() Root directory}: Everything inside belongs to the active profile,
 *       except for the {@link #getStoreDirectory() store directory}.</li>
 *   <li>{@link #getStoreDirectory() Store directory}: {@code {root}/profiles}. Inactive profiles live here, each in its own sub-directory of their profile ID.</li>
 *   <li>{@link #getStoredProfileDirectory(String) Stored profile directory}: {@code {root}/profiles/{profile id}}</li>
 *   <li>{@link #getMetadataFile(Path) Metadata file}: {@code {profile dir}/profile.json}</li>
 *   <li>{@link #getIconFile(Path) Icon file}: {@code {profile dir}/profile_icon.png}</li>
 * </ul>
 * Profile IDs are validated strictly, because they are used as directory names.
 */
public class ProfileStorage {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String STORE_DIRECTORY_NAME = "profiles";
    public static final String METADATA_FILE_NAME = "profile.json";
    public static final String ICON_FILE_NAME = "profile_icon.png";
    public static final String INTERNAL_PREFIX = ".";

    public static final int MAX_ID_LENGTH = 48;
    /**
     * Allows a lowercase letter or digit, then up to 47 more of [a-z0-9_-], so an ID has 1 to 48
     * characters, matching MAX_ID_LENGTH. Dots and path separators can't match, so ".", "..",
     * nested paths and names starting with INTERNAL_PREFIX are never valid IDs.
     */
    private static final Pattern PROFILE_ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,47}");

    private static final SecureRandom RANDOM = new SecureRandom();

    @NotNull
    private final Path rootDirectory;
    @NotNull
    private final Path storeDirectory;

    public ProfileStorage(@NotNull Path rootDirectory) {
        // Normalized once here so getContentFilter can compare other paths against it with equals
        // and startsWith.
        this.rootDirectory = rootDirectory.toAbsolutePath().normalize();
        this.storeDirectory = this.rootDirectory.resolve(STORE_DIRECTORY_NAME);
    }

    /**
     * @return the root directory, which holds the active profile
     */
    @NotNull
    public Path getRootDirectory() {
        return this.rootDirectory;
    }

    /**
     * @return the {@code profiles} folder inside the root directory
     */
    @NotNull
    public Path getStoreDirectory() {
        return this.storeDirectory;
    }

    /**
     * @return the store directory of the given profile. Doesn't check whether it exists.
     * @throws IllegalArgumentException if the given ID is not a valid profile ID
     */
    @NotNull
    public Path getStoredProfileDirectory(@NotNull String profileId) {
        if (!isValidProfileId(profileId)) {
            throw new IllegalArgumentException("Invalid profile ID: " + profileId);
        }
        return this.storeDirectory.resolve(profileId);
    }

    /**
     * @return the metadata file inside the given profile directory. Doesn't check whether it exists.
     */
    @NotNull
    public Path getMetadataFile(@NotNull Path profileDirectory) {
        return profileDirectory.resolve(METADATA_FILE_NAME);
    }

    /**
     * @return the icon file inside the given profile directory. Doesn't check whether it exists.
     */
    @NotNull
    public Path getIconFile(@NotNull Path profileDirectory) {
        return profileDirectory.resolve(ICON_FILE_NAME);
    }

    /**
     * Filters the entries of the given profile directory to only contain content that belongs to a profile.<br>
     * For the root directory this means everything except the {@link #getStoreDirectory() store directory} itself. For any stored profile
     * there are no internal entries at the root level.
     */
    @NotNull
    public Predicate<Path> getContentFilter(@NotNull Path profileDirectory) {
        // Both sides must be absolute and normalized. Otherwise a relative or non-normalized path
        // to the root would get the pass-all filter and include the store directory.
        Path normalizedDirectory = profileDirectory.toAbsolutePath().normalize();
        if (!normalizedDirectory.equals(this.rootDirectory)) {
            return path -> true;
        }
        // Path.startsWith compares whole name elements, so a sibling like "profiles_old" is still
        // content.
        return path -> {
            Path normalizedPath = path.toAbsolutePath().normalize();
            // Excluding the store directory from the content.
            return !normalizedPath.startsWith(this.storeDirectory);
        };
    }

    @NotNull
    public List<Path> listContentEntries(@NotNull Path profileDirectory) throws IOException {
        // A missing directory counts as an empty profile.
        if (!Files.isDirectory(profileDirectory)) {
            return new ArrayList<>();
        }
        Predicate<Path> filter = this.getContentFilter(profileDirectory);
        try (Stream<Path> entries = Files.list(profileDirectory)) {
            return new ArrayList<>(entries.filter(filter).toList());
        }
    }

    /**
     * Lists all profile directories in the profiles store. Entries with an invalid profile ID are ignored.
     */
    @NotNull
    public List<Path> listStoredProfileDirectories() {
        if (!Files.isDirectory(this.storeDirectory)) {
            return new ArrayList<>();
        }
        try (Stream<Path> entries = Files.list(this.storeDirectory)) {
            // Files::isDirectory follows links. Sorting by name gives callers a stable order.
            return new ArrayList<>(entries
                    .filter(Files::isDirectory)
                    .filter(path -> isValidProfileId(path.getFileName().toString()))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList());
        } catch (IOException ex) {
            // An I/O error gives the same empty list as an empty store.
            LOGGER.error("[FANCYMENU] Failed to list stored profiles!", ex);
            return new ArrayList<>();
        }
    }

    /**
     * @return directories inside the profiles store that have no valid profile ID and are not internal. These don't belong to a profile.
     */
    @NotNull
    public List<Path> listForeignStoreDirectories() {
        if (!Files.isDirectory(this.storeDirectory)) {
            return new ArrayList<>();
        }
        try (Stream<Path> entries = Files.list(this.storeDirectory)) {
            return new ArrayList<>(entries
                    .filter(Files::isDirectory)
                    .filter(path -> {
                        String name = path.getFileName().toString();
                        // Dot-prefixed directories, such as switch stashes, are internal and are
                        // not reported as foreign.
                        return !name.startsWith(INTERNAL_PREFIX) && !isValidProfileId(name);
                    }).toList());
        } catch (IOException ex) {
            LOGGER.error("[FANCYMENU] Failed to list foreign directories of the profile store!", ex);
            return new ArrayList<>();
        }
    }

    /**
     * @return the IDs of all stored profiles
     */
    @NotNull
    public Set<String> getStoredProfileIds() {
        Set<String> ids = new HashSet<>();
        for (Path directory : this.listStoredProfileDirectories()) {
            ids.add(directory.getFileName().toString());
        }
        return ids;
    }

    /**
     * Reads the metadata of the given profile directory.
     *
     * @param fallbackId The ID to fall back to when the metadata has none or can't be read.
     * @return The metadata or {@code null} if there is no metadata file.
     */
    @Nullable
    public ProfileMetadata readMetadata(@NotNull Path profileDirectory, @NotNull String fallbackId) {
        Path metadataFile = this.getMetadataFile(profileDirectory);
        if (!Files.isRegularFile(metadataFile)) {
            return null;
        }
        try {
            return ProfileMetadata.fromJson(Files.readString(metadataFile, StandardCharsets.UTF_8), fallbackId);
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to read profile metadata: " + metadataFile, ex);
            // null only means there is no file. An unreadable file still yields metadata carrying
            // the fallback ID.
            return new ProfileMetadata(fallbackId);
        }
    }

    /**
     * Writes the given metadata to the metadata file of the given profile directory.<br>
     * A temp file gets written first and then gets moved over the metadata file.
     */
    public void writeMetadata(@NotNull Path profileDirectory, @NotNull ProfileMetadata metadata) throws IOException {
        Files.createDirectories(profileDirectory);
        Path metadataFile = this.getMetadataFile(profileDirectory);
        // The temp file sits next to the target, so the move stays on one file system and can be
        // atomic. A reader sees either the old or the new file, never a partial one.
        Path tempFile = profileDirectory.resolve(METADATA_FILE_NAME + ".tmp");
        Files.writeString(tempFile, metadata.toJson(), StandardCharsets.UTF_8);
        moveReplacing(tempFile, metadataFile);
    }

    /**
     * Moves the given file over the given target, replacing any existing file.
     *
     * @param source The source of the move operation.
     * @param target The target of the move operation.
     *
     * @throws IOException If the move fails.
     */
    public static void moveReplacing(@NotNull Path source, @NotNull Path target) throws IOException {
        try {
            // REPLACE_EXISTING is needed in both attempts because Files.move otherwise fails when
            // the target exists.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * @return Whether the given ID is valid. Profile IDs are used as directory names,
     *         so they are restricted to a strict character set.
     */
    public static boolean isValidProfileId(@Nullable String id) {
        // null gives false instead of throwing.
        return (id != null) && PROFILE_ID_PATTERN.matcher(id).matches();
    }

    /**
     * Generates a random, unused profile ID based on the given title.
     */
    @NotNull
    public static String generateProfileId(@Nullable String title, @NotNull Set<String> takenIds) {
        String slug = toSlug(title);
        // The loop can only ever run a second time in the highly unlikely case of a random ID collision.
        String id;
        // takenIds is only read. Callers that generate several IDs must add each result to the set
        // themselves.
        do {
            // 0x1000000 = 16^6, so the value is 000000 to ffffff, zero-padded to six digits, e.g.
            // 0xab gives "0000ab".
            String suffix = String.format(Locale.ROOT, "%06x", RANDOM.nextInt(0x1000000));
            // An empty slug falls back to "profile_" + suffix, which is 14 characters.
            id = slug.isEmpty() ? "profile_" + suffix : slug + "_" + suffix;
        } while (takenIds.contains(id));
        return id;
    }

    /**
     * Converts the given text into a lower ASCII slug that is usable as ID prefix.<br>
     * If all parts of the given text get filtered out, an empty string gets returned and the caller has to use a fallback.
     */
    @NotNull
    public static String toSlug(@Nullable String text) {
        if (text == null) return "";
        StringBuilder result = new StringBuilder();
        // Starts as true so leading non-alphanumerics add no "_". Runs of them collapse into one
        // "_", e.g. "  My Menu!!" becomes "my_menu_" and then "my_menu" after trimming.
        boolean lastWasSeparator = true;
        // Lowercasing happens before filtering, and Locale.ROOT keeps the mapping independent of
        // the user's locale. Non-ASCII characters fall through to the separator branch.
        for (char character : text.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((character >= 'a') && (character <= 'z') || (character >= '0') && (character <= '9')) {
                result.append(character);
                lastWasSeparator = false;
            } else if (!lastWasSeparator) {
                result.append('_');
                lastWasSeparator = true;
            }
            // Checked after each append, so the slug stops at MAX_ID_LENGTH - 8 = 40 characters.
            // With "_" and the 6-digit suffix the ID has at most 47 characters, which still fits
            // the pattern.
            if (result.length() >= MAX_ID_LENGTH - 8) {
                // Leaving space for the random suffix
                break;
            }
        }
        // Strips a trailing "_" left by trailing symbols or by the length cap. The result is empty
        // or starts and ends with [a-z0-9], so the prefix always passes PROFILE_ID_PATTERN.
        while ((result.length() > 0) && (result.charAt(result.length() - 1) == '_')) {
            result.setLength(result.length() - 1);
        }
        return result.toString();
    }

}
