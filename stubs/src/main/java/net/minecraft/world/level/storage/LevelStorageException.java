/*
 * Stand-in for the game's error of the saves folder: it could not be read.
 */
package net.minecraft.world.level.storage;

public class LevelStorageException extends RuntimeException {

    public LevelStorageException(String message, Throwable cause) {
        super(message, cause);
    }

}
