/*
 * Builds AI export documents for FancyMenu layouts, either from the saved serialized elements or
 * from the current state of a layout editor. Each public entry point first serializes the elements
 * it needs, then hands a writer callback to AiExports.create. Inside that callback a fresh
 * AiExportReferences and AiExportDefaults are created and passed to every helper; each helper
 * registers the types and references it meets. references.write is always the last step, so the
 * reference section covers everything written before it. A lookup function from instance
 * identifier to live element object is passed on to ElementAiExporter; it comes from either the
 * active customization layer or the editor.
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
 * Exports a {@link Layout}, its menu backgrounds, its decoration overlays, its elements with the
 * requirements and actions of them, and its vanilla widget customizations.<br>
 * Values of settings that have their default value are left out.
 */
public final class LayoutAiExporter {

    /**
     * Used as the opening paragraph of a full layout export; export appends one more sentence when
     * the data comes from the layout editor.
     */
    private static final String LAYOUT_INTRO = "Layouts customize a screen of the game (or every screen, for universal layouts). They can add elements, change vanilla widgets, set backgrounds and run actions when the screen opens or closes. Only settings that differ from their defaults are listed.";

    /** Keys of the serialized background data that are written by the exporter itself. */
    private static final Set<String> BACKGROUND_KEYS_SHOWN_ELSEWHERE = Set.of("instance_identifier", "background_type", "show_background");

    /** Keys of the serialized overlay data that are written by the exporter itself. */
    private static final Set<String> DECORATION_OVERLAY_KEYS_SHOWN_ELSEWHERE = Set.of("instance_identifier", "overlay_type", "show_decoration_overlay");

    /**
     * The class holds only static methods and is never instantiated.
     */
    private LayoutAiExporter() {
    }

    /**
     * Exports the saved layout from {@link Layout#serializedElements} and
     * {@link Layout#serializedVanillaButtonElements}. Vanilla widget customizations are left out
     * for universal layouts.
     */
    @NotNull
    public static AiExportDocument exportLayout(@NotNull Layout layout) {
        // Universal layouts get an empty vanilla list, so the vanilla widget section is skipped by
        // the isEmpty check in export. The editor is null, so no unsaved-changes field is written.
        // Identifiers resolve against whichever customization layer is active when this runs.
        return export(layout, layout.serializedElements, layout.isUniversalLayout() ? List.of() : layout.serializedVanillaButtonElements, null, buildActiveLayerLookup());
    }

    /**
     * Exports the layout from the layout editor from its current state, so changes that are not
     * saved yet are part of the export too.
     */
    @NotNull
    public static AiExportDocument exportEditorLayout(@NotNull LayoutEditorScreen editor) {
        // Every editor element is serialized through its own builder, so settings changed in the
        // editor but not yet saved are included.
        List<SerializedElement> normal = new ArrayList<>();
        List<SerializedElement> vanilla = new ArrayList<>();
        for (AbstractEditorElement<?, ?> editorElement : editor.getAllElements()) {
            SerializedElement serialized = editorElement.element.getBuilder().serializeElementInternal(editorElement.element);
            // Elements whose builder returns null are dropped and appear in neither list.
            if (serialized == null) continue;
            // VanillaWidgetElement instances go to the vanilla list, which export writes under its
            // own heading; all other elements keep the editor's order in the normal list.
            if (editorElement.element instanceof VanillaWidgetElement) {
                vanilla.add(serialized);
            } else {
                normal.add(serialized);
            }
        }
        return export(editor.layout, normal, vanilla, editor, buildEditorLookup(editor));
    }

