/*
 * Declares the mod's settings as typed options. Each has a key, a default and a category, and all
 * are registered with the base class in the constructor.
 */
package de.ixlevia.fancymenu;

import de.ixlevia.fancymenu.util.AbstractOptions;
import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * The mod's settings, saved in "options.txt" in the mod's folder.
 */
public class Options extends AbstractOptions {

    public final Option<Boolean> showCustomizationOverlay;
    public final Option<Boolean> modpackMode;
    public final Option<Boolean> advancedCustomizationMode;
    public final Option<Boolean> smoothFontMultilineRendering;
    public final Option<Boolean> cachePlaceholders;
    public final Option<Long> placeholderCachingDurationMs;
    public final Option<String> customWindowTitle;
    public final Option<Boolean> showCustomWindowIcon;

    public Options(@NotNull File file) {
        // The base class gets the file before any option is declared, so the options below are
        // tied to that file.
        super(file);
        // Each option() call takes a key, a default and a category. The default's type fixes the
        // option's type: true gives a Boolean option and 100L a Long one.
        this.showCustomizationOverlay = this.option("show_customization_overlay", true, "customization");
        this.modpackMode = this.option("modpack_mode", false, "general");
        this.advancedCustomizationMode = this.option("advanced_customization_mode", false, "customization");
        this.smoothFontMultilineRendering = this.option("smooth_font_multiline_rendering", true, "rendering");
        this.cachePlaceholders = this.option("cache_placeholders", false, "general");
        // Defaults to 100 milliseconds.
        this.placeholderCachingDurationMs = this.option("placeholder_caching_duration_ms", 100L, "general");
        // An empty default title is a value like any other, not a missing option.
        this.customWindowTitle = this.option("custom_window_title", "", "window");
        this.showCustomWindowIcon = this.option("show_custom_window_icon", false, "window");
    }

}
