package de.ixlevia.fancymenu;

import de.ixlevia.fancymenu.customization.action.blocks.ExecutableBlockDeserializer;
import de.ixlevia.fancymenu.customization.action.blocks.GenericExecutableBlock;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.properties.PropertyContainerSet;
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

    /**
     * Writes the layout to its file in the text form the mod reads layouts from: its screen, index,
     * layout-wide requirements and open- and close-screen scripts, then its backgrounds, decoration
     * overlays and elements.
     */
    public static void writeLayout(Layout layout) {
        PropertyContainerSet set = new PropertyContainerSet(Layout.TYPE);
        PropertyContainer meta = new PropertyContainer("layout-meta");
        meta.putProperty("identifier", layout.screenIdentifier);
        meta.putProperty("layout_index", layout.layoutIndex);
        meta.putProperty("layout_wide_requirement_container_identifier", layout.layoutWideRequirementContainer.identifier);
        layout.layoutWideRequirementContainer.serializeToExistingPropertyContainer(meta);
        meta.putProperty("open_screen_scripts", String.join(";", layout.openScreenExecutableBlocks.stream().map(GenericExecutableBlock::getIdentifier).toList()));
        layout.openScreenExecutableBlocks.forEach(block -> ExecutableBlockDeserializer.serializeToExistingPropertyContainer(block, meta));
        meta.putProperty("close_screen_scripts", String.join(";", layout.closeScreenExecutableBlocks.stream().map(GenericExecutableBlock::getIdentifier).toList()));
        layout.closeScreenExecutableBlocks.forEach(block -> ExecutableBlockDeserializer.serializeToExistingPropertyContainer(block, meta));
        set.putContainer(meta);
        layout.menuBackgrounds.forEach(background -> set.putContainer(background.builder._serializeBackground(background)));
        layout.decorationOverlays.forEach(overlay -> set.putContainer(overlay.getFirst()._serialize(overlay.getSecond())));
        layout.serializedElements.forEach(set::putContainer);
        writeSet(set, layout.layoutFile);
    }

    /** Writes the set to the file in the text form the mod reads such files from. */
    public static void writeSet(PropertyContainerSet set, File file) {
        StringBuilder text = new StringBuilder("type = ").append(set.getType()).append("\n");
        for (PropertyContainer container : set.getContainers()) {
            text.append("\n").append(container.getType()).append(" {\n");
            container.getProperties().forEach((key, value) -> text.append("  ").append(key).append(" = ")
                    .append(value.replace("\\", "\\\\").replace("\n", "\\n")).append("\n"));
            text.append("}\n");
        }
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

}
