/*
 * Builds AI export documents that describe a whole layout, chosen layout editor elements, a single
 * menu background or a single decoration overlay. The public entry points collect serialized
 * elements, either from the layout's stored lists or by serializing each element of the layout
 * editor. They pass a writer callback to AiExports.create. For a full layout, that callback writes
 * the settings, then the shown backgrounds, the shown decoration overlays, the normal elements and
 * finally the vanilla widget customizations. Element sections are written by ElementAiExporter.
 * Each document gets its own AiExportReferences, which collects the types used while writing and
 * is written after every other section. A lookup function maps instance identifiers to live
 * element objects, taken from the active screen layer or from the editor.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.action.blocks.GenericExecutableBlock;
import de.ixlevia.fancymenu.customization.aiexport.AiExportDefaults;
import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportReferences;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.customization.background.MenuBackground;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.SerializedElement;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.element.elements.button.vanillawidget.VanillaWidgetElement;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayer;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayerHandler;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.Pair;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.resource.ResourceSupplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns a {@link Layout} into the plain-language description written by the AI text export.
 *
 * @see ElementAiExporter
 */
public final class LayoutAiExporter {
    
    /**
     * Shared intro of every full layout export; export appends one more sentence about unsaved
     * changes when an editor is passed.
     */
    private static final String LAYOUT_INTRO = "Layouts customize a screen of the game (or every screen, for universal layouts). They can add elements, change vanilla widgets, set backgrounds and run actions when the screen opens or closes. Only settings that differ from their defaults are listed.";
    
    // keys of a background that are already shown in its heading and "Shown" field
    private static final Set<String> BACKGROUND_KEYS_SHOWN_ELSEWHERE = Set.of("instance_identifier", "background_type", "show_background");
    // keys of a decoration overlay that are already shown in its heading and "Shown" field
    private static final Set<String> DECORATION_OVERLAY_KEYS_SHOWN_ELSEWHERE = Set.of("instance_identifier", "overlay_type", "show_decoration_overlay");
    
    /**
     * The class holds only static methods, so it is never instantiated.
     */
    private LayoutAiExporter() {
    }
    
    /**
     * Exports the layout, looking up elements in the currently active screen layer.
     */
    @NotNull
    public static AiExportDocument exportLayout(@NotNull Layout layout) {
        // Universal layouts get an empty vanilla list, so their stored vanilla widget
        // customizations are left out; the null editor means no unsaved-changes sentence or field
        // is written.
        return export(layout, layout.serializedElements, layout.isUniversalLayout() ? List.of() : layout.serializedVanillaButtonElements, null, buildActiveLayerLookup());
    }
    
    /**
     * Exports the layout of the layout editor, with all its unsaved changes. Elements get looked up in the
     * layout editor.
     */
    @NotNull
    public static AiExportDocument exportEditorLayout(@NotNull LayoutEditorScreen editor) {
        // Elements are sorted by runtime type: every VanillaWidgetElement goes to the vanilla
        // section, and everything else goes to the normal section.
        List<SerializedElement> normal = new ArrayList<>();
        List<SerializedElement> vanilla = new ArrayList<>();
        for (AbstractEditorElement<?,?> editorElement : editor.getAllElements()) {
            SerializedElement serialized = editorElement.element.getBuilder().serializeElementInternal(editorElement.element);
            // An element whose builder returns null on serialization is left out of the export
            // without any note.
            if (serialized == null) continue;
            if (editorElement.element instanceof VanillaWidgetElement) {
                vanilla.add(serialized);
            } else {
                normal.add(serialized);
            }
        }
        // This path has no universal-layout check, so vanilla widgets in the editor are passed on
        // as they are.
        return export(editor.layout, normal, vanilla, editor, buildEditorLookup(editor));
    }
    
