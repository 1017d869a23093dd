/*
 * Base for each element type's builder: it makes default elements, wraps them for the editor, and
 * turns elements into saved value blocks and back. The internal methods own the shared steps and
 * call the type's abstract hooks in a fixed order. Any exception becomes a logged error and a null
 * result, so callers get null instead of an exception.
 */
package de.ixlevia.fancymenu.customization.element;

import de.ixlevia.fancymenu.customization.element.anchor.ElementAnchorPoint;
import de.ixlevia.fancymenu.customization.element.anchor.ElementAnchorPoints;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;
import de.ixlevia.fancymenu.util.MathUtils;
import net.minecraft.network.chat.Component;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds, saves and loads the elements of one type.
 *
 * @param <E> The element type
 * @param <L> The type of the element's editor element
 */
public abstract class ElementBuilder<E extends AbstractElement, L extends AbstractEditorElement<?, ?>> {

    private static final Logger LOGGER = LogManager.getLogger();

    @NotNull
    private final String identifier;

    public ElementBuilder(@NotNull String identifier) {
        // The identifier is written as element_type on save.
        this.identifier = identifier;
    }

    /** The element type's identifier, saved as the element's type. */
    @NotNull
    public String getIdentifier() {
        return this.identifier;
    }

    /** A new element of this type, as placed by the user. */
    @NotNull
    public abstract E buildDefaultInstance();

    /** Builds the element from its saved values; the common values are read by {@link #deserializeElementInternal}. */
    public abstract E deserializeElement(@NotNull SerializedElement serialized);

    /** Writes the type's own values; the common values are written by {@link #serializeElementInternal}. */
    protected abstract SerializedElement serializeElement(@NotNull E element, @NotNull SerializedElement serializeTo);

    @NotNull
    public abstract L wrapIntoEditorElement(@NotNull E element, @NotNull LayoutEditorScreen editor);

    @NotNull
    public abstract Component getDisplayName(@Nullable AbstractElement element);

    @Nullable
    public abstract Component[] getDescription(@Nullable AbstractElement element);

    public boolean isDeprecated() {
        return false;
    }

    /**
     * Builds the element from its saved values: the type's own values, the element's properties
     * and the values every element has.
     *
     * @return The element, or null if it failed to build
     */
    @Nullable
    public E deserializeElementInternal(@NotNull SerializedElement values) {
        try {
            // The type's own values come first, and the common values below then overwrite
            // whatever the type set on the shared fields.
            E element = this.deserializeElement(values);
            // A type may return null to decline, and that null is passed on without logging.
            if (element == null) return null;
            String identifier = values.getValue("instance_identifier");
            if (identifier != null) element.setInstanceIdentifier(identifier);
            // Set even when absent, so a missing value clears any name the type set.
            element.customElementLayerName = values.getValue("custom_element_layer_name");
            ElementAnchorPoint anchor = ElementAnchorPoints.getAnchorPointByName(values.getValue("anchor_point"));
            // An unknown or missing anchor name keeps the anchor the element already has.
            if (anchor != null) element.anchorPoint = anchor;
            element.anchorPointElementIdentifier = values.getValue("anchor_point_element");
            element.parentContainerIdentifier = values.getValue("parent_container");
            // Missing or non-numeric values keep the element's current value; an x of "abc" leaves
            // posOffsetX as it was.
            element.posOffsetX = parseInt(values.getValue("x"), element.posOffsetX);
            element.posOffsetY = parseInt(values.getValue("y"), element.posOffsetY);
            element.baseWidth = parseInt(values.getValue("width"), element.baseWidth);
            element.baseHeight = parseInt(values.getValue("height"), element.baseHeight);
            // Only the exact text true turns these on; anything else, a missing value included,
            // turns them off.
            element.stretchX = "true".equals(values.getValue("stretch_x"));
            element.stretchY = "true".equals(values.getValue("stretch_y"));
            element.layerHiddenInEditor = "true".equals(values.getValue("layer_hidden_in_editor"));
            String requirementsIdentifier = values.getValue("element_loading_requirement_container_identifier");
            // All saved requirement containers are read and the one with the saved identifier is
            // taken. If none matches, or no identifier was saved, the element keeps its default
            // container.
            RequirementContainer.deserializeAll(values).stream().filter(c -> c.identifier.equals(requirementsIdentifier)).findFirst().ifPresent(c -> element.requirementContainer = c);
            element.deserializeProperties(values);
            // Called last, so it sees the common values and the properties.
            element.afterConstruction();
            return element;
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to build an element of type '" + this.identifier + "'!", ex);
            return null;
        }
    }

    /**
     * Saves the element: the values every element has, its properties and the type's own values.
     *
     * @return The saved values, or null if the element failed to save
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public SerializedElement serializeElementInternal(@NotNull AbstractElement element) {
        try {
            SerializedElement serialized = new SerializedElement();
            // The common values are written first, then the requirement containers into the same
            // block, then the properties, and the type's hook last; the hook's return value is the
            // result.
            serialized.putProperty("element_type", this.identifier);
            serialized.putProperty("instance_identifier", element.getInstanceIdentifier());
            serialized.putProperty("custom_element_layer_name", element.customElementLayerName);
            serialized.putProperty("anchor_point", element.anchorPoint.getName());
            serialized.putProperty("anchor_point_element", element.anchorPointElementIdentifier);
            serialized.putProperty("parent_container", element.parentContainerIdentifier);
            serialized.putProperty("x", element.posOffsetX);
            serialized.putProperty("y", element.posOffsetY);
            serialized.putProperty("width", element.baseWidth);
            serialized.putProperty("height", element.baseHeight);
            serialized.putProperty("stretch_x", element.stretchX);
            serialized.putProperty("stretch_y", element.stretchY);
            serialized.putProperty("layer_hidden_in_editor", element.layerHiddenInEditor);
            // This identifier lets loading pick this container out of all the containers written
            // alongside it.
            serialized.putProperty("element_loading_requirement_container_identifier", element.requirementContainer.identifier);
            element.requirementContainer.serializeToExistingPropertyContainer(serialized);
            element.serializeProperties(serialized);
            // The cast is unchecked, so the element passed in must be of this builder's type E.
            return this.serializeElement((E) element, serialized);
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to save an element of type '" + this.identifier + "'!", ex);
            return null;
        }
    }

    /** The saved number, or the fallback if the text is no number. */
    public static int parseInt(@Nullable String text, int fallback) {
        // "42" gives 42 and "abc" gives the fallback; the text is trimmed before parsing.
        return MathUtils.isInteger(text) ? Integer.parseInt(text.trim()) : fallback;
    }

}
