/*
 * Stand-in for the game's system specs debug entry: the CPU description, read from the
 * operating system (the processor's model name where /proc/cpuinfo tells it).
 */
package net.minecraft.client.gui.components.debug;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DebugEntrySystemSpecs {

    public static String getCpuInfo() {
        String model = System.getProperty("os.arch");
        try {
            for (String line : Files.readAllLines(Path.of("/proc/cpuinfo"))) {
                if (line.startsWith("model name")) {
                    model = line.substring(line.indexOf(':') + 1).trim();
                    break;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // No cpuinfo on this system: the architecture stands for the model.
        }
        return Runtime.getRuntime().availableProcessors() + "x " + model;
    }

}