    /**
     * Exports the given elements of the layout editor. The names of all elements of the layout are known
     * to the export, so the given elements can refer to the other ones.
     */
    @NotNull
    public static AiExportDocument exportEditorElements(@NotNull LayoutEditorScreen editor, @NotNull List<? extends AbstractEditorElement<?,?>> elements) {
        // Only the chosen elements are serialized for writing; nulls from the builder are dropped.
        List<SerializedElement> serialized = new ArrayList<>();
        for (AbstractEditorElement<?,?> editorElement : elements) {
            SerializedElement s = editorElement.element.getBuilder().serializeElementInternal(editorElement.element);
            if (s != null) serialized.add(s);
        }
        // Every editor element is serialized as well, only to build the name map, so a chosen
        // element that anchors to an element outside the selection can still be named.
        List<SerializedElement> allElements = new ArrayList<>();
        for (AbstractEditorElement<?,?> editorElement : editor.getAllElements()) {
            SerializedElement s = editorElement.element.getBuilder().serializeElementInternal(editorElement.element);
            if (s != null) allElements.add(s);
        }
        // For example, one element gives the title "Element", three give "3 Elements", and an
        // empty selection gives "0 Elements".
        String title = serialized.size() == 1 ? "Element" : (serialized.size() + " Elements");
        return AiExports.create(title, "elements_" + editor.layout.getLayoutName(), writer -> {
            AiExportReferences references = new AiExportReferences();
            writer.heading(2, "Elements of the Layout " + editor.layout.getLayoutName());
            writer.paragraph("Elements are the things layouts add to screens or change on screens, like buttons, texts and images. Elements get positioned relative to their anchor point (a corner, edge or the center of the screen, another element, or the original position of a vanilla widget), with `x` and `y` as offset. Their properties only list what differs from the defaults of their type. The elements are from the layout editor, so they can have changes that are not saved yet. Loading requirement results got checked at the moment of the export.");
            writer.field("Layout", editor.layout.getLayoutName());
            writer.fieldText("Layout applies to", describeTarget(editor.layout));
            // The chosen elements are written with names from the full editor and with the editor
            // lookup, so runtime values come from the editor's element objects.
            ElementAiExporter.writeElements(writer, serialized, ElementAiExporter.buildNames(allElements), new AiExportDefaults(), references, buildEditorLookup(editor), false, "Element");
            // Written after the elements, so every type that was registered while writing them is
            // listed.
            references.write(writer);
        });
    }
    
