/*
 * Turns serialized layout elements into markdown sections of an export document. writeElements
 * walks the element property containers and resolves each builder with getBuilder. It runs
 * SerializedObjectAiExporter.analyze against that type's defaults, with the keys the header fields
 * already cover left out. Each element is then either counted as skipped or given a numbered
 * heading followed by writeElement, which prints type, identifier, user name, anchor and parent
 * container before handing the other properties to SerializedObjectAiExporter.write. Build the
 * componentNames map with buildNames over the same list, so anchor and container references
 * resolve to readable names instead of "not in this layout".
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.aiexport.AiExportDefaults;
import de.ixlevia.fancymenu.customization.aiexport.AiExportReferences;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.element.anchor.ElementAnchorPoints;
import de.ixlevia.fancymenu.customization.element.elements.button.vanillawidget.VanillaWidgetElementBuilder;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders elements (the things layouts add to screens) to text.
 */
public final class ElementAiExporter {

    /** The intro paragraph, shown where the elements of a screen start. */
    static final String ELEMENTS_INTRO = "Elements are the things layouts add to screens or change on screens, like buttons, texts and images. Elements get positioned relative to their anchor point (a corner, edge or the center of the screen, another element, or the original position of a vanilla widget), with `x` and `y` as offset. Their properties only list what differs from the defaults of their type.";

    /**
     * Keys read straight from the serialized element; all five are also in both SHOWN_ELSEWHERE
     * sets, so they never appear twice in the output.
     */
    private static final String KEY_TYPE = "element_type";
    private static final String KEY_IDENTIFIER = "instance_identifier";
    private static final String KEY_CUSTOM_NAME = "custom_element_layer_name";
    private static final String KEY_ANCHOR_POINT = "anchor_point";
    private static final String KEY_ANCHOR_ELEMENT = "anchor_point_element";
    /**
     * Keys kept out of the generic property listing; writeElement and writeAnchor print type,
     * identifier, custom name, anchor and parent container as their own fields.
     */
    private static final Set<String> SHOWN_ELSEWHERE = Set.of(
            KEY_TYPE, KEY_IDENTIFIER, KEY_CUSTOM_NAME, KEY_ANCHOR_POINT, KEY_ANCHOR_ELEMENT,
            "parent_container", "layer_hidden_in_editor", "in_editor_color");
    /**
     * With the vanilla anchor, writeAnchor notes that the widget keeps its original position and
     * size, so x, y, width and height are left out of the listing as well.
     */
    private static final Set<String> SHOWN_ELSEWHERE_VANILLA_ANCHOR = Set.of(
            KEY_TYPE, KEY_IDENTIFIER, KEY_CUSTOM_NAME, KEY_ANCHOR_POINT, KEY_ANCHOR_ELEMENT,
            "parent_container", "layer_hidden_in_editor", "in_editor_color", "x", "y", "width", "height");

    private ElementAiExporter() {
    }

    /**
     * Renders a list of elements, and returns how many were skipped.
     *
     * @param skipUntouched Skips elements that only have default values and are not anchored to another element.
     * @param headingPrefix The text that is placed in front of the number of every element headline. The number counts the rendered elements of this list, starting at 1.
     */
    public static int writeElements(@NotNull AiExportWriter writer, @NotNull List<? extends PropertyContainer> elements,
                                    @NotNull Map<String, String> componentNames, @NotNull AiExportDefaults defaults,
                                    @NotNull AiExportReferences references, @NotNull Function<String, Object> objectLookup,
                                    boolean skipUntouched, @NotNull String headingPrefix) {
        // number only grows for written elements, so headings stay consecutive: with three
        // elements and the second skipped, the headings are 1 and 2 and the method returns 1.
        int skipped = 0;
        int number = 1;
        for (PropertyContainer element : elements) {
            ElementBuilder<?, ?> builder = getBuilder(element);
            // An unregistered type has no builder, so it is compared against UNKNOWN defaults
            // instead of the defaults of its type.
            SerializedObjectAiExporter.Analysis analysis = SerializedObjectAiExporter.analyze(element,
                    (builder != null) ? defaults.forElement(builder) : AiExportDefaults.TypeDefaults.UNKNOWN,
                    isAnchoredToVanilla(element) ? SHOWN_ELSEWHERE_VANILLA_ANCHOR : SHOWN_ELSEWHERE);
            // An element anchored to another element is always written, even with only default
            // values, so its anchor relation still appears.
            if (skipUntouched && analysis.isUntouched() && !isAnchoredToOtherElement(element)) {
                skipped++;
                continue;
            }
            String identifier = element.getValue(KEY_IDENTIFIER);
            writer.heading(3, headingPrefix + " " + number + ": " + describeName(element, builder));
            // The live object is looked up by identifier; an element without identifier gets null,
            // and objectLookup may return null too.
            writeElement(writer, element, builder, analysis, componentNames, references,
                    (identifier != null) ? objectLookup.apply(identifier) : null);
            number++;
        }
        return skipped;
    }

