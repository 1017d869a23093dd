/*
 * Gives the game client's run folder, read from the Minecraft singleton on every call.
 */
package de.ixlevia.fancymenu.util.file;

import net.minecraft.client.Minecraft;
import org.jetbrains.annotations.NotNull;

import java.io.File;

public class GameDirectoryUtils {

    /** The game's run directory. */
    @NotNull
    public static File getGameDirectory() {
        return Minecraft.getInstance().gameDirectory;
    }

}
