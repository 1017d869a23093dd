package de.ixlevia.fancymenu;

import modloader.ModLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Starts the stand-in game once per test JVM in a temporary run directory, runs the mod's entry
 * point as the loader does and opens the title screen.
 */
public final class TestGame {

    private static Minecraft minecraft;

    private TestGame() {
    }

    public static synchronized Minecraft start() {
        if (minecraft == null) {
            try {
                File runDir = Files.createTempDirectory("fancymenu-test-run").toFile();
                minecraft = new Minecraft(runDir, 1280, 720);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            ModLoader.runEntrypoints();
            minecraft.setScreen(new TitleScreen());
        }
        return minecraft;
    }

    /** Writes the mod's options file ({@code null} deletes it) and reads the options again. */
    public static void writeOptions(String text) {
        File file = new File(FancyMenu.MOD_DIR, "options.txt");
        try {
            if (text != null) Files.writeString(file.toPath(), text);
            else Files.deleteIfExists(file.toPath());
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        FancyMenu.reloadOptions();
    }

    /** Runs the given number of ticks and frames. */
    public static void runTicks(int ticks) {
        for (int i = 0; i < ticks; i++) {
            start().runTick(true);
        }
    }

}
