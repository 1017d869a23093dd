/*
 * Test helpers around one shared game instance: start builds it once in a temporary folder and
 * runs the mod's entry points. Tick-driven helpers press keys, type text and click windows through
 * the mixin accessors of the game's input handlers, always running ticks so the effects happen.
 * Writer helpers turn layouts, scripts and property containers into the text files the mod reads,
 * so tests can set up files before loading them.
 */
package de.ixlevia.fancymenu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import de.ixlevia.fancymenu.customization.action.ActionInstance;
import de.ixlevia.fancymenu.customization.action.Executable;
import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.CommentExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.FolderExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.GenericExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.DelayExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ElseIfExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ExecuteLaterExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ForEachExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.IfExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.WhileExecutableBlock;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.mixin.mixins.common.client.AccessorMixinMouseHandler;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinKeyboardHandler;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;
import modloader.ModLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.lwjgl.glfw.GLFW;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in game once per test JVM in a temporary run directory, runs the mod's entry
 * point as the loader does and opens the title screen.
 */
public final class TestGame {

    private static Minecraft minecraft;

    private TestGame() {
    }

    /**
     * Synchronized and lazy: the first caller builds the game, and every later caller, from any
     * test, gets the same instance and its state.
     */
    public static synchronized Minecraft start() {
        if (minecraft == null) {
            try {
                // A fresh temporary folder per JVM keeps test runs from touching each other's
                // files.
                File runDir = Files.createTempDirectory("fancymenu-test-run").toFile();
                minecraft = new Minecraft(runDir, 1280, 720);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            // Entry points run after the game exists and before the first screen opens, in the
            // order a real start would use.
            ModLoader.runEntrypoints();
            minecraft.setScreen(new TitleScreen());
        }
        return minecraft;
    }

    /** Writes the mod's options file ({@code null} deletes it) and reads the options again. */
    public static void writeOptions(String text) {
        File file = new File(FancyMenu.MOD_DIR, "options.txt");
        try {
            // A null text deletes the file, and a missing file is not an error.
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
            // Each call goes through start, so ticking works even when no test started the game
            // first.
            start().runTick(true);
        }
    }

    /** Runs the game until the condition holds (tasks finish on other threads), at most 500 ticks; returns whether it holds. */
    public static boolean runUntil(BooleanSupplier condition) {
        // The condition is checked before each tick, so one that already holds runs no ticks. At
        // most 500 ticks with a 10 ms sleep each, so it waits a little over five seconds before
        // giving up.
        for (int i = 0; !condition.getAsBoolean() && (i < 500); i++) {
            runTicks(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                // The interrupt flag is set again so callers can still see it; the loop goes on.
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Presses and releases the key through the game's keyboard handler, then runs a tick. */
    public static void key(int key, int modifiers) {
        IMixinKeyboardHandler keyboard = (IMixinKeyboardHandler) start().keyboardHandler;
        // Press and release both happen before the tick, so the tick sees a full key stroke.
        keyboard.invoke_keyPress_FancyMenu(0, GLFW.GLFW_PRESS, new KeyEvent(key, 0, modifiers));
        keyboard.invoke_keyPress_FancyMenu(0, GLFW.GLFW_RELEASE, new KeyEvent(key, 0, modifiers));
        runTicks(1);
    }

    /** Types the text through the game's keyboard handler, then runs a tick. */
    public static void type(String text) {
        IMixinKeyboardHandler keyboard = (IMixinKeyboardHandler) start().keyboardHandler;
        // Code points rather than chars, so a character outside the basic plane goes through as
        // one event.
        text.codePoints().forEach(c -> keyboard.invoke_charTyped_FancyMenu(0, new CharacterEvent(c)));
        runTicks(1);
    }

    /** Lets a frame lay the window out and clicks the widget of its body. */
    public static void click(PiPWindow window, AbstractWidget widget) {
        runTicks(1);
        // The 2-pixel inset clicks just inside the widget's top-left corner instead of on its
        // edge.
        clickInWindow(window, widget.getX() + 2, widget.getY() + 2);
    }

    /** Moves the mouse onto the point of the window's body and clicks the left button. */
    public static void clickInWindow(PiPWindow window, double x, double y) {
        AccessorMixinMouseHandler mouse = (AccessorMixinMouseHandler) start().mouseHandler;
        double scale = window.getRenderScale();
        // Body coordinates are scaled to screen coordinates, e.g. a body at x 100 with render
        // scale 2 puts body x 10 at screen x 120.
        mouse.invoke_onMove_FancyMenu(0, window.getBodyX() + x * scale, window.getBodyY() + y * scale);
        // A tick between the move and the click lets the screen see the hover first.
        runTicks(1);
        mouse.invoke_onButton_FancyMenu(0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        mouse.invoke_onButton_FancyMenu(0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
        runTicks(1);
    }

    /** The button of the window body with the label. */
    public static ExtendedButton button(PiPWindowBody body, String label) {
        // The first button whose label text matches exactly; orElseThrow fails the test when none
        // matches.
        return body.children().stream().filter(ExtendedButton.class::isInstance).map(ExtendedButton.class::cast)
                .filter(button -> button.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    /**
     * Writes the layout to its file in the text form the mod reads layouts from: its screen, index,
     * layout-wide requirements and open- and close-screen scripts, then its backgrounds, decoration
     * overlays and elements.
     */
    public static void writeLayout(Layout layout) {
        List<PropertyContainer> containers = new ArrayList<>();
        PropertyContainer meta = new PropertyContainer("layout-meta");
        // The meta block comes first, followed by backgrounds, decoration overlays and elements in
        // list order.
        meta.putProperty("identifier", layout.screenIdentifier);
        meta.putProperty("layout_index", layout.layoutIndex);
        meta.putProperty("layout_wide_requirement_container_identifier", layout.layoutWideRequirementContainer.identifier);
        layout.layoutWideRequirementContainer.serializeToExistingPropertyContainer(meta);
        // Script identifiers are joined with ";" and each script body is written under its own key
        // in the same meta block.
        meta.putProperty("open_screen_scripts", String.join(";", layout.openScreenExecutableBlocks.stream().map(GenericExecutableBlock::getIdentifier).toList()));
        layout.openScreenExecutableBlocks.forEach(block -> writeScript(block, meta));
        meta.putProperty("close_screen_scripts", String.join(";", layout.closeScreenExecutableBlocks.stream().map(GenericExecutableBlock::getIdentifier).toList()));
        layout.closeScreenExecutableBlocks.forEach(block -> writeScript(block, meta));
        containers.add(meta);
        layout.menuBackgrounds.forEach(background -> containers.add(background.builder._serializeBackground(background)));
        layout.decorationOverlays.forEach(overlay -> containers.add(overlay.getFirst()._serialize(overlay.getSecond())));
        layout.serializedElements.forEach(containers::add);
        writeSet(Layout.TYPE, containers, layout.layoutFile);
    }

    /** Writes the action script, with the conditions of its blocks, into the serialized object, in the form the mod reads scripts from. */
    public static void writeScript(AbstractExecutableBlock block, PropertyContainer serialized) {
        // Each script goes under a key built from its identifier, so two blocks with the same
        // identifier overwrite each other.
        serialized.putProperty("[executable_block:" + block.getIdentifier() + "]", scriptJson(block, serialized).toString());
    }

    private static JsonObject scriptJson(AbstractExecutableBlock block, PropertyContainer serialized) {
        JsonObject json = new JsonObject();
        json.addProperty("type", block.getBlockType());
        json.addProperty("identifier", block.getIdentifier());
        // Only if, else-if and while blocks have a condition. Its requirements go into the
        // container itself, and the JSON holds just the condition's identifier.
        RequirementContainer condition = (block instanceof IfExecutableBlock b) ? b.condition : (block instanceof ElseIfExecutableBlock b) ? b.condition : (block instanceof WhileExecutableBlock b) ? b.condition : null;
        if (condition != null) {
            condition.serializeToExistingPropertyContainer(serialized);
            json.addProperty("condition", condition.identifier);
        }
        // Folder, comment, for-each, delay and execute-later blocks each keep one piece of text;
        // other blocks write no text field.
        String text = (block instanceof FolderExecutableBlock b) ? b.getName() : (block instanceof CommentExecutableBlock b) ? b.getComment()
                : (block instanceof ForEachExecutableBlock b) ? b.getListVariableName() : (block instanceof DelayExecutableBlock b) ? b.getDelayMsRaw()
                : (block instanceof ExecuteLaterExecutableBlock b) ? b.getDelayMsRaw() : null;
        if (text != null) json.addProperty("text", text);
        JsonArray executables = new JsonArray();
        // Actions become small JSON objects and nested blocks recurse, so the script tree is
        // written depth first; other executables are left out.
        for (Executable executable : block.getExecutables()) {
            if (executable instanceof ActionInstance instance) {
                JsonObject action = new JsonObject();
                action.addProperty("identifier", instance.identifier);
                action.addProperty("action", instance.action.getIdentifier());
                if (instance.value != null) action.addProperty("value", instance.value);
                executables.add(action);
            } else if (executable instanceof AbstractExecutableBlock child) {
                executables.add(scriptJson(child, serialized));
            }
        }
        json.add("executables", executables);
        // An appended block, such as an else-if after an if, is nested under appended and recurses
        // the same way, so a whole chain ends up in one object.
        if (block.getAppendedBlock() != null) json.add("appended", scriptJson(block.getAppendedBlock(), serialized));
        return json;
    }

    /** Writes a set of the type with the containers to the file, in the text form the mod reads such files from. */
    public static void writeSet(String type, List<PropertyContainer> containers, File file) {
        // Layout: a type header, a blank line, then one braced block per container with one
        // indented key = value line per property.
        StringBuilder text = new StringBuilder("type = ").append(type).append("\n");
        for (PropertyContainer container : containers) {
            text.append("\n").append(container.getType()).append(" {\n");
            // Backslashes are doubled before newlines become \n, so an escaped newline isn't
            // doubled again: a value a\b with a line break then c becomes a\\b\nc on one line.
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
