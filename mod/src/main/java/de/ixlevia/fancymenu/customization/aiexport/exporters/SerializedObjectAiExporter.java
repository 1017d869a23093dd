package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.ExecutableBlockDeserializer;
import de.ixlevia.fancymenu.customization.aiexport.AiExportDefaults;
import de.ixlevia.fancymenu.customization.aiexport.AiExportReferences;
import de.ixlevia.fancymenu.customization.aiexport.AiExportRuntimeInfo;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared logic for describing the data inside the serialized property containers of FancyMenu objects.
 *
 * Some properties are references: Their value is not the data itself, but the identifier of a
 * requirement container or action script stored in the same serialization. The references are
 * resolved here, so the AI sees what an object actually does, instead of opaque ids.
 */
public final class SerializedObjectAiExporter {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Known requirement keys with friendly labels. */
    private static final Map<String, String> KNOWN_REQUIREMENT_LABELS = Map.of(
            "element_loading_requirement_container_identifier", "Loading requirements (the element only shows while they are met)",
            "widget_active_state_requirement_container_identifier", "Active state requirements (the widget can only be used while they are met)"
    );

    /** Known script keys with friendly labels. */
    private static final Map<String, String> KNOWN_SCRIPT_LABELS = Map.of(
            "button_element_executable_block_identifier", "Action script (runs when the button gets clicked)",
            "ticker_element_executable_block_identifier", "Action script (runs on every tick of the ticker)",
            "slider_element_executable_block_identifier", "Action script (runs when the value of the slider changes)",
            "checkbox_element_executable_block_identifier", "Action script of the checkbox"
    );

    private SerializedObjectAiExporter() {
    }

    /**
     * Splits the meaningful properties of the given serialization into changed properties,
     * requirement containers and action scripts.
     *
     * @param shownElsewhereKeys Property keys that belong to the object itself and are written in their own place.
     */
    @NotNull
    public static Analysis analyze(@NotNull PropertyContainer serialized, @NotNull AiExportDefaults.TypeDefaults defaults,
                                   @NotNull Set<String> shownElsewhereKeys) {

        // Requirement containers and scripts are found by the value a property holds, so both maps
        // are keyed by identifier. A repeated identifier keeps the last one deserialized.
        Map<String, RequirementContainer> requirementContainersById = new HashMap<>();
        Map<String, AbstractExecutableBlock> scriptsById = new HashMap<>();
        // Both reads share one try. If reading the requirements throws, the scripts are never
        // read, and every property is then treated as a plain changed property.
        try {
            RequirementContainer.deserializeAll(serialized).forEach(c -> requirementContainersById.put(c.identifier, c));
            ExecutableBlockDeserializer.deserializeAll(serialized).forEach(s -> scriptsById.put(s.getIdentifier(), s));
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to read the requirements and action scripts of an object for an AI export!", ex);
        }

        List<String> changedKeys = new ArrayList<>();
        Map<String, RequirementContainer> requirements = new LinkedHashMap<>();
        Map<String, AbstractExecutableBlock> scripts = new LinkedHashMap<>();

        PropertyContainer defaultsSerialized = defaults.serialized();
        for (String key : serialized.getProperties().keySet()) {
            if (key.startsWith("[")) continue; // Bookkeeping entries
            if (shownElsewhereKeys.contains(key)) continue;
            String value = serialized.getValue(key);
            if (value == null) continue;

            // A value that matches both a container and a script counts as a requirement, because
            // the container is checked first.
            RequirementContainer container = requirementContainersById.get(value);
            AbstractExecutableBlock script = scriptsById.get(value);
            if (container != null) {
                // An empty container means the object has no requirements of this kind
                if (!container.isEmpty()) requirements.put(key, container);
            } else if (script != null) {
                // An empty script means the object has no actions of this kind
                if (!script.getExecutables().isEmpty() || !script.getValuePlaceholders().isEmpty()) scripts.put(key, script);
            } else {
                // Keep only what differs from the defaults of the same type
                if (defaultsSerialized != null && Objects.equals(defaultsSerialized.getValue(key), value)) continue;
                changedKeys.add(key);
            }
        }

        return new Analysis(serialized, defaults, changedKeys, requirements, scripts);
    }

