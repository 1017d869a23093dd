/*
 * Rebuilds action-script block trees from a property container. deserializeAll first collects
 * every requirement container of the object into a map by identifier. It then parses each property
 * whose key matches the script key pattern as a JSON object and hands it, with that map, to
 * readBlock. readBlock picks the block class from the "type" field and resolves the block's
 * condition through the shared map. It then recurses into the "executables" array and the
 * "appended" object, so nested and chained blocks all draw on the same conditions. Unknown block
 * types and unknown actions are logged and dropped, and reading carries on.
 */
package de.ixlevia.fancymenu.customization.action.blocks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.ixlevia.fancymenu.customization.action.Action;
import de.ixlevia.fancymenu.customization.action.ActionInstance;
import de.ixlevia.fancymenu.customization.action.ActionRegistry;
import de.ixlevia.fancymenu.customization.action.blocks.statements.DelayExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ElseExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ElseIfExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ExecuteLaterExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ForEachExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.IfExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.WhileExecutableBlock;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads action scripts. A script is saved as JSON under the key
 * {@code [executable_block:<identifier>]} of the serialized object it belongs to; the conditions
 * of its blocks are saved as requirement containers of the same object.
 */
public class ExecutableBlockDeserializer {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String KEY_PREFIX = "[executable_block:";

    /** Reads every action script saved in the serialized object. */
    @NotNull
    public static List<AbstractExecutableBlock> deserializeAll(@NotNull PropertyContainer serialized) {
        // If two containers share an identifier, put overwrites, so the one that comes later from
        // RequirementContainer.deserializeAll is the one blocks resolve to.
        Map<String, RequirementContainer> conditions = new HashMap<>();
        RequirementContainer.deserializeAll(serialized).forEach(container -> conditions.put(container.identifier, container));
        List<AbstractExecutableBlock> blocks = new ArrayList<>();
        serialized.getProperties().forEach((key, value) -> {
            // Only keys shaped like [executable_block:<identifier>] hold scripts, so every other
            // property, including the requirement containers read above, is skipped. The
            // identifier inside the key is never read; the block takes its identifier from the
            // JSON.
            if (!key.startsWith(KEY_PREFIX) || !key.endsWith("]")) return;
            // When the top-level block has an unknown type, readBlock returns null and that whole
            // script is left out of the result.
            AbstractExecutableBlock block = readBlock(JsonParser.parseString(value).getAsJsonObject(), conditions);
            if (block != null) blocks.add(block);
        });
        return blocks;
    }

    /** Returns {@code null} for a block of an unknown type. */
    @Nullable
    private static AbstractExecutableBlock readBlock(@NotNull JsonObject json, @NotNull Map<String, RequirementContainer> conditions) {
        String type = json.get("type").getAsString();
        // Depending on the type, text is a folder name, a comment, a list variable name or a raw
        // delay. A missing text becomes the empty string.
        String text = json.has("text") ? json.get("text").getAsString() : "";
        // A missing condition identifier, or one not among the collected containers, falls back to
        // a new empty container. This way IF, ELSE-IF and WHILE blocks always get a non-null
        // condition.
        RequirementContainer condition = json.has("condition") ? conditions.get(json.get("condition").getAsString()) : null;
        if (condition == null) condition = new RequirementContainer();
        // Each case string matches the getBlockType value of the class it builds; for example,
        // "else_if" builds ElseIfExecutableBlock. Types that take neither text nor a condition
        // ignore both values read above.
        AbstractExecutableBlock block = switch (type) {
            case "generic" -> new GenericExecutableBlock();
            case "folder" -> new FolderExecutableBlock(text);
            case "comment" -> new CommentExecutableBlock(text);
            case "if" -> new IfExecutableBlock(condition);
            case "else_if" -> new ElseIfExecutableBlock(condition);
            case "else" -> new ElseExecutableBlock();
            case "while" -> new WhileExecutableBlock(condition);
            case "for_each" -> new ForEachExecutableBlock(text);
            case "delay" -> new DelayExecutableBlock(text);
            case "execute_later" -> new ExecuteLaterExecutableBlock(text);
            default -> null;
        };
        if (block == null) {
            LOGGER.warn("[FANCYMENU] Unknown action script block type skipped: " + type);
            return null;
        }
        // The identifier is only read once the type is known, so a skipped block never needs one.
        block.identifier = json.get("identifier").getAsString();
        // Entries keep their saved order. An entry with an "action" key becomes an action
        // instance; any other entry is read as a nested block.
        for (JsonElement element : json.getAsJsonArray("executables")) {
            JsonObject executable = element.getAsJsonObject();
            if (executable.has("action")) {
                Action action = ActionRegistry.getAction(executable.get("action").getAsString());
                // An action identifier missing from the registry drops only that entry; its
                // siblings are still read.
                if (action == null) {
                    LOGGER.warn("[FANCYMENU] Unknown action skipped: " + executable.get("action").getAsString());
                    continue;
                }
                // The value is optional; without one, the instance is given null.
                ActionInstance instance = new ActionInstance(action, executable.has("value") ? executable.get("value").getAsString() : null);
                instance.identifier = executable.get("identifier").getAsString();
                block.getExecutables().add(instance);
            } else {
                // Nested blocks use the same condition map. A child of unknown type is dropped
                // without affecting its parent.
                AbstractExecutableBlock child = readBlock(executable, conditions);
                if (child != null) block.getExecutables().add(child);
            }
        }
        // A chained ELSE-IF or ELSE is saved under "appended" and read recursively. If its type is
        // unknown, setAppendedBlock receives null.
        if (json.has("appended")) block.setAppendedBlock(readBlock(json.getAsJsonObject("appended"), conditions));
        return block;
    }

}
