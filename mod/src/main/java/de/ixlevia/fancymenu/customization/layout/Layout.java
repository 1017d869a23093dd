/*
 * Holds the saved settings, backgrounds, overlays, scripts and elements of one layout, and
 * rebuilds them from a parsed property set. deserialize reads the layout-meta containers into the
 * scalar fields, then reads layer groups, backgrounds, decoration overlays and elements, each in
 * its own pass over the set. Elements stay in saved form and are split into an ordinary list and a
 * vanilla-widget list. buildElementInstances later turns only the ordinary list into live elements
 * through their registered builders. The private helpers parse floats, split ";"-separated lists
 * and resolve script identifiers to blocks.
 */
package de.ixlevia.fancymenu.customization.layout;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.ExecutableBlockDeserializer;
import de.ixlevia.fancymenu.customization.action.blocks.GenericExecutableBlock;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayRegistry;
import de.ixlevia.fancymenu.util.MathUtils;
import de.ixlevia.fancymenu.util.Pair;
import de.ixlevia.fancymenu.customization.background.MenuBackground;
import de.ixlevia.fancymenu.customization.background.MenuBackgroundBuilder;
import de.ixlevia.fancymenu.customization.background.MenuBackgroundRegistry;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.element.SerializedElement;
import de.ixlevia.fancymenu.customization.element.elements.button.vanillawidget.VanillaWidgetElementBuilder;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;
import de.ixlevia.fancymenu.customization.screen.identifier.ScreenIdentifierHandler;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.properties.PropertyContainerSet;
import de.ixlevia.fancymenu.util.resource.ResourceSupplier;
import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;
import net.minecraft.sounds.SoundSource;
import net.minecraft.client.gui.screens.Screen;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A layout: the customizations of one screen (or of every screen, for a universal layout), saved
 * as a file in {@link LayoutHandler#LAYOUT_DIR}. It holds its elements in their saved form; the
 * screen's customization layer builds them.
 */
public class Layout {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * deserialize returns null for any property set whose type differs from this value, and
     * LayoutHandler uses that to skip files that are no layouts.
     */
    public static final String TYPE = "fancymenu_layout";
    /**
     * Also the default screenIdentifier, so a new Layout counts as universal until an identifier
     * is set.
     */
    public static final String UNIVERSAL_LAYOUT_IDENTIFIER = "%fancymenu:universal_layout%";

    /**
     * Null for a layout not read from a file; getLayoutName then gives an empty name, which sorts
     * such layouts first among equal indices in LayoutHandler.
     */
    @Nullable
    public File layoutFile;
    /** The identifier of the screen the layout is for. */
    @NotNull
    public String screenIdentifier = UNIVERSAL_LAYOUT_IDENTIFIER;
    public boolean enabled = true;
    /** When more layouts are active on a screen, they get applied from low to high index. */
    public int layoutIndex = 0;
    /**
     * Decides, for all elements at once, which list of OrderedElementCollection
     * buildElementInstances fills.
     */
    public boolean renderElementsBehindVanilla = false;
    /** The GUI scale forced on the screen; 0 keeps the game's scale. */
    public int forcedScale = 0;
    public final List<MenuBackground<?>> menuBackgrounds = new ArrayList<>();
    /**
     * Each overlay is kept with the builder that read it, so the editor can label the overlay's
     * menu with that builder's display name.
     */
    public final List<Pair<AbstractDecorationOverlayBuilder<?>, AbstractDecorationOverlay<?>>> decorationOverlays = new ArrayList<>();
    public final List<SerializedElement> serializedElements = new ArrayList<>();
    /**
     * Elements whose type is the vanilla widget element's identifier; buildElementInstances never
     * builds these.
     */
    public final List<SerializedElement> serializedVanillaButtonElements = new ArrayList<>();
    /** Only one random layout of the random group is active at a time. */
    public boolean randomMode = false;
    /**
     * Only the presence of random_group in the meta replaces this default; the value is taken as a
     * raw string.
     */
    @NotNull
    public String randomGroup = "1";
    public boolean randomOnlyFirstTime = false;
    /** For universal layouts: the screens they only apply to, and the screens they don't apply to. */
    public final List<String> universalLayoutMenuWhitelist = new ArrayList<>();
    public final List<String> universalLayoutMenuBlacklist = new ArrayList<>();
    public int autoScalingWidth = 0;
    public int autoScalingHeight = 0;
    @Nullable
    public String customMenuTitle;
    @Nullable
    public ResourceSupplier<File> openAudio;
    public float openAudioVolume = 1.0F;
    @NotNull
    public SoundSource openAudioSoundChannel = SoundSource.MASTER;
    @Nullable
    public ResourceSupplier<File> closeAudio;
    public float closeAudioVolume = 1.0F;
    @NotNull
    public SoundSource closeAudioSoundChannel = SoundSource.MASTER;
    public boolean preserveBackgroundAspectRatio = false;
    public boolean showScreenBackgroundOverlayOnCustomBackground = false;
    public boolean applyVanillaBackgroundBlur = false;
    @Nullable
    public ResourceSupplier<ITexture> scrollListHeaderTexture;
    @Nullable
    public ResourceSupplier<ITexture> scrollListFooterTexture;
    public boolean repeatScrollListHeaderTexture = false;
    public boolean repeatScrollListFooterTexture = false;
    /**
     * These three default to true, and deserialize keeps them true unless the saved value is
     * exactly "false".
     */
    public boolean preserveScrollListHeaderFooterAspectRatio = true;
    public boolean renderScrollListHeaderShadow = true;
    public boolean renderScrollListFooterShadow = true;
    /** The whole layout is only active while these are met. */
    @NotNull
    public RequirementContainer layoutWideRequirementContainer = new RequirementContainer();
    /**
     * Filled by deserialize in the order that the open_screen_scripts and close_screen_scripts
     * lists name them.
     */
    public final List<GenericExecutableBlock> openScreenExecutableBlocks = new ArrayList<>();
    public final List<GenericExecutableBlock> closeScreenExecutableBlocks = new ArrayList<>();
    /** Groups of elements; they only organize the elements in the editor. */
    public final List<LayerGroup> layerGroups = new ArrayList<>();

    /** An empty layout for the screen. */
    @NotNull
    public static Layout buildForScreen(@NotNull Screen screen) {
        Layout layout = new Layout();
        // Taking the screen's identifier makes the layout screen-specific, since isUniversalLayout
        // only matches the universal sentinel.
        layout.screenIdentifier = ScreenIdentifierHandler.getIdentifierOfScreen(screen);
        return layout;
    }

    public boolean isUniversalLayout() {
        return UNIVERSAL_LAYOUT_IDENTIFIER.equals(this.screenIdentifier);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /** The layout's file name without its extension; empty while the layout has no file. */
    @NotNull
    public String getLayoutName() {
        if (this.layoutFile == null) return "";
        String name = this.layoutFile.getName();
        // The check is case-sensitive: "main_menu.txt" gives "main_menu", while "main_menu.TXT" or
        // a name without the extension is returned whole.
        return name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name;
    }

    /** Builds the layout's elements, split by whether they render behind or above the screen's widgets. */
    @NotNull
    public OrderedElementCollection buildElementInstances() {
        OrderedElementCollection collection = new OrderedElementCollection();
        // The target list is picked once from the layout flag, so every element of one layout
        // lands on the same side and the other list stays empty.
        List<AbstractElement> target = this.renderElementsBehindVanilla ? collection.backgroundElements : collection.foregroundElements;
        for (SerializedElement serialized : this.serializedElements) {
            String type = serialized.getValue("element_type");
            // A missing element_type also leaves the builder null, so such entries are skipped
            // with the same warning, naming the type as null.
            ElementBuilder<?, ?> builder = (type != null) ? ElementRegistry.getBuilder(type) : null;
            if (builder == null) {
                LOGGER.warn("[FANCYMENU] Skipping an element of the unknown type '" + type + "' in layout '" + this.getLayoutName() + "'.");
                continue;
            }
            AbstractElement element = builder.deserializeElementInternal(serialized);
            // A builder may still fail on the saved data; that element is dropped without a
            // warning, unlike an unknown type.
            if (element == null) continue;
            element.setParentLayout(this);
            target.add(element);
        }
        return collection;
    }

    /** Reads a layout from its saved form, or null if the set is no layout. */
    @Nullable
    public static Layout deserialize(@NotNull PropertyContainerSet set, @Nullable File layoutFile) {
        if (!TYPE.equals(set.getType())) return null;
        Layout layout = new Layout();
        layout.layoutFile = layoutFile;
        // Every layout-meta container is applied in turn. With more than one, later containers
        // overwrite most scalar fields, while fields set only when their key is present keep
        // earlier values and the lists keep growing.
        for (PropertyContainer meta : set.getContainersOfType("layout-meta")) {
            String identifier = meta.getValue("identifier");
            if (identifier != null) layout.screenIdentifier = identifier;
            // Booleans are read by exact string match. enabled stays true unless the value is
            // exactly "false", so a missing key or "FALSE" keeps the layout enabled, while flags
            // compared with "true" are false for anything but "true".
            layout.enabled = !"false".equals(meta.getValue("enabled"));
            // Integers go through ElementBuilder.parseInt, with 0 as the fallback for this key and
            // the other integer keys.
            layout.layoutIndex = ElementBuilder.parseInt(meta.getValue("layout_index"), 0);
            layout.renderElementsBehindVanilla = "true".equals(meta.getValue("render_custom_elements_behind_vanilla"));
            layout.forcedScale = ElementBuilder.parseInt(meta.getValue("forced_scale"), 0);
            layout.randomMode = "true".equals(meta.getValue("random_mode"));
            if (meta.getValue("random_group") != null) layout.randomGroup = meta.getValue("random_group");
            layout.randomOnlyFirstTime = "true".equals(meta.getValue("random_only_first_time"));
            // The screen identifiers are stored as a ";"-separated list, and splitList drops the
            // blank entries.
            layout.universalLayoutMenuWhitelist.addAll(splitList(meta.getValue("universal_layout_whitelist")));
            layout.universalLayoutMenuBlacklist.addAll(splitList(meta.getValue("universal_layout_blacklist")));
            layout.autoScalingWidth = ElementBuilder.parseInt(meta.getValue("auto_scaling_width"), 0);
            layout.autoScalingHeight = ElementBuilder.parseInt(meta.getValue("auto_scaling_height"), 0);
            // Unlike the audio and texture keys, the title is assigned even when absent, so a
            // later meta container without it clears it.
            layout.customMenuTitle = meta.getValue("custom_menu_title");
            if (meta.getValue("open_audio") != null) layout.openAudio = ResourceSupplier.file(meta.getValue("open_audio"));
            // Volumes fall back to 1.0 when parseFloat rejects the text.
            layout.openAudioVolume = parseFloat(meta.getValue("open_audio_volume"), 1.0F);
            layout.openAudioSoundChannel = SoundSource.byName(meta.getValue("open_audio_source"));
            if (meta.getValue("close_audio") != null) layout.closeAudio = ResourceSupplier.file(meta.getValue("close_audio"));
            layout.closeAudioVolume = parseFloat(meta.getValue("close_audio_volume"), 1.0F);
            layout.closeAudioSoundChannel = SoundSource.byName(meta.getValue("close_audio_source"));
            layout.preserveBackgroundAspectRatio = "true".equals(meta.getValue("preserve_background_aspect_ratio"));
            layout.showScreenBackgroundOverlayOnCustomBackground = "true".equals(meta.getValue("show_screen_background_overlay_on_custom_background"));
            layout.applyVanillaBackgroundBlur = "true".equals(meta.getValue("apply_vanilla_background_blur"));
            if (meta.getValue("scroll_list_header_texture") != null) layout.scrollListHeaderTexture = ResourceSupplier.image(meta.getValue("scroll_list_header_texture"));
            if (meta.getValue("scroll_list_footer_texture") != null) layout.scrollListFooterTexture = ResourceSupplier.image(meta.getValue("scroll_list_footer_texture"));
            layout.repeatScrollListHeaderTexture = "true".equals(meta.getValue("repeat_scroll_list_header_texture"));
            layout.repeatScrollListFooterTexture = "true".equals(meta.getValue("repeat_scroll_list_footer_texture"));
            layout.preserveScrollListHeaderFooterAspectRatio = !"false".equals(meta.getValue("preserve_scroll_list_header_footer_aspect_ratio"));
            layout.renderScrollListHeaderShadow = !"false".equals(meta.getValue("render_scroll_list_header_shadow"));
            layout.renderScrollListFooterShadow = !"false".equals(meta.getValue("render_scroll_list_footer_shadow"));
            String requirementsIdentifier = meta.getValue("layout_wide_requirement_container_identifier");
            // The container whose identifier equals the saved key replaces the default one. If the
            // key is missing, equals(null) matches nothing and the default container stays.
            RequirementContainer.deserializeAll(meta).stream().filter(c -> c.identifier.equals(requirementsIdentifier)).findFirst().ifPresent(c -> layout.layoutWideRequirementContainer = c);
            // Scripts are deserialized once per meta container and then looked up by identifier
            // for the open and close lists.
            List<AbstractExecutableBlock> scripts = ExecutableBlockDeserializer.deserializeAll(meta);
            layout.openScreenExecutableBlocks.addAll(scriptsOf(scripts, meta.getValue("open_screen_scripts")));
            layout.closeScreenExecutableBlocks.addAll(scriptsOf(scripts, meta.getValue("close_screen_scripts")));
        }
        // Layer groups only record a name and element identifiers; nothing here checks that those
        // elements exist.
        for (PropertyContainer container : set.getContainersOfType("layer_group")) {
            LayerGroup group = new LayerGroup();
            group.name = container.getValue("name");
            group.elementInstanceIdentifiers.addAll(splitList(container.getValue("elements")));
            layout.layerGroups.add(group);
        }
        for (PropertyContainer serialized : set.getContainersOfType(MenuBackgroundBuilder.CONTAINER_TYPE)) {
            String type = serialized.getValue("background_type");
            MenuBackgroundBuilder<?> builder = (type != null) ? MenuBackgroundRegistry.getBuilder(type) : null;
            // Backgrounds with no type, an unregistered type or a failed read are dropped without
            // a warning.
            MenuBackground<?> background = (builder != null) ? builder._deserializeBackground(serialized) : null;
            if (background != null) layout.menuBackgrounds.add(background);
        }
        for (AbstractDecorationOverlayBuilder<?> builder : DecorationOverlayRegistry.getAll()) {
            // Each registered overlay builder reads its own overlays from the whole set, so
            // overlays of builders that aren't registered are never read.
            builder._deserializeAll(set).forEach(overlay -> layout.decorationOverlays.add(Pair.of(builder, overlay)));
        }
        for (PropertyContainer serialized : set.getContainersOfType("element")) {
            SerializedElement element = new SerializedElement();
            serialized.getProperties().forEach(element::putProperty);
            // Vanilla-widget entries go to their own list, so buildElementInstances, which reads
            // only serializedElements, never builds them. Every other type, unknown ones included,
            // goes to serializedElements and is filtered when built.
            boolean vanillaWidget = VanillaWidgetElementBuilder.INSTANCE.getIdentifier().equals(element.getValue("element_type"));
            (vanillaWidget ? layout.serializedVanillaButtonElements : layout.serializedElements).add(element);
        }
        return layout;
    }

    private static float parseFloat(@Nullable String text, float fallback) {
        // Text that MathUtils.isFloat accepts is trimmed before parsing; anything it rejects
        // yields the fallback.
        return MathUtils.isFloat(text) ? Float.parseFloat(text.trim()) : fallback;
    }

    /** The entries of a ";"-separated list; none for null or blank text. */
    @NotNull
    private static List<String> splitList(@Nullable String text) {
        if ((text == null) || text.isBlank()) return List.of();
        // For "a; b;;c " the split gives "a", " b", "" and "c ", which trimming and the empty
        // filter turn into [a, b, c]. The result is unmodifiable, so callers copy it with addAll.
        return Arrays.stream(text.split(";")).map(String::trim).filter(entry -> !entry.isEmpty()).toList();
    }

    /** The generic scripts whose identifiers the ";"-separated list names, in its order. */
    @NotNull
    private static List<GenericExecutableBlock> scriptsOf(@NotNull List<AbstractExecutableBlock> scripts, @Nullable String identifiers) {
        List<GenericExecutableBlock> result = new ArrayList<>();
        // Each named identifier takes the first generic block with that identifier. Names with no
        // match are skipped, and a name listed twice adds the same block twice.
        for (String identifier : splitList(identifiers)) {
            scripts.stream().filter(script -> (script instanceof GenericExecutableBlock) && script.getIdentifier().equals(identifier))
                    .findFirst().ifPresent(script -> result.add((GenericExecutableBlock) script));
        }
        return result;
    }

    /** A named group of elements in the editor's layer list. */
    public static class LayerGroup {

        @Nullable
        public String name;
        /**
         * Instance identifiers of the grouped elements, in saved order.
         */
        public final List<String> elementInstanceIdentifiers = new ArrayList<>();

    }

    /** Elements of a layer, split by whether they render behind or above the screen's widgets. */
    public static class OrderedElementCollection {

        /**
         * buildElementInstances fills exactly one of the two lists, chosen by the layout's
         * renderElementsBehindVanilla flag.
         */
        public final List<AbstractElement> backgroundElements = new ArrayList<>();
        public final List<AbstractElement> foregroundElements = new ArrayList<>();

    }

}