    /**
     * Writes the analyzed object. Changed properties, requirements and scripts are written as
     * a flat list of bullets at the current position. When the runtime object also implements
     * {@link AiExportRuntimeInfo}, its live state gets written too.
     */
    public static void write(@NotNull AiExportWriter writer, @NotNull Analysis analysis, @NotNull AiExportReferences references,
                             @Nullable Object runtimeObject) {

        // Without defaults, "changed" cannot be decided, so the wording switches to plain
        // properties instead of claiming they differ from a default.
        boolean defaultsKnown = analysis.defaults().serialized() != null;
        if (analysis.changedKeys().isEmpty()) {
            writer.fieldText("Changed properties", defaultsKnown ? "none, everything is at its default" : "none");
        } else {
            writer.bullet(defaultsKnown ? "**Changed properties** (only the ones that differ from the defaults of this type):" : "**Properties:**");
            writer.nested(() -> {
                // Keys are written in the order analyze() collected them, which follows the key
                // order of the serialized container.
                analysis.changedKeys().forEach(key -> writer.field(propertyLabel(key, analysis.defaults().properties()), analysis.serialized().getValue(key)));
            });
        }

        analysis.requirements().forEach((key, container) -> {
            // Known keys get a fixed label. The fallback label is still built on every call,
            // because getOrDefault evaluates its argument first.
            String label = KNOWN_REQUIREMENT_LABELS.getOrDefault(key, nameOfReference(key, "Requirements", analysis.defaults().properties()));
            RequirementAiExporter.writeContainer(writer, label, container, references, true);
        });

        analysis.scripts().forEach((key, script) -> {
            String label = KNOWN_SCRIPT_LABELS.getOrDefault(key, nameOfReference(key, "Action script", analysis.defaults().properties()));
            writer.bullet("**" + label + ":**");
            writer.nested(() -> ActionScriptAiExporter.writeScript(writer, script, references));
        });

        if (runtimeObject instanceof AiExportRuntimeInfo runtimeInfo) {
            writer.bullet("**Runtime state** (what it knows only while it runs):");
            writer.nested(() -> {
                // The failure is caught inside the nested block, so the indentation is closed
                // normally and the section still ends with a placeholder bullet. Bullets written
                // before the exception stay in the output.
                try {
                    runtimeInfo.writeAiExportRuntimeInfo(writer);
                } catch (Exception ex) {
                    LOGGER.error("[FANCYMENU] Failed to write runtime info for an AI export!", ex);
                    writer.bullet("(failed to read it)");
                }
            });
        }
    }

    @NotNull
    private static String propertyLabel(@NotNull String key, @NotNull Map<String, Property<?>> properties) {
        String label = nameOfProperty(key, properties);
        // Example: a key with the label "Width" becomes the inline-coded key followed by "
        // (Width)". A key with no label stays the inline-coded key alone.
        return AiExportWriter.inlineCode(key) + ((label != null) ? (" (" + label + ")") : "");
    }

    @NotNull
    private static String nameOfReference(@NotNull String key, @NotNull String kind, @NotNull Map<String, Property<?>> properties) {
        String label = nameOfProperty(key, properties);
        return kind + " " + AiExportWriter.inlineCode(key) + ((label != null) ? (" (" + label + ")") : "");
    }

    @Nullable
    private static String nameOfProperty(@NotNull String key, @NotNull Map<String, Property<?>> properties) {
        Property<?> property = properties.get(key);
        if (property == null) return null;
        // A failed lookup falls back to "", so a failure and a blank label both end up as null.
        String label = AiExportText.safe(() -> AiExportText.labelOfLocalizationKey(property.getContextMenuEntryLocalizationKeyBase()), "");
        return label.isBlank() ? null : label;
    }

    public record Analysis(@NotNull PropertyContainer serialized,
                           @NotNull AiExportDefaults.TypeDefaults defaults,
                           @NotNull List<String> changedKeys,
                           @NotNull Map<String, RequirementContainer> requirements,
                           @NotNull Map<String, AbstractExecutableBlock> scripts) {

        /** True when there are no changed properties, no requirements and no scripts. */
        public boolean isUntouched() {
            // Used to tell whether an object differs from a fresh one of its type at all.
            return this.changedKeys.isEmpty() && this.requirements.isEmpty() && this.scripts.isEmpty();
        }
    }

}
