/*
 * Holds a world's folder name and last-played time as plain final fields.
 */
package de.ixlevia.fancymenu.util;

import org.jetbrains.annotations.NotNull;

/**
 * A local world as read from its folder in the saves folder.
 */
public class LevelData {

    /** The name of the world's folder. */
    @NotNull
    public final String file_name;
    /** When the world was last played, in milliseconds since the epoch. */
    public final long last_played;

    /**
     * The values are stored as given, without checks.
     */
    public LevelData(@NotNull String file_name, long last_played) {
        this.file_name = file_name;
        this.last_played = last_played;
    }

}
