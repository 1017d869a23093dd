/*
 * Stand-in for the game's lock of a world folder (a file lock on its "session.lock" file, held
 * while the world is open). The stand-in game opens no world, so no lock of it is ever made.
 */
package net.minecraft.util;

public interface DirectoryLock {

    /** If the lock is still held. */
    boolean isValid();

}