    /**
     * Exports the given elements of the layout of the layout editor.
     */
    @NotNull
    public static AiExportDocument exportEditorElements(@NotNull LayoutEditorScreen editor, @NotNull List<? extends AbstractEditorElement<?, ?>> elements) {
        // Only the selected elements that serialize to non-null count toward the title, so the
        // title number can be smaller than the selection size.
        List<SerializedElement> serialized = new ArrayList<>();
        for (AbstractEditorElement<?, ?> editorElement : elements) {
            SerializedElement s = editorElement.element.getBuilder().serializeElementInternal(editorElement.element);
            if (s != null) serialized.add(s);
        }
        // The names of all elements, because the element references can point to elements that are not part of the export
        List<SerializedElement> allElements = new ArrayList<>();
        // Every editor element is serialized a second time, selected ones included, only to build
        // the name map passed to writeElements.
        for (AbstractEditorElement<?, ?> editorElement : editor.getAllElements()) {
            SerializedElement s = editorElement.element.getBuilder().serializeElementInternal(editorElement.element);
            if (s != null) allElements.add(s);
        }
        // For example, one element gives "Element", three give "3 Elements" and an empty result
        // gives "0 Elements".
        String title = serialized.size() == 1 ? "Element" : (serialized.size() + " Elements");
        return AiExports.create(title, "elements_" + editor.layout.getLayoutName(), writer -> {
            AiExportReferences references = new AiExportReferences();
            writer.heading(2, "Elements of the Layout " + editor.layout.getLayoutName());
            writer.paragraph("Elements are the things layouts add to screens or change on screens, like buttons, texts and images. Elements get positioned relative to their anchor point (a corner, edge or the center of the screen, another element, or the original position of a vanilla widget), with `x` and `y` as offset. Their properties only list what differs from the defaults of their type. The elements are from the layout editor, so they can have changes that are not saved yet. Loading requirement results got checked at the moment of the export.");
            writer.field("Layout", editor.layout.getLayoutName());
            writer.fieldText("Layout applies to", describeTarget(editor.layout));
            // The flag false matches how export writes normal elements, where true is only passed
            // for vanilla widgets. The editor lookup lets each element resolve to its live editor
            // object.
            ElementAiExporter.writeElements(writer, serialized, ElementAiExporter.buildNames(allElements), new AiExportDefaults(), references, buildEditorLookup(editor), false, "Element");
            // Written after writeElements so every type and reference registered while writing the
            // elements is listed.
            references.write(writer);
        });
    }

    @NotNull
    private static AiExportDocument export(@NotNull Layout layout, @NotNull List<SerializedElement> elements, @NotNull List<SerializedElement> vanillaWidgets, @Nullable LayoutEditorScreen editor, @NotNull Function<String, Object> runtimeLookup) {
        // Title and file key both use the layout name, for example "Layout main" and "layout_main"
        // for a layout named main.
        return AiExports.create("Layout " + layout.getLayoutName(), "layout_" + layout.getLayoutName(), writer -> {
            AiExportReferences references = new AiExportReferences();
            AiExportDefaults defaults = new AiExportDefaults();

            writer.heading(2, "Layout " + layout.getLayoutName());
            writer.paragraph(LAYOUT_INTRO + (editor != null ? " This export is from the layout editor, so it can have changes that are not saved yet." : ""));
            // Settings come first, before backgrounds, overlays and elements, and may already
            // register references for requirements and actions.
            writeSettings(writer, layout, editor, references);

            // Boolean.TRUE.equals treats a null value the same as false, so only backgrounds
            // explicitly marked as shown are exported. The heading count is the filtered count,
            // for example 2 of 3 backgrounds.
            List<MenuBackground<?>> backgrounds = layout.menuBackgrounds.stream().filter(b -> Boolean.TRUE.equals(b.showBackground.get())).toList();
            if (!backgrounds.isEmpty()) {
                writer.heading(2, "Menu Backgrounds (" + backgrounds.size() + ")");
                backgrounds.forEach(background -> writeMenuBackground(writer, background, defaults, references));
            }

            // Each entry pairs a builder with its overlay; only overlays whose showOverlay is TRUE
            // pass, and a null value counts as hidden.
            List<Pair<AbstractDecorationOverlayBuilder<?>, AbstractDecorationOverlay<?>>> overlays = layout.decorationOverlays.stream().filter(o -> Boolean.TRUE.equals(o.getSecond().showOverlay.get())).toList();
            if (!overlays.isEmpty()) {
                writer.heading(2, "Decoration Overlays (" + overlays.size() + ")");
                overlays.forEach(overlay -> writeDecorationOverlay(writer, overlay.getFirst(), overlay.getSecond(), defaults, references));
            }

            // The names of the normal elements and the vanilla widgets, so references between them can be resolved
            List<SerializedElement> allElements = new ArrayList<>(elements);
            // Names are built from normal elements and vanilla widgets together, so a reference
            // from either list to the other can be resolved.
            allElements.addAll(vanillaWidgets);
            Map<String, String> names = ElementAiExporter.buildNames(allElements);

            // The heading is written even when there are no elements; the following paragraphs
            // then state that the list is empty.
            writer.heading(2, "Elements (" + elements.size() + ")");
            writer.paragraph("Elements are the things layouts add to screens or change on screens, like buttons, texts and images. Elements get positioned relative to their anchor point (a corner, edge or the center of the screen, another element, or the original position of a vanilla widget), with `x` and `y` as offset. Their properties only list what differs from the defaults of their type. Elements get rendered in this order, so later elements are on top of earlier ones.");
            if (elements.isEmpty()) writer.paragraph("The layout has no elements.");
            ElementAiExporter.writeElements(writer, elements, names, defaults, references, runtimeLookup, false, "Element");

            if (!vanillaWidgets.isEmpty()) {
                writer.heading(2, "Vanilla Widget Customizations");
                writer.paragraph("Changes the layout makes to the widgets the screen already has, like its original buttons. Their identifiers are the widget identifiers of the screen.");
                // writeElements returns the number of vanilla widgets it did not list; this is
                // only reported when it is above zero. For example, 4 gives "4 more vanilla
                // widgets of the screen are not listed...".
                int skipped = ElementAiExporter.writeElements(writer, vanillaWidgets, names, defaults, references, runtimeLookup, true, "Vanilla Widget");
                if (skipped > 0) writer.paragraph(skipped + " more vanilla widgets of the screen are not listed, because the layout does not change them.");
            }

            // Must stay the last step so it includes references from settings, backgrounds,
            // overlays and both element lists.
            references.write(writer);
        });
    }

