/*
 * Writes a profile directory into a zip archive and reads one back. write walks the directory
 * through a filter, puts profile.json first, and streams all entries into a ".part" file that
 * replaces the target only after the zip is closed. readMetadata opens only the metadata entry and
 * enforces a size cap. extract first checks every entry's path and the total declared size against
 * free disk space, then streams the entries out. Every byte loop reports to ProfileTaskProgress
 * and checks for cancellation on each chunk.
 */
package de.ixlevia.fancymenu.customization.profile;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes FancyMenu profile archives (.fmp files).
 * The metadata is stored in profile.json.
 */
public final class ProfileArchive {

    public static final String FILE_EXTENSION = "fmp";
    /**
     * Written by write as the zip file comment.
     */
    public static final String ARCHIVE_COMMENT = "FancyMenu Profile";

    /** Maximum accepted size of the profile.json metadata (about 1 MB). */
    private static final long MAX_METADATA_SIZE = 1048576L;

    /**
     * Files with these extensions are stored without deflate compression in write. They are
     * matched against the lowercased text after the last dot.
     */
    private static final Set<String> COMPRESSED_FILE_EXTENSIONS = Set.of(
            "png", "jpg", "jpeg", "gif", "apng", "webp",
            "fma", "afma",
            "ogg", "mp3", "flac", "opus", "m4a", "aac",
            "mp4", "webm", "mkv", "mov", "avi",
            "zip", "jar", "gz", "7z", "rar", "fmp",
            "ttf", "otf", "woff", "woff2"
    );

    private ProfileArchive() {
    }

    public static boolean hasArchiveExtension(@NotNull Path file) {
        // Case-insensitive, so "Menu.FMP" matches.
        return file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("." + FILE_EXTENSION);
    }

