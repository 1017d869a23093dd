/*
 * Collects every public instance field of the FancyMenu options object whose declared type is an
 * option, splits the options into ones that differ from their default and ones that still equal
 * it, and builds the "settings" export document from both groups. The split happens once, before
 * the writer callback runs, and the callback reads each option's value again as it writes it.
 * Changed options form one flat list, each with its default and category. Unchanged options are
 * grouped under one bullet per category.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.util.AbstractOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Describes the FancyMenu settings and the global customizations (the global button
 * textures, the game intro etc.), like they are saved in "config/fancymenu/options.txt".
 * Changed settings are listed first with their defaults; settings that still have their
 * default value are grouped by settings category.
 */
public final class SettingsAiExporter {

    private static final Logger LOGGER = LogManager.getLogger();

    private SettingsAiExporter() {
    }

    @NotNull
    public static AiExportDocument export() {

        // Options that could not be read are absent from this list, so they appear in neither
        // section nor in either count.
        List<AbstractOptions.Option<?>> allOptions = collectOptions();
        List<AbstractOptions.Option<?>> changedOptions = new ArrayList<>();
        Map<String, List<AbstractOptions.Option<?>>> unchangedOptionsByCategory = new LinkedHashMap<>();

        for (AbstractOptions.Option<?> option : allOptions) {
            // Objects.equals counts a null value with a null default as unchanged, and otherwise
            // relies on the value type's equals.
            if (Objects.equals(option.getValue(), option.getDefaultValue())) {
                // The LinkedHashMap keeps categories in the order their first unchanged option is
                // met, e.g. A (category x), B (category y), C (category x) gives x: [A, C], then
                // y: [B].
                unchangedOptionsByCategory.computeIfAbsent(option.getCategory(), k -> new ArrayList<>()).add(option);
            } else {
                changedOptions.add(option);
            }
        }

        return AiExports.create("FancyMenu Settings", "settings", writer -> {
            writer.heading(2, "FancyMenu Settings");
            writer.paragraph("All settings of FancyMenu, like they are saved in `config/fancymenu/options.txt`. This includes the global customizations, like the global button textures and the game intro, which apply to all screens. Settings with texture or file values have an empty value when they are not set.");

            writer.heading(3, "Settings Changed From Their Defaults (" + changedOptions.size() + ")");
            // The heading above is written even when nothing changed, so it then reads "(0)"
            // followed by this paragraph.
            if (changedOptions.isEmpty()) {
                writer.paragraph("All settings are at their defaults.");
            }
            changedOptions.forEach(o -> writer.field(o.getKey(), o.getValue(), "default: " + AiExportWriter.inlineCode(String.valueOf(o.getDefaultValue())) + ", category: " + o.getCategory()));

            // The count is derived by subtraction, e.g. 40 collected options with 3 changed gives
            // "(37)", which matches the total of the grouped lists below.
            writer.heading(3, "Settings at Their Defaults (" + (allOptions.size() - changedOptions.size()) + ")");
            unchangedOptionsByCategory.forEach((category, optionsList) -> {
                writer.bullet("**Category " + category + ":**");
                writer.nested(() -> optionsList.forEach(o -> writer.field(o.getKey(), o.getValue())));
            });
        });
    }

    @NotNull
    private static List<AbstractOptions.Option<?>> collectOptions() {
        List<AbstractOptions.Option<?>> options = new ArrayList<>();
        Object allOptions = FancyMenu.getOptions();
        // getFields returns only public fields, inherited public ones included; static fields are
        // skipped so that only per-instance options are exported.
        for (Field field : allOptions.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            // The check uses the field's declared type, so an option held in a field declared with
            // a broader type is not collected.
            if (AbstractOptions.Option.class.isAssignableFrom(field.getType())) {
                try {
                    options.add((AbstractOptions.Option<?>) field.get(allOptions));
                } catch (Exception ex) {
                    LOGGER.error("[FANCYMENU] Failed to read FancyMenu option for an AI export: " + field.getName(), ex);
                }
            }
        }
        return options;
    }

}
