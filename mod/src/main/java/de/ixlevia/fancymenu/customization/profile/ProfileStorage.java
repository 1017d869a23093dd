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
 * Manages the on-disk layout of the profile system.
 * <p>
 * FancyMenu's root directory holds the active profile directly and stores all other profiles in the
 * {@code profiles} subdirectory, each as its own folder. The store directory is excluded from the content of the
 * active profile.
 */
public class ProfileStorage {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String STORE_DIRECTORY_NAME = "profiles";
    public static final String METADATA_FILE_NAME = "profile.json";
    public static final String ICON_FILE_NAME = "profile_icon.png";

    /**Store directories with this prefix are internal and never treated as foreign directories.*/
    public static final String INTERNAL_PREFIX = ".";

    /**Max length of a profile ID.*/
    public static final int MAX_ID_LENGTH = 48;

    private static final Set<String> JUNK_FILE_NAMES = Set.of(".ds_store", "thumbs.db", "desktop.ini");
    /**
     * Accepts 1 to 48 characters: a lowercase letter or digit first, then letters, digits, '_' or
     * '-'. Names with a leading '.' never match, so internal directories never count as profiles.
     */
    private static final Pattern PROFILE_ID_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0," + (MAX_ID_LENGTH - 1) + "}");
    private static final SecureRandom RANDOM = new SecureRandom();

    @NotNull
    private final Path rootDirectory;
    @NotNull
    private final Path storeDirectory;

    public ProfileStorage(@NotNull Path rootDirectory) {
        // Normalized once, so getContentFilter can compare paths in the same form.
        this.rootDirectory = rootDirectory.toAbsolutePath().normalize();
        this.storeDirectory = this.rootDirectory.resolve(STORE_DIRECTORY_NAME);
    }

    @NotNull
    public Path getRootDirectory() {
        return this.rootDirectory;
    }

    @NotNull
    public Path getStoreDirectory() {
        return this.storeDirectory;
    }

    /**
     * Resolves the directory of a stored (inactive) profile. Throws if the ID is malformed.
     */
    @NotNull
    public Path getStoredProfileDirectory(@NotNull String profileId) {
        if (!isValidProfileId(profileId)) {
            throw new IllegalArgumentException("Invalid profile ID: " + profileId);
        }
        // A valid ID holds no separator and no "..", so the result always stays directly inside
        // the store directory.
        return this.storeDirectory.resolve(profileId);
    }

    @NotNull
    public Path getMetadataFile(@NotNull Path profileDirectory) {
        return profileDirectory.resolve(METADATA_FILE_NAME);
    }

    @NotNull
    public Path getIconFile(@NotNull Path profileDirectory) {
        return profileDirectory.resolve(ICON_FILE_NAME);
    }

    /**
     * Filter for walking a profile directory. For the active profile (the root), the store directory is excluded;
     * for stored profiles, everything is included.
     */
    @NotNull
    public Predicate<Path> getContentFilter(@NotNull Path profileDirectory) {
        Path normalizedDirectory = profileDirectory.toAbsolutePath().normalize();
        if (normalizedDirectory.equals(this.rootDirectory)) {
            // Path.startsWith compares whole name elements, so the store directory and all its
            // content get excluded, but a sibling like "profiles_old" does not.
            return path -> !path.toAbsolutePath().normalize().startsWith(this.storeDirectory);
        }
        return path -> true;
    }

    /**
     * Lists the content entries of a profile directory (excluding the store directory for the active profile).
     */
    @NotNull
    public List<Path> listContentEntries(@NotNull Path profileDirectory) throws IOException {
        // A missing directory gives an empty list instead of an exception.
        if (!Files.isDirectory(profileDirectory)) return new ArrayList<>();
        Predicate<Path> filter = this.getContentFilter(profileDirectory);
        try (Stream<Path> entries = Files.list(profileDirectory)) {
            return new ArrayList<>(entries.filter(filter).toList());
        }
    }

    /**
     * Lists the directories of all valid stored profiles, sorted by name. Directories without a valid profile ID are skipped.
     */
    @NotNull
    public List<Path> listStoredProfileDirectories() {
        if (!Files.isDirectory(this.storeDirectory)) return new ArrayList<>();
        try (Stream<Path> entries = Files.list(this.storeDirectory)) {
            return new ArrayList<>(entries
                    .filter(Files::isDirectory)
                    .filter(path -> isValidProfileId(path.getFileName().toString()))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList());
        } catch (IOException ex) {
            // A failed listing looks the same as an empty store to callers.
            LOGGER.error("[FANCYMENU] Failed to list stored profiles!", ex);
            return new ArrayList<>();
        }
    }

    /**
     * Lists directories inside the store that neither are internal nor have a valid profile ID.
     */
    @NotNull
    public List<Path> listForeignStoreDirectories() {
        if (!Files.isDirectory(this.storeDirectory)) return new ArrayList<>();
        try (Stream<Path> entries = Files.list(this.storeDirectory)) {
            return new ArrayList<>(entries
                    .filter(Files::isDirectory)
                    .filter(path -> !path.getFileName().toString().startsWith(INTERNAL_PREFIX)
                            && !isValidProfileId(path.getFileName().toString()))
                    .toList());
        } catch (IOException ex) {
            LOGGER.error("[FANCYMENU] Failed to list foreign directories of the profile store!", ex);
            return new ArrayList<>();
        }
    }

    @NotNull
    public Set<String> getStoredProfileIds() {
        Set<String> ids = new HashSet<>();
        for (Path directory : this.listStoredProfileDirectories()) {
            ids.add(directory.getFileName().toString());
        }
        return ids;
    }

    /**
     * Loads the metadata of a profile directory. Returns null if there is no metadata file and default metadata
     * if the file can't be read.
     */
    @Nullable
    public ProfileMetadata readMetadata(@NotNull Path profileDirectory, @NotNull String fallbackId) {
        Path metadataFile = this.getMetadataFile(profileDirectory);
        if (!Files.isRegularFile(metadataFile)) return null;
        try {
            return ProfileMetadata.fromJson(Files.readString(metadataFile, StandardCharsets.UTF_8), fallbackId);
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to read profile metadata: " + metadataFile, ex);
            // Fall back to defaults, so broken metadata never keeps a profile from working
            return new ProfileMetadata(fallbackId);
        }
    }

    /**
     * Writes the metadata of a profile directory via a temp file that replaces the metadata file.
     */
    public void writeMetadata(@NotNull Path profileDirectory, @NotNull ProfileMetadata metadata) throws IOException {
        Files.createDirectories(profileDirectory);
        Path metadataFile = this.getMetadataFile(profileDirectory);
        // The temp file sits in the same directory, so the move stays on one file system where an
        // atomic replace is possible. A leftover temp file gets overwritten on the next write.
        Path tempFile = profileDirectory.resolve(METADATA_FILE_NAME + ".tmp");
        Files.writeString(tempFile, metadata.toJson(), StandardCharsets.UTF_8);
        moveReplacing(tempFile, metadataFile);
    }

    public static void moveReplacing(@NotNull Path source, @NotNull Path target) throws IOException {
        try {
            ProfileFiles.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            ProfileFiles.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static boolean isJunkFile(@NotNull Path path) {
        // Compared in lowercase with Locale.ROOT, so "Thumbs.db" and "THUMBS.DB" both match.
        return JUNK_FILE_NAMES.contains(path.getFileName().toString().toLowerCase(Locale.ROOT));
    }

    public static boolean isValidProfileId(@Nullable String id) {
        return (id != null) && PROFILE_ID_PATTERN.matcher(id).matches();
    }

    @NotNull
    public static String generateProfileId(@Nullable String title, @NotNull Set<String> takenIds) {
        String slug = toSlug(title);
        String id;
        do {
            // Six hex digits from 000000 to ffffff. "My Menu!" becomes e.g. "my_menu_00a3f1", and
            // an empty slug becomes "profile_00a3f1". Retries until the ID isn't in takenIds.
            String suffix = String.format(Locale.ROOT, "%06x", RANDOM.nextInt(0x1000000));
            id = slug.isEmpty() ? ("profile_" + suffix) : (slug + "_" + suffix);
        } while (takenIds.contains(id));
        return id;
    }

    /**
     * Reduces text to a lowercase underscore slug of limited length. Never returns a leading or trailing underscore.
     */
    @NotNull
    public static String toSlug(@Nullable String text) {
        if (text == null) return "";
        StringBuilder builder = new StringBuilder();
        // Starts as true, so leading separators never produce an underscore.
        boolean lastWasSeparator = true;
        for (char character : text.toLowerCase(Locale.ROOT).toCharArray()) {
            // Only ASCII letters and digits are kept. Each run of other characters becomes one
            // underscore, so "Hello, World!" becomes "hello_world".
            if ((character >= 'a') && (character <= 'z') || (character >= '0') && (character <= '9')) {
                builder.append(character);
                lastWasSeparator = false;
            } else if (!lastWasSeparator) {
                builder.append('_');
                lastWasSeparator = true;
            }
            // Capped at 40 characters, which leaves room for the "_" and six-digit suffix from
            // generateProfileId (40 + 7 = 47, within 48).
            if (builder.length() >= (MAX_ID_LENGTH - 8)) {
                break;
            }
        }
        // Trims a trailing underscore, including one left by the length cap, so the slug never
        // ends with '_'.
        while (!builder.isEmpty() && (builder.charAt(builder.length() - 1) == '_')) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

}
