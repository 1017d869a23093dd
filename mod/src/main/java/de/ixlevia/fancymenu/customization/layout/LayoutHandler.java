/*
 * Loads every .txt file in the customization folder as a layout, keeps the layouts sorted, and
 * answers which of them apply to a screen identifier. reloadLayouts must run, through init, before
 * the queries see any layout. getEnabledLayoutsForScreenIdentifier builds on
 * getAllLayoutsForScreenIdentifier, and a preview layout set for the same identifier overrides it
 * entirely.
 */
package de.ixlevia.fancymenu.customization.layout;

import de.ixlevia.fancymenu.FancyMenu;
import de.ixlevia.fancymenu.util.properties.PropertiesParser;
import de.ixlevia.fancymenu.util.properties.PropertyContainerSet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the layouts from {@link #LAYOUT_DIR} and tells which layouts apply to a screen.
 */
public class LayoutHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final File LAYOUT_DIR = new File(FancyMenu.MOD_DIR, "customization");
    /** Where the files that layouts use (images, sounds, ...) are kept. */
    public static final File ASSETS_DIR = new File(FancyMenu.MOD_DIR, "assets");

    /**
     * Kept sorted by reloadLayouts; the lookups below return new lists in this order.
     */
    private static final List<Layout> LAYOUTS = new ArrayList<>();
    /** Shown instead of the saved layouts of its screen, e.g. for an automated preview. */
    @Nullable
    private static Layout previewLayout = null;

    /** Creates the folders and (re)loads every layout. */
    public static void init() {
        LAYOUT_DIR.mkdirs();
        ASSETS_DIR.mkdirs();
        reloadLayouts();
    }

    public static void reloadLayouts() {
        LAYOUTS.clear();
        // listFiles returns null when the folder is missing or can't be read, and the list then
        // simply stays empty.
        File[] files = LAYOUT_DIR.listFiles((dir, name) -> name.endsWith(".txt"));
        if (files == null) return;
        for (File file : files) {
            PropertyContainerSet set = PropertiesParser.deserializeSetFromFile(file);
            // A file that fails to parse, or whose property set is not of the layout type, is
            // logged and skipped.
            Layout layout = (set != null) ? Layout.deserialize(set, file) : null;
            if (layout != null) {
                LAYOUTS.add(layout);
            } else {
                LOGGER.warn("[FANCYMENU] Skipping a file that is no layout: " + file.getAbsolutePath());
            }
        }
        // Sorted by layoutIndex, then by name: index 0 "b" comes before index 1 "a", and at equal
        // index "a" comes before "b".
        LAYOUTS.sort(Comparator.comparingInt((Layout layout) -> layout.layoutIndex).thenComparing(Layout::getLayoutName));
    }

    @NotNull
    public static List<Layout> getAllLayouts() {
        return new ArrayList<>(LAYOUTS);
    }

    /** The layouts saved for the screen identifier, the universal layouts too if asked for. */
    @NotNull
    public static List<Layout> getAllLayoutsForScreenIdentifier(@NotNull String screenIdentifier, boolean includeUniversalLayouts) {
        List<Layout> layouts = new ArrayList<>();
        for (Layout layout : LAYOUTS) {
            // Universal layouts sit at their sorted place among the others rather than being
            // appended.
            if (layout.screenIdentifier.equals(screenIdentifier) || (includeUniversalLayouts && layout.isUniversalLayout())) layouts.add(layout);
        }
        return layouts;
    }

    /** The enabled layouts that apply to the screen identifier and whose layout-wide requirements are met, or only the preview layout while one is set for it. */
    @NotNull
    public static List<Layout> getEnabledLayoutsForScreenIdentifier(@NotNull String screenIdentifier, boolean includeUniversalLayouts) {
        // A matching preview replaces every saved layout, universal ones included, without
        // checking its enabled flag or its requirements.
        if ((previewLayout != null) && previewLayout.screenIdentifier.equals(screenIdentifier)) return List.of(previewLayout);
        List<Layout> layouts = getAllLayoutsForScreenIdentifier(screenIdentifier, includeUniversalLayouts);
        // Requirements are checked again on every call, so the result can change between calls.
        layouts.removeIf(layout -> !layout.isEnabled() || !layout.layoutWideRequirementContainer.requirementsMet());
        return layouts;
    }

    /** Sets the layout shown instead of the saved layouts of its screen, or unsets it with null. */
    public static void setPreviewLayout(@Nullable Layout layout) {
        previewLayout = layout;
    }

}