    /**
     * @param filter decides which files and folders of the profile are added to the
     *               archive.
     */
    public static void write(@NotNull Path profileDirectory, @NotNull Predicate<Path> filter, @NotNull Path archiveFile, @NotNull ProfileTaskProgress progress) throws IOException {
        // Everything is collected before the zip is opened, so the progress total is known up
        // front and directory entries can be written before any file entry.
        List<Path> files = new ArrayList<>();
        List<Path> directories = new ArrayList<>();
        Files.walkFileTree(profileDirectory, new SimpleFileVisitor<>() {
            @Override
            @NotNull
            public FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attrs) {
                // The root itself gets no entry, but its children are still visited.
                if (dir.equals(profileDirectory)) {
                    return FileVisitResult.CONTINUE;
                }
                if (!filter.test(dir)) {
                    // A rejected directory drops its whole subtree, so the filter is never asked
                    // about the files inside it.
                    return FileVisitResult.SKIP_SUBTREE;
                }
                directories.add(dir);
                return FileVisitResult.CONTINUE;
            }
            @Override
            @NotNull
            public FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) {
                // Only regular files that pass the filter are archived; each one's size is added
                // to the progress total.
                if (attrs.isRegularFile() && filter.test(file)) {
                    files.add(file);
                    progress.addTotalBytes(attrs.size());
                }
                return FileVisitResult.CONTINUE;
            }
        });
        // The metadata goes to the top of the archive
        Path metadataFile = profileDirectory.resolve("profile.json");
        // profile.json is moved to the front only if the filter kept it. Without it, the archive
        // is later rejected by readMetadata and extract.
        if (files.remove(metadataFile)) {
            files.add(0, metadataFile);
        }
        // toAbsolutePath gives a bare file name a parent directory to create.
        Path parent = archiveFile.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The archive is first written to a temporary file and moved over the
        // target file at the end, so an aborted write can not destroy an existing
        // archive
        Path tempFile = archiveFile.resolveSibling(archiveFile.getFileName().toString() + ".part");
        try {
            // A 64 KiB buffer is used; entry names and the comment are encoded as UTF-8, which
            // openZip also uses for reading.
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tempFile), 65536), StandardCharsets.UTF_8)) {
                zip.setComment(ARCHIVE_COMMENT);
                for (Path directory : directories) {
                    progress.throwIfCancelled();
                    // The trailing "/" makes this a directory entry, so empty directories survive
                    // a round trip.
                    ZipEntry entry = new ZipEntry(toEntryName(profileDirectory, directory) + "/");
                    zip.putNextEntry(entry);
                    zip.closeEntry();
                }
                byte[] buffer = new byte[ProfileFiles.BUFFER_SIZE];
                for (Path file : files) {
                    progress.throwIfCancelled();
                    ZipEntry entry = new ZipEntry(toEntryName(profileDirectory, file));
                    // The modification time is kept here and restored by extract.
                    entry.setLastModifiedTime(Files.getLastModifiedTime(file));
                    // The level is set before putNextEntry so it applies to this entry's data. For
                    // example, "Icon.PNG" is stored uncompressed while "layout.txt" is deflated.
                    zip.setLevel(isAlreadyCompressed(file) ? Deflater.NO_COMPRESSION : Deflater.DEFAULT_COMPRESSION);
                    zip.putNextEntry(entry);
                    try (InputStream in = Files.newInputStream(file)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            // Checking once per buffer lets a large file be aborted mid-copy; the
                            // exception then reaches the catch block below.
                            progress.throwIfCancelled();
                            zip.write(buffer, 0, read);
                            progress.addProcessedBytes(read);
                        }
                    }
                    zip.closeEntry();
                }
            }
            // The move runs only after try-with-resources has closed the zip, so the full archive
            // is in place before it replaces the target.
            ProfileStorage.moveReplacing(tempFile, archiveFile);
        } catch (IOException | RuntimeException ex) {
            Files.deleteIfExists(tempFile);
            throw ex;
        }
    }

    /**
     * Reads the metadata of the given archive. Only the metadata file is read,
     * the contents of the archive are not scanned.
     */
    @NotNull
    public static ProfileMetadata readMetadata(@NotNull Path archiveFile, @NotNull String fallbackId) throws IOException {
        // openZip turns a ZipException into InvalidProfileArchiveException.
        try (ZipFile zip = openZip(archiveFile)) {
            ZipEntry metadataEntry = zip.getEntry("profile.json");
            // ZipFile.getEntry also matches a directory entry "profile.json/", so that case is
            // rejected explicitly.
            if ((metadataEntry == null) || metadataEntry.isDirectory()) {
                throw new InvalidProfileArchiveException("The archive has no profile metadata: " + archiveFile);
            }
            // The declared size may be -1 (unknown) and pass this check, so the bytes actually
            // read are checked again below.
            if (metadataEntry.getSize() > MAX_METADATA_SIZE) {
                throw new InvalidProfileArchiveException("The metadata of the archive is too big: " + archiveFile);
            }
            try (InputStream in = zip.getInputStream(metadataEntry)) {
                // Reading one byte past the limit detects oversized data without reading all of
                // it. For example, 1048577 bytes triggers the exception.
                byte[] bytes = in.readNBytes((int) MAX_METADATA_SIZE + 1);
                if (bytes.length > MAX_METADATA_SIZE) {
                    throw new InvalidProfileArchiveException("The metadata of the archive is too big: " + archiveFile);
                }
                try {
                    return ProfileMetadata.fromJson(new String(bytes, StandardCharsets.UTF_8), fallbackId);
                } catch (IllegalArgumentException ex) {
                    // Malformed JSON surfaces as an archive error, not as an unchecked exception.
                    // fallbackId is passed to fromJson unchanged.
                    throw new InvalidProfileArchiveException("The metadata of the archive is broken: " + archiveFile, ex);
                }
            }
        }
    }

    /**
     * Extracts an archive to the given directory.
     * <p>
     * The profiles folder of the archive is ignored.
     */
    public static void extract(@NotNull Path archiveFile, @NotNull Path targetDirectory, @NotNull ProfileTaskProgress progress) throws IOException {
        // An absolute, normalized target makes the startsWith comparison in resolveEntryPath
        // compare like with like.
        Path normalizedTarget = targetDirectory.toAbsolutePath().normalize();
        Files.createDirectories(normalizedTarget);
        try (ZipFile zip = openZip(archiveFile)) {
            // Only the presence of the metadata is required here; unlike readMetadata, its size
            // and content are not checked.
            if (zip.getEntry("profile.json") == null) {
                throw new InvalidProfileArchiveException("The archive has no profile metadata: " + archiveFile);
            }
            // The whole archive is validated and the total size is known before the
            // first byte is written
            List<ZipEntry> entries = new ArrayList<>();
            long totalSize = 0;
            Enumeration<? extends ZipEntry> enumeration = zip.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                // Skipped entries are neither path-checked nor extracted.
                if (isSkippedEntry(entry.getName())) {
                    continue;
                }
                // Throws for entries which try to escape the profile
                resolveEntryPath(normalizedTarget, entry.getName());
                entries.add(entry);
                if (!entry.isDirectory()) {
                    // Unknown sizes (-1) count as zero, so the space check relies on the sizes the
                    // archive declares.
                    totalSize += Math.max(0L, entry.getSize());
                }
            }
            // Files that the extraction would overwrite are not subtracted from the required
            // space.
            long usableSpace = Files.getFileStore(normalizedTarget).getUsableSpace();
            if (totalSize > usableSpace) {
                throw new NotEnoughSpaceException(totalSize, usableSpace);
            }
            // Set, not added, because the total has already been computed above.
            progress.setTotalBytes(totalSize);
            byte[] buffer = new byte[ProfileFiles.BUFFER_SIZE];
            for (ZipEntry entry : entries) {
                progress.throwIfCancelled();
                Path target = resolveEntryPath(normalizedTarget, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Entries keep the archive's order, so a file can come before its directory entry;
                // its parent folders are created here.
                Path parent = target.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // Files.newOutputStream with no options creates the file or truncates an existing
                // one.
                try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(target)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        progress.throwIfCancelled();
                        out.write(buffer, 0, read);
                        progress.addProcessedBytes(read);
                    }
                }
                FileTime modified = entry.getLastModifiedTime();
                if (modified != null) {
                    // Restoring the timestamp is best effort; a failure leaves the extracted
                    // content in place.
                    try {
                        Files.setLastModifiedTime(target, modified);
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    @NotNull
    private static ZipFile openZip(@NotNull Path archiveFile) throws IOException {
        try {
            return new ZipFile(archiveFile.toFile(), StandardCharsets.UTF_8);
        } catch (ZipException ex) {
            throw new InvalidProfileArchiveException("The file is no valid profile archive: " + archiveFile, ex);
        }
    }

    private static boolean isSkippedEntry(@NotNull String entryName) {
        // Backslashes are unified and leading "./" is removed. So "./profiles/a.json" and
        // "profiles\a.json" are skipped, while "profiles_old/x" is not.
        String normalized = entryName.replace('\\', '/');
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        return normalized.equals("profiles") || normalized.startsWith("profiles/");
    }

    /**
     * Resolves the given entry name against the given directory. Throws if
     * the entry is an absolute path or points outside of the directory.
     */
    @NotNull
    static Path resolveEntryPath(@NotNull Path normalizedTargetDirectory, @NotNull String entryName) throws InvalidProfileArchiveException {
        // Examples: "/x", "C:/x" and names containing NUL are rejected outright. "../x" resolves
        // outside the target, and "", "." or "a/.." resolve to the target itself; all of these
        // throw. "a/../b" becomes target/b and is accepted.
        String normalized = entryName.replace('\\', '/');
        if (normalized.startsWith("/") || normalized.contains(":") || normalized.contains("\0")) {
            throw new InvalidProfileArchiveException("The archive contains an invalid entry: " + entryName);
        }
        Path resolved = normalizedTargetDirectory.resolve(normalized).normalize();
        if (!resolved.startsWith(normalizedTargetDirectory) || resolved.equals(normalizedTargetDirectory)) {
            throw new InvalidProfileArchiveException("The archive contains an entry outside of the profile: " + entryName);
        }
        return resolved;
    }

    @NotNull
    private static String toEntryName(@NotNull Path root, @NotNull Path path) {
        // For root /p and path /p/layouts/a.txt the result is "layouts/a.txt", with '/' used even
        // on Windows.
        return root.relativize(path).toString().replace('\\', '/');
    }

    private static boolean isAlreadyCompressed(@NotNull Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        // "pack.tar.gz" yields "gz" and counts as compressed. A name with no dot, or one ending in
        // ".", is not.
        int dot = name.lastIndexOf('.');
        return (dot >= 0) && COMPRESSED_FILE_EXTENSIONS.contains(name.substring(dot + 1));
    }

    /**
     * Extends IOException, so callers that catch IOException also see bad archive content, yet it
     * can still be told apart from a plain I/O failure.
     */
    public static class InvalidProfileArchiveException extends IOException {
        public InvalidProfileArchiveException(@NotNull String message) {
            super(message);
        }
        public InvalidProfileArchiveException(@NotNull String message, @Nullable Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Carries both byte counts, so a caller can show how much space is missing without parsing the
     * message.
     */
    public static class NotEnoughSpaceException extends IOException {
        private final long requiredBytes;
        private final long usableBytes;
        public NotEnoughSpaceException(long requiredBytes, long usableBytes) {
            super("Not enough free disk space! Required: " + requiredBytes + " bytes, usable: " + usableBytes + " bytes");
            this.requiredBytes = requiredBytes;
            this.usableBytes = usableBytes;
        }
        public long getRequiredBytes() {
            return this.requiredBytes;
        }
        public long getUsableBytes() {
            return this.usableBytes;
        }
    }

}