    /**
     * Exports a menu background.
     */
    @NotNull
    public static AiExportDocument exportMenuBackground(@NotNull MenuBackground<?> background) {
        // The builder identifier is passed to AiExportText.safe as the second value for the name,
        // next to the display name supplier.
        String name = AiExportText.safe(() -> AiExportText.plain(background.builder.getDisplayName()), background.builder.getIdentifier());
        return AiExports.create("Menu Background " + name, "background_" + background.builder.getIdentifier(), writer -> {
            AiExportReferences references = new AiExportReferences();
            writer.paragraph("A menu background of a layout, from the layout editor, so it can have changes that are not saved yet. Only properties that differ from the defaults of its type are listed.");
            writeMenuBackground(writer, background, new AiExportDefaults(), references);
            references.write(writer);
        });
    }

    /**
     * Exports a decoration overlay of the given layout editor, from its current state.
     */
    @NotNull
    public static AiExportDocument exportDecorationOverlay(@NotNull LayoutEditorScreen editor, @NotNull AbstractDecorationOverlay<?> overlay) {
        // The overlay is matched by identity (==) against the layout's pairs to find its builder,
        // which supplies the name, identifier, serialization and defaults. An overlay that is not
        // in the editor's layout throws IllegalStateException before any document is created.
        AbstractDecorationOverlayBuilder<?> builder = editor.layout.decorationOverlays.stream().filter(o -> o.getSecond() == overlay).map(Pair::getFirst).findFirst()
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
     * The background type is registered first so the reference section can describe it. Unlike the
     * filtered list in export, a background passed in directly can be written with "Shown" set to
     * no.
     */
    private static void writeMenuBackground(@NotNull AiExportWriter writer, @NotNull MenuBackground<?> background, @NotNull AiExportDefaults defaults, @NotNull AiExportReferences references) {
        references.addBackgroundType(background.builder);
        writer.heading(3, "Background: " + AiExportText.safe(() -> AiExportText.plain(background.builder.getDisplayName()), background.builder.getIdentifier()) + " (" + AiExportWriter.inlineCode(background.builder.getIdentifier()) + ")");
        writer.fieldText("Shown", AiExportText.yesNo(Boolean.TRUE.equals(background.showBackground.get())));
        PropertyContainer serialized = background.builder._serializeBackground(background);
        // When the builder serializes to null, only the heading and the Shown field are written.
        if (serialized == null) return;
        // Serialized properties are compared against the defaults of this background type; keys
        // already written above, such as background_type, are excluded so they do not appear
        // twice.
        SerializedObjectAiExporter.write(writer, SerializedObjectAiExporter.analyze(serialized, defaults.forBackground(background.builder), BACKGROUND_KEYS_SHOWN_ELSEWHERE), references, background);
    }

    /**
     * Works like writeMenuBackground, except that the result of _serialize goes straight to
     * SerializedObjectAiExporter.analyze without a null check.
     */
    private static void writeDecorationOverlay(@NotNull AiExportWriter writer, @NotNull AbstractDecorationOverlayBuilder<?> builder, @NotNull AbstractDecorationOverlay<?> overlay, @NotNull AiExportDefaults defaults, @NotNull AiExportReferences references) {
        references.addDecorationOverlayType(builder);
        writer.heading(3, "Decoration Overlay: " + AiExportText.safe(() -> AiExportText.plain(builder.getDisplayName()), builder.getIdentifier()) + " (" + AiExportWriter.inlineCode(builder.getIdentifier()) + ")");
        writer.fieldText("Shown", AiExportText.yesNo(Boolean.TRUE.equals(overlay.showOverlay.get())));
        SerializedObjectAiExporter.write(writer, SerializedObjectAiExporter.analyze(builder._serialize(overlay), defaults.forDecorationOverlay(builder), DECORATION_OVERLAY_KEYS_SHOWN_ELSEWHERE), references, overlay);
    }

    private static void writeSettings(@NotNull AiExportWriter writer, @NotNull Layout layout, @Nullable LayoutEditorScreen editor, @NotNull AiExportReferences references) {
        // A freshly constructed Layout is the baseline for default values. Fields compared against
        // it are only written when they differ; other optional fields are written when they are
        // set, true or non-zero.
        Layout defaults = new Layout();

        writer.field("Layout name", layout.getLayoutName());
        // With no layout file, the value is null and the note "not saved yet" explains its
        // absence.
        writer.field("Layout file", (layout.layoutFile != null) ? AiExportText.path(layout.layoutFile) : null, (layout.layoutFile == null) ? "not saved yet" : null);
        writer.fieldText("Applies to", describeTarget(layout));
        writer.fieldText("Enabled", AiExportText.yesNo(layout.isEnabled()));
        if (editor != null) writer.fieldText("Has unsaved changes in the editor", AiExportText.yesNo(editor.unsavedChanges));
        if (layout.layoutIndex != defaults.layoutIndex) {
            writer.field("Layout index", layout.layoutIndex, "when more layouts are active on a screen, they get applied from low to high index");
        }
        // The random group and the first-time clause are only described while random mode is on.
        // Otherwise randomGroup and randomOnlyFirstTime are not written at all.
        if (layout.randomMode) {
            writer.fieldText("Random mode", "on: only one random layout of the random group " + AiExportWriter.inlineCode(layout.randomGroup) + " is active at a time" + (layout.randomOnlyFirstTime ? ", and the random pick only happens the first time the screen opens" : ""));
        }
        // The whitelist and blacklist are only written for universal layouts, and each one only
        // when it is non-empty.
        if (layout.isUniversalLayout()) {
            if (!layout.universalLayoutMenuWhitelist.isEmpty()) writer.field("Only applies to these screens (whitelist)", String.join(", ", layout.universalLayoutMenuWhitelist));
            if (!layout.universalLayoutMenuBlacklist.isEmpty()) writer.field("Does not apply to these screens (blacklist)", String.join(", ", layout.universalLayoutMenuBlacklist));
        }
        if (layout.renderElementsBehindVanilla) writer.fieldText("Custom elements render behind vanilla widgets", "yes");
        if (layout.forcedScale != defaults.forcedScale) writer.field("Forced GUI scale", layout.forcedScale);
        // Both dimensions must be non-zero. For example, 1920 and 1080 give "1920x1080", while
        // 1920 and 0 write nothing.
        if ((layout.autoScalingWidth != 0) && (layout.autoScalingHeight != 0)) writer.field("Auto scaling base size", layout.autoScalingWidth + "x" + layout.autoScalingHeight);
        if (layout.customMenuTitle != null) writer.field("Custom menu title", layout.customMenuTitle);

        writeAudio(writer, "Audio when the screen opens", layout.openAudio, layout.openAudioVolume, layout.openAudioSoundChannel.method_14840());
        writeAudio(writer, "Audio when the screen closes", layout.closeAudio, layout.closeAudioVolume, layout.closeAudioSoundChannel.method_14840());

        if (layout.preserveBackgroundAspectRatio != defaults.preserveBackgroundAspectRatio) writer.fieldText("Keep aspect ratio of background", AiExportText.yesNo(layout.preserveBackgroundAspectRatio));
        if (layout.showScreenBackgroundOverlayOnCustomBackground != defaults.showScreenBackgroundOverlayOnCustomBackground) {
            writer.fieldText("Show the dark screen overlay on custom backgrounds", AiExportText.yesNo(layout.showScreenBackgroundOverlayOnCustomBackground));
        }
        if (layout.applyVanillaBackgroundBlur != defaults.applyVanillaBackgroundBlur) writer.fieldText("Apply vanilla background blur", AiExportText.yesNo(layout.applyVanillaBackgroundBlur));

        writeTexture(writer, "Scroll list header texture", layout.scrollListHeaderTexture);
        writeTexture(writer, "Scroll list footer texture", layout.scrollListFooterTexture);
        if (layout.repeatScrollListHeaderTexture != defaults.repeatScrollListHeaderTexture) writer.fieldText("Repeat scroll list header texture", AiExportText.yesNo(layout.repeatScrollListHeaderTexture));
        if (layout.repeatScrollListFooterTexture != defaults.repeatScrollListFooterTexture) writer.fieldText("Repeat scroll list footer texture", AiExportText.yesNo(layout.repeatScrollListFooterTexture));
        if (layout.preserveScrollListHeaderFooterAspectRatio != defaults.preserveScrollListHeaderFooterAspectRatio) {
            writer.fieldText("Keep aspect ratio of scroll list header and footer", AiExportText.yesNo(layout.preserveScrollListHeaderFooterAspectRatio));
        }
        if (layout.renderScrollListHeaderShadow != defaults.renderScrollListHeaderShadow) writer.fieldText("Scroll list header shadow", AiExportText.yesNo(layout.renderScrollListHeaderShadow));
        if (layout.renderScrollListFooterShadow != defaults.renderScrollListFooterShadow) writer.fieldText("Scroll list footer shadow", AiExportText.yesNo(layout.renderScrollListFooterShadow));

        // Passes true to RequirementAiExporter.writeContainer, and only when the container has at
        // least one requirement.
        if (!layout.layoutWideRequirementContainer.isEmpty()) {
            RequirementAiExporter.writeContainer(writer, "Layout-wide requirements (the whole layout is only active while they are met)", layout.layoutWideRequirementContainer, references, true);
        }

        writeScript(writer, "Actions when the screen opens", layout.openScreenExecutableBlocks, references);
        writeScript(writer, "Actions when the screen closes", layout.closeScreenExecutableBlocks, references);

        // Null entries in layerGroups are filtered out first. A group with a null name is labeled
        // "Unnamed group".
        List<Layout.LayerGroup> groups = layout.layerGroups.stream().filter(Objects::nonNull).toList();
        if (!groups.isEmpty()) {
            writer.bullet("**Layer groups** (only organize elements in the editor):");
            writer.nested(() -> groups.forEach(group -> writer.field((group.name != null) ? group.name : "Unnamed group", String.join(", ", group.elementInstanceIdentifiers), "identifiers of the elements in it")));
        }
    }

    private static void writeScript(@NotNull AiExportWriter writer, @NotNull String label, @NotNull List<GenericExecutableBlock> scripts, @NotNull AiExportReferences references) {
        // Only the first executable block of the list is exported. Nothing is written when the
        // list is empty or when that first block has no executables, so an empty script produces
        // no label.
        if (scripts.isEmpty() || scripts.get(0).getExecutables().isEmpty()) return;
        writer.bullet("**" + label + ":**");
        writer.nested(() -> ActionScriptAiExporter.writeScript(writer, scripts.get(0), references));
    }

    /**
     * A null resource writes nothing, so volume and channel are not shown on their own. For
     * example, volume 0.5 gives the note "volume 0.5, sound channel " followed by the channel
     * text.
     */
    private static void writeAudio(@NotNull AiExportWriter writer, @NotNull String label, @Nullable ResourceSupplier<?> audio, float volume, @NotNull String channel) {
        if (audio == null) return;
        writer.field(label, audio.getSourceWithPrefix(), "volume " + volume + ", sound channel " + channel);
    }

    private static void writeTexture(@NotNull AiExportWriter writer, @NotNull String label, @Nullable ResourceSupplier<?> texture) {
        // Skipped when no texture is set, so a missing header or footer texture leaves no line.
        if (texture == null) return;
        writer.field(label, texture.getSourceWithPrefix());
    }

    @NotNull
    static String describeTarget(@NotNull Layout layout) {
        if (layout.isUniversalLayout()) return "all screens (universal layout)";
        return "the screen " + AiExportWriter.inlineCode(String.valueOf(layout.screenIdentifier));
    }

    /**
     * Maps the instance identifiers of the elements of the active screen customization layer to
     * those elements. When no layer is active, every identifier resolves to null.
     */
    @NotNull
    private static Function<String, Object> buildActiveLayerLookup() {
        // The map is filled once when this method runs, so elements added to the layer later are
        // not found. If two elements share an instance identifier, the one visited last replaces
        // the earlier one.
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getActiveLayer();
        if (layer == null) return identifier -> null;
        Map<String, Object> elements = new HashMap<>();
        for (AbstractElement element : layer.allElements) {
            elements.put(element.getInstanceIdentifier(), element);
        }
        return elements::get;
    }

    @NotNull
    private static Function<String, Object> buildEditorLookup(@NotNull LayoutEditorScreen editor) {
        // Unlike the active-layer lookup, this one asks the editor on every call, so it reflects
        // the editor's elements at the moment the writer resolves an identifier. Unknown
        // identifiers yield null.
        return identifier -> {
            AbstractEditorElement<?, ?> editorElement = editor.getElementByInstanceIdentifier(identifier);
            return (editorElement != null) ? editorElement.element : null;
        };
    }

}