    /**
     * Shared body of exportLayout and exportEditorLayout; editor is non-null only in the editor
     * case and only toggles the unsaved-changes sentence and field.
     */
    @NotNull
    private static AiExportDocument export(@NotNull Layout layout, @NotNull List<SerializedElement> elements, @NotNull List<SerializedElement> vanillaWidgets, @Nullable LayoutEditorScreen editor, @NotNull Function<String, Object> runtimeLookup) {
        
        return AiExports.create("Layout " + layout.getLayoutName(), "layout_" + layout.getLayoutName(), writer -> {
            
            AiExportReferences references = new AiExportReferences();
            // One defaults instance serves the backgrounds, overlays and both element sections of
            // this document.
            AiExportDefaults defaults = new AiExportDefaults();
            
            writer.heading(2, "Layout " + layout.getLayoutName());
            writer.paragraph(LAYOUT_INTRO + (editor != null ? " This export is from the layout editor, so it can have changes that are not saved yet." : ""));
            
            // Settings come first, before any background, overlay or element section.
            writeSettings(writer, layout, editor, references);
            
            // MENU BACKGROUNDS
            List<MenuBackground<?>> backgrounds = layout.menuBackgrounds.stream()
                    .filter(background -> Boolean.TRUE.equals(background.showBackground.get()))
                    .toList();
            // The filter above keeps only backgrounds whose showBackground is exactly TRUE (false
            // or null drop out), so in this path the "Shown" field always reads yes; the heading
            // is skipped when none are left.
            if (!backgrounds.isEmpty()) {
                writer.heading(2, "Menu Backgrounds (" + backgrounds.size() + ")");
                backgrounds.forEach(background -> writeMenuBackground(writer, background, defaults, references));
            }
            
            // DECORATION OVERLAYS
            List<Pair<AbstractDecorationOverlayBuilder<?>, AbstractDecorationOverlay<?>>> overlays = layout.decorationOverlays.stream()
                    .filter(pair -> Boolean.TRUE.equals(pair.getSecond().showOverlay.get()))
                    .toList();
            // Same rule as for backgrounds: only overlays with showOverlay exactly TRUE are
            // counted and written.
            if (!overlays.isEmpty()) {
                writer.heading(2, "Decoration Overlays (" + overlays.size() + ")");
                overlays.forEach(overlay -> writeDecorationOverlay(writer, overlay.getFirst(), overlay.getSecond(), defaults, references));
            }
            
            // ELEMENTS
            List<SerializedElement> allElements = new ArrayList<>(elements);
            // Names are built from normal and vanilla elements together, so an element can be
            // referred to by name across the two sections.
            allElements.addAll(vanillaWidgets);
            Map<String, String> names = ElementAiExporter.buildNames(allElements);
            // The count in the heading covers only normal elements, not vanilla widgets.
            writer.heading(2, "Elements (" + elements.size() + ")");
            writer.paragraph("Elements are the things layouts add to screens or change on screens, like buttons, texts and images. Elements get positioned relative to their anchor point (a corner, edge or the center of the screen, another element, or the original position of a vanilla widget), with `x` and `y` as offset. Their properties only list what differs from the defaults of their type. Elements get rendered in this order, so later elements are on top of earlier ones.");
            // The heading and intro are still written for an empty layout, followed by this note.
            if (elements.isEmpty()) writer.paragraph("The layout has no elements.");
            ElementAiExporter.writeElements(writer, elements, names, defaults, references, runtimeLookup, false, "Element");
            
            // VANILLA WIDGET CUSTOMIZATIONS
            if (!vanillaWidgets.isEmpty()) {
                writer.heading(2, "Vanilla Widget Customizations");
                writer.paragraph("Changes the layout makes to the widgets the screen already has, like its original buttons. Their identifiers are the widget identifiers of the screen.");
                // With the flag set to true for this section, the call returns a count of widgets
                // it did not write, which the paragraph below reports as unchanged.
                int skipped = ElementAiExporter.writeElements(writer, vanillaWidgets, names, defaults, references, runtimeLookup, true, "Vanilla Widget");
                if (skipped > 0) writer.paragraph(skipped + " more vanilla widgets of the screen are not listed, because the layout does not change them.");
            }
            
            // References go last, after every section has had the chance to register its types.
            references.write(writer);
        });
    }
    
    /**
     * Exports a single menu background of the layout editor.
     */
    @NotNull
    public static AiExportDocument exportMenuBackground(@NotNull MenuBackground<?> background) {
        // The builder identifier is the fallback when getting the plain display name fails.
        String name = AiExportText.safe(() -> AiExportText.plain(background.builder.getDisplayName()), background.builder.getIdentifier());
        return AiExports.create("Menu Background " + name, "background_" + background.builder.getIdentifier(), writer -> {
            AiExportReferences references = new AiExportReferences();
            // No visibility filter here, so a hidden background is exported too, with "Shown" set
            // to no; the level-3 heading comes from writeMenuBackground.
            writer.paragraph("A menu background of a layout, from the layout editor, so it can have changes that are not saved yet. Only properties that differ from the defaults of its type are listed.");
            writeMenuBackground(writer, background, new AiExportDefaults(), references);
            references.write(writer);
        });
    }
    