    /**
     * Renders a single element (the headline has to be written by the caller).
     */
    public static void writeElement(@NotNull AiExportWriter writer, @NotNull PropertyContainer serializedElement,
                                    @Nullable ElementBuilder<?, ?> builder, @NotNull SerializedObjectAiExporter.Analysis analysis,
                                    @NotNull Map<String, String> componentNames, @NotNull AiExportReferences references,
                                    @Nullable Object liveObject) {
        // typeId is only needed for the unregistered case, where the raw type string is all that
        // is known.
        String typeId = serializedElement.getValue(KEY_TYPE);
        if (builder != null) {
            // Registering the type with references lets the document link or list the element
            // types that were used.
            references.addElementType(builder);
            writer.fieldText("Type", typeName(builder) + " (" + AiExportWriter.inlineCode(builder.getIdentifier()) + ")");
        } else {
            writer.field("Type", typeId, "this type is not registered, so the add-on that adds it is probably missing");
        }
        writer.field("Identifier", serializedElement.getValue(KEY_IDENTIFIER));
        String customName = serializedElement.getValue(KEY_CUSTOM_NAME);
        if (customName != null) {
            writer.field("Name set by the user", customName);
        }
        // Writes nothing when the element has no anchor point key.
        writeAnchor(writer, serializedElement, componentNames);
        String parentContainer = serializedElement.getValue("parent_container");
        if (parentContainer != null) {
            // The container is described by name through componentNames, falling back to its
            // identifier when it is not in the list.
            writer.fieldText("Inside the container element", describeReference(parentContainer, componentNames));
        }
        SerializedObjectAiExporter.write(writer, analysis, references, liveObject);
    }

    /**
     * Maps the identifiers of the elements to readable names.
     *
     * @return Identifier -> human readable name.
     */
    public static @NotNull Map<String, String> buildNames(@NotNull List<? extends PropertyContainer> elements) {
        // Elements without identifier are left out, so references to them show as "(not in this
        // layout)"; with duplicate identifiers the later element's name wins.
        Map<String, String> names = new HashMap<>();
        for (PropertyContainer element : elements) {
            String identifier = element.getValue(KEY_IDENTIFIER);
            if (identifier != null) {
                names.put(identifier, describeName(element, getBuilder(element)));
            }
        }
        return names;
    }

    /**
     * The builder of a serialized element. Handles the vanilla widget element separately.
     */
    public static @Nullable ElementBuilder<?, ?> getBuilder(@NotNull PropertyContainer serializedElement) {
        String typeId = serializedElement.getValue(KEY_TYPE);
        if (typeId == null) {
            return null;
        }
        // The vanilla widget builder is matched here directly, without going through
        // ElementRegistry.
        if (VanillaWidgetElementBuilder.INSTANCE.getIdentifier().equals(typeId)) {
            return VanillaWidgetElementBuilder.INSTANCE;
        }
        // A null result marks the type as unregistered, which writeElement and describeName handle
        // separately.
        return ElementRegistry.getBuilder(typeId);
    }

    private static void writeAnchor(@NotNull AiExportWriter writer, @NotNull PropertyContainer serializedElement,
                                    @NotNull Map<String, String> componentNames) {
        String anchorPoint = serializedElement.getValue(KEY_ANCHOR_POINT);
        if (anchorPoint == null) {
            return;
        }
        // ELEMENT anchors add the target's name, or "(none set)" when the anchor element key is
        // missing.
        if (ElementAnchorPoints.ELEMENT.getName().equals(anchorPoint)) {
            String anchorElement = serializedElement.getValue(KEY_ANCHOR_ELEMENT);
            writer.field("Anchor point", anchorPoint, "anchored to the element " + ((anchorElement != null) ? describeReference(anchorElement, componentNames) : "(none set)"));
            return;
        }
        if (ElementAnchorPoints.VANILLA.getName().equals(anchorPoint)) {
            writer.field("Anchor point", anchorPoint, "keeps the original position and size of the vanilla widget");
            return;
        }
        // Any other anchor point, such as a corner, edge or the center, is printed as its raw name
        // without a note.
        writer.field("Anchor point", anchorPoint);
    }

    private static @NotNull String describeReference(@NotNull String identifier, @NotNull Map<String, String> componentNames) {
        String name = componentNames.get(identifier);
        // Example: if componentNames maps "abc" to a name, that name is returned; otherwise the
        // result is `abc` (not in this layout).
        return (name != null) ? name : (AiExportWriter.inlineCode(identifier) + " (not in this layout)");
    }

    /**
     * Example: custom name Play, type Button, identifier abc gives "Play" (Button, `abc`); without
     * a custom name it gives Button `abc`. An unregistered element without a type key shows the
     * type as "null".
     */
    private static @NotNull String describeName(@NotNull PropertyContainer serializedElement, @Nullable ElementBuilder<?, ?> builder) {
        String identifier = serializedElement.getValue(KEY_IDENTIFIER);
        String customName = serializedElement.getValue(KEY_CUSTOM_NAME);
        String type = (builder != null) ? typeName(builder) : String.valueOf(serializedElement.getValue(KEY_TYPE));
        String identifierPart = (identifier != null) ? AiExportWriter.inlineCode(identifier) : "no identifier";
        if (customName != null) {
            return "\"" + customName + "\" (" + type + ", " + identifierPart + ")";
        }
        return type + " " + identifierPart;
    }

    private static @NotNull String typeName(@NotNull ElementBuilder<?, ?> builder) {
        // The display name is requested with a null argument; AiExportText.safe falls back to the
        // builder's identifier when that does not yield a name.
        return AiExportText.safe(() -> AiExportText.plain(builder.getDisplayName(null)), builder.getIdentifier());
    }

    /**
     * Picks the larger SHOWN_ELSEWHERE set in writeElements.
     */
    private static boolean isAnchoredToVanilla(@NotNull PropertyContainer serializedElement) {
        return ElementAnchorPoints.VANILLA.getName().equals(serializedElement.getValue(KEY_ANCHOR_POINT));
    }

    /**
     * Used to keep untouched elements that are anchored to another element.
     */
    private static boolean isAnchoredToOtherElement(@NotNull PropertyContainer serializedElement) {
        return ElementAnchorPoints.ELEMENT.getName().equals(serializedElement.getValue(KEY_ANCHOR_POINT));
    }

}
