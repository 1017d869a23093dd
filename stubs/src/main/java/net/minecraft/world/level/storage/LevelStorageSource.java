/*
 * Stand-in for the game's saves folder: every folder in it is a world candidate, with its
 * "level.dat", "level.dat_old" and "session.lock" files.
 */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public class LevelStorageSource {

    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    /** The folders of the saves folder, none when it doesn't exist. */
    public LevelCandidates findLevelCandidates() throws LevelStorageException {
        if (!Files.isDirectory(this.baseDir)) return new LevelCandidates(List.of());
        try (Stream<Path> files = Files.list(this.baseDir)) {
            // Every folder counts here, sorted by path; the game keeps only folders that hold a
            // level.dat or level.dat_old file.
            return new LevelCandidates(files.filter(Files::isDirectory).sorted().map(LevelDirectory::new).toList());
        } catch (IOException ex) {
            throw new LevelStorageException("Failed to read the saves folder: " + this.baseDir, ex);
        }
    }

    public record LevelCandidates(List<LevelDirectory> levels) {
    }

    public record LevelDirectory(Path path) {

        public String directoryName() {
            return this.path.getFileName().toString();
        }

        public Path dataFile() {
            return this.path.resolve("level.dat");
        }

        public Path oldDataFile() {
            return this.path.resolve("level.dat_old");
        }

        public Path lockFile() {
            return this.path.resolve("session.lock");
        }

    }

}