    /**
     * Exports a single decoration overlay of the layout editor.
     */
    @NotNull
    public static AiExportDocument exportDecorationOverlay(@NotNull LayoutEditorScreen editor, @NotNull AbstractDecorationOverlay<?> overlay) {
        // The overlay does not give its builder, so it is found by identity (==) among the editor
        // layout's builder/overlay pairs; an overlay outside that layout throws
        // IllegalStateException.
        AbstractDecorationOverlayBuilder<?> builder = editor.layout.decorationOverlays.stream()
                .filter(pair -> pair.getSecond() == overlay)
                .map(Pair::getFirst)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("The decoration overlay is not part of the layout of the editor!"));
        String name = AiExportText.safe(() -> AiExportText.plain(builder.getDisplayName()), builder.getIdentifier());
        return AiExports.create("Decoration Overlay " + name, "decoration_overlay_" + builder.getIdentifier(), writer -> {
            AiExportReferences references = new AiExportReferences();
            writer.paragraph("A decoration overlay of a layout, from the layout editor, so it can have changes that are not saved yet. Only properties that differ from the defaults of its type are listed.");
            writeDecorationOverlay(writer, builder, overlay, new AiExportDefaults(), references);
            references.write(writer);
        });
    }
    
    /**
     * Registers the background type, writes a heading and the Shown field, then lists only the
     * properties that differ from the type's defaults.
     */
    private static void writeMenuBackground(@NotNull AiExportWriter writer, @NotNull MenuBackground<?> background, @NotNull AiExportDefaults defaults, @NotNull AiExportReferences references) {
        references.addBackgroundType(background.builder);
        writer.heading(3, "Background: " + AiExportText.safe(() -> AiExportText.plain(background.builder.getDisplayName()), background.builder.getIdentifier()) + " (" + AiExportWriter.inlineCode(background.builder.getIdentifier()) + ")");
        writer.fieldText("Shown", AiExportText.yesNo(Boolean.TRUE.equals(background.showBackground.get())));
        PropertyContainer serialized = background.builder._serializeBackground(background);
        // When the builder serializes nothing, only the heading and the Shown field remain.
        if (serialized == null) return;
        // Keys already shown in the heading or the Shown field are excluded, so they are not
        // repeated among the properties.
        SerializedObjectAiExporter.write(writer, SerializedObjectAiExporter.analyze(serialized, defaults.forBackground(background.builder), BACKGROUND_KEYS_SHOWN_ELSEWHERE), references, background);
    }
    
    /**
     * Same shape as writeMenuBackground, for a decoration overlay and the builder that belongs to
     * it.
     */
    private static void writeDecorationOverlay(@NotNull AiExportWriter writer, @NotNull AbstractDecorationOverlayBuilder<?> builder, @NotNull AbstractDecorationOverlay<?> overlay, @NotNull AiExportDefaults defaults, @NotNull AiExportReferences references) {
        references.addDecorationOverlayType(builder);
        writer.heading(3, "Decoration Overlay: " + AiExportText.safe(() -> AiExportText.plain(builder.getDisplayName()), builder.getIdentifier()) + " (" + AiExportWriter.inlineCode(builder.getIdentifier()) + ")");
        writer.fieldText("Shown", AiExportText.yesNo(Boolean.TRUE.equals(overlay.showOverlay.get())));
        // The serialized overlay is compared against defaults for its builder, with the heading
        // and visibility keys excluded.
        SerializedObjectAiExporter.write(writer, SerializedObjectAiExporter.analyze(builder._serialize(overlay), defaults.forDecorationOverlay(builder), DECORATION_OVERLAY_KEYS_SHOWN_ELSEWHERE), references, overlay);
    }
    
    /**
     * A fresh Layout gives the default values: name, file, target and enabled are always written,
     * and most other settings only when they differ from the default or are set.
     */
    private static void writeSettings(@NotNull AiExportWriter writer, @NotNull Layout layout, @Nullable LayoutEditorScreen editor, @NotNull AiExportReferences references) {
        
        // Built per call so comparisons use the values a new Layout starts with.
        Layout defaults = new Layout();

        writer.field("Layout name", layout.getLayoutName());
        // A layout with no file has not been saved yet; it gets a null value together with that
        // note.
        writer.field("Layout file", (layout.layoutFile != null) ? AiExportText.path(layout.layoutFile) : null, (layout.layoutFile == null) ? "not saved yet" : null);
        writer.fieldText("Applies to", describeTarget(layout));
        writer.fieldText("Enabled", AiExportText.yesNo(layout.isEnabled()));
        
        if (editor != null) writer.fieldText("Has unsaved changes in the editor", AiExportText.yesNo(editor.unsavedChanges));

        // Written only when the index differs from a new layout's index, with a hint on how the
        // index orders layouts.
        if (layout.layoutIndex != defaults.layoutIndex) writer.field("Layout index", layout.layoutIndex, "when more layouts are active on a screen, they get applied from low to high index");

        // Random mode adds the group name and, if randomOnlyFirstTime is set, the first-open rule.
        if (layout.randomMode) writer.fieldText("Random mode", "on: only one random layout of the random group " + AiExportWriter.inlineCode(layout.randomGroup) + " is active at a time" + (layout.randomOnlyFirstTime ? ", and the random pick only happens the first time the screen opens" : ""));

        // The whitelist and blacklist are only reported for universal layouts, and each only when
        // it is non-empty.
        if (layout.isUniversalLayout()) {
            if (!layout.universalLayoutMenuWhitelist.isEmpty()) writer.field("Only applies to these screens (whitelist)", String.join(", ", layout.universalLayoutMenuWhitelist));
            if (!layout.universalLayoutMenuBlacklist.isEmpty()) writer.field("Does not apply to these screens (blacklist)", String.join(", ", layout.universalLayoutMenuBlacklist));
        }

        if (layout.renderElementsBehindVanilla) writer.fieldText("Custom elements render behind vanilla widgets", "yes");

        if (layout.forcedScale != defaults.forcedScale) writer.field("Forced GUI scale", layout.forcedScale);

        // Both sizes must be non-zero: 1920 and 1080 give "1920x1080", while 1920 and 0 write
        // nothing.
        if ((layout.autoScalingWidth != 0) && (layout.autoScalingHeight != 0)) writer.field("Auto scaling base size", layout.autoScalingWidth + "x" + layout.autoScalingHeight);

        if (layout.customMenuTitle != null) writer.field("Custom menu title", layout.customMenuTitle);

        // Channel names are read here, before writeAudio, which returns early when no audio is
        // set.
        writeAudio(writer, "Audio when the screen opens", layout.openAudio, layout.openAudioVolume, layout.openAudioSoundChannel.getName());
        writeAudio(writer, "Audio when the screen closes", layout.closeAudio, layout.closeAudioVolume, layout.closeAudioSoundChannel.getName());

        // Each flag below is written only when it differs from a new layout's value.
        if (layout.preserveBackgroundAspectRatio != defaults.preserveBackgroundAspectRatio) writer.fieldText("Keep aspect ratio of background", AiExportText.yesNo(layout.preserveBackgroundAspectRatio));
        if (layout.showScreenBackgroundOverlayOnCustomBackground != defaults.showScreenBackgroundOverlayOnCustomBackground) writer.fieldText("Show the dark screen overlay on custom backgrounds", AiExportText.yesNo(layout.showScreenBackgroundOverlayOnCustomBackground));
        if (layout.applyVanillaBackgroundBlur != defaults.applyVanillaBackgroundBlur) writer.fieldText("Apply vanilla background blur", AiExportText.yesNo(layout.applyVanillaBackgroundBlur));

        writeTexture(writer, "Scroll list header texture", layout.scrollListHeaderTexture);
        writeTexture(writer, "Scroll list footer texture", layout.scrollListFooterTexture);

        if (layout.repeatScrollListHeaderTexture != defaults.repeatScrollListHeaderTexture) writer.fieldText("Repeat scroll list header texture", AiExportText.yesNo(layout.repeatScrollListHeaderTexture));
        if (layout.repeatScrollListFooterTexture != defaults.repeatScrollListFooterTexture) writer.fieldText("Repeat scroll list footer texture", AiExportText.yesNo(layout.repeatScrollListFooterTexture));
        if (layout.preserveScrollListHeaderFooterAspectRatio != defaults.preserveScrollListHeaderFooterAspectRatio) writer.fieldText("Keep aspect ratio of scroll list header and footer", AiExportText.yesNo(layout.preserveScrollListHeaderFooterAspectRatio));
        if (layout.renderScrollListHeaderShadow != defaults.renderScrollListHeaderShadow) writer.fieldText("Scroll list header shadow", AiExportText.yesNo(layout.renderScrollListHeaderShadow));
        if (layout.renderScrollListFooterShadow != defaults.renderScrollListFooterShadow) writer.fieldText("Scroll list footer shadow", AiExportText.yesNo(layout.renderScrollListFooterShadow));

        // The last argument is passed as true for the layout-wide container.
        if (!layout.layoutWideRequirementContainer.isEmpty()) RequirementAiExporter.writeContainer(writer, "Layout-wide requirements (the whole layout is only active while they are met)", layout.layoutWideRequirementContainer, references, true);

        // Open and close scripts each use only the first block of their list; see writeScript.
        writeScript(writer, "Actions when the screen opens", layout.openScreenExecutableBlocks, references);
        writeScript(writer, "Actions when the screen closes", layout.closeScreenExecutableBlocks, references);

        // Null entries are dropped before the count check, so a list of only nulls writes nothing.
        List<Layout.LayerGroup> groups = layout.layerGroups.stream().filter(Objects::nonNull).toList();
        if (!groups.isEmpty()) {
            writer.bullet("**Layer groups** (only organize elements in the editor):");
            // Groups without a name are labeled "Unnamed group"; the value joins the group's
            // element identifiers with commas.
            writer.nested(() -> groups.forEach(group -> writer.field((group.name != null) ? group.name : "Unnamed group", String.join(", ", group.elementInstanceIdentifiers), "identifiers of the elements in it")));
        }
        
    }
    
    /**
     * Only the first block of the list is exported; nothing is written when the list is empty or
     * that block has no executables.
     */
    private static void writeScript(@NotNull AiExportWriter writer, @NotNull String label, @NotNull List<GenericExecutableBlock> scripts, @NotNull AiExportReferences references) {
        if (scripts.isEmpty() || scripts.get(0).getExecutables().isEmpty()) return;
        writer.bullet("**" + label + ":**");
        writer.nested(() -> ActionScriptAiExporter.writeScript(writer, scripts.get(0), references));
    }
    
    /**
     * Nothing is written when no audio is set; otherwise the source goes out with its prefix, plus
     * volume and channel as a note.
     */
    private static void writeAudio(@NotNull AiExportWriter writer, @NotNull String label, @Nullable ResourceSupplier<?> audio, float volume, @NotNull String channel) {
        if (audio == null) return;
        writer.field(label, audio.getSourceWithPrefix(), "volume " + volume + ", sound channel " + channel);
    }
    
    /**
     * Writes the texture source with its prefix, or nothing when no texture is set.
     */
    private static void writeTexture(@NotNull AiExportWriter writer, @NotNull String label, @Nullable ResourceSupplier<?> texture) {
        if (texture == null) return;
        writer.field(label, texture.getSourceWithPrefix());
    }
    
    /**
     * Package-visible so other exporters can reuse the same target wording.
     */
    @NotNull
    static String describeTarget(@NotNull Layout layout) {
        if (layout.isUniversalLayout()) return "all screens (universal layout)";
        // String.valueOf turns a null screen identifier into the text "null" instead of throwing.
        return "the screen " + AiExportWriter.inlineCode(String.valueOf(layout.screenIdentifier));
    }
    
    // Looks up elements by instance identifier in the currently active screen layer.
    @NotNull
    private static Function<String, Object> buildActiveLayerLookup() {
        // With no active layer, the lookup answers null for every identifier.
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getActiveLayer();
        if (layer == null) return identifier -> null;
        Map<String, Object> elements = new HashMap<>();
        // The map is filled once, when the lookup is built; if two elements share an identifier,
        // the later one wins.
        for (AbstractElement element : layer.allElements) elements.put(element.getInstanceIdentifier(), element);
        return elements::get;
    }
    
    // Looks up elements by instance identifier in the layout editor.
    @NotNull
    private static Function<String, Object> buildEditorLookup(@NotNull LayoutEditorScreen editor) {
        // Unlike the layer lookup, this asks the editor on every call, so it reflects the editor's
        // elements at the moment of the lookup.
        return identifier -> {
            AbstractEditorElement<?,?> editorElement = editor.getElementByInstanceIdentifier(identifier);
            return (editorElement != null) ? editorElement.element : null;
        };
    }
    
}
