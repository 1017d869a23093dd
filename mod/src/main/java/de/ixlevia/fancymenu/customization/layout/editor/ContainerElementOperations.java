package de.ixlevia.fancymenu.customization.layout.editor;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.SerializedElement;
import de.ixlevia.fancymenu.customization.element.anchor.ElementAnchorPoints;
import de.ixlevia.fancymenu.customization.element.container.ContainerEditorElement;
import de.ixlevia.fancymenu.customization.element.container.ElementContainer;
import de.ixlevia.fancymenu.customization.element.container.ElementContainerHierarchy;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.layout.editor.widget.AbstractLayoutEditorWidget;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.Dialogs;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.message.MessageDialogStyle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Element and hierarchy operations of the layout editor that involve containers: expanding selections with their descendants, deleting elements, moving elements out of and between
 * containers, detaching anchors across container borders and refreshing everything after the hierarchy changed.
 */
public class ContainerElementOperations {

    /**
     * Serialized key of an element's own identifier; "parent_container" values refer to other
     * elements by this identifier.
     */
    private static final String INSTANCE_IDENTIFIER_KEY = "instance_identifier";

    /**
     * Pixels from the drop area's top-left corner; a drop area at (100, 40) places the element at
     * (106, 46).
     */
    private static final int VISIBLE_PLACEMENT_INSET = 6;

    @NotNull
    protected final LayoutEditorScreen editor;

    /**
     * Scratch bounds as left, top, right, bottom in screen coordinates, shared across calls, so
     * its contents only hold the values filled in right before a check.
     */
    protected final int[] box = new int[4];

    public ContainerElementOperations(@NotNull LayoutEditorScreen editor) {
        this.editor = editor;
    }

    /**
     * Returns the given elements together with all normal-layer editor elements that are inside one of them, in the layer order of the normal editor elements.
     */
    @NotNull
    public List<AbstractEditorElement<?, ?>> withDescendants(@NotNull Collection<AbstractEditorElement<?, ?>> elements) {
        // Iterating the normal editor elements first keeps the result in their layer order, and
        // each of them is added at most once.
        List<AbstractEditorElement<?, ?>> all = new ArrayList<>();
        for (AbstractEditorElement<?, ?> e : this.editor.normalEditorElements) {
            if (elements.contains(e) || isInAnyOf(e, elements)) {
                all.add(e);
            }
        }
        // Given elements that aren't part of the normal editor elements get appended at the end
        for (AbstractEditorElement<?, ?> e : elements) {
            // Skips duplicates in the given collection and elements already picked up by the first
            // loop.
            if (!all.contains(e)) {
                all.add(e);
            }
        }
        return all;
    }

    protected boolean isInAnyOf(@NotNull AbstractEditorElement<?, ?> element, @NotNull Collection<AbstractEditorElement<?, ?>> containers) {
        // Elements without a parent container can't be inside any of the given containers, so skip the hierarchy check for them
        if (element.element.getParentContainer() == null) return false;
        for (AbstractEditorElement<?, ?> e : containers) {
            // Only given elements whose element is an ElementContainer count as containers; all
            // others are ignored here.
            if ((e.element instanceof ElementContainer container) && ElementContainerHierarchy.isInContainer(element.element, container)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the nearest sibling of the given element, that means the next element above or below it in the layer order that is inside the same container.
     *
     * @param above True to look for a sibling above the element, false for one below it.
     */
    @Nullable
    public AbstractEditorElement<?, ?> getSibling(@NotNull AbstractEditorElement<?, ?> element, boolean above) {
        List<AbstractEditorElement<?, ?>> elements = this.editor.normalEditorElements;
        ElementContainer container = element.element.getParentContainer();
        // An element that isn't among the normal editor elements has no siblings.
        int index = elements.indexOf(element);
        if (index < 0) return null;
        // A higher index is a higher layer, so "above" walks toward the end of the list.
        int step = above ? 1 : -1;
        for (int i = index + step; i >= 0 && i < elements.size(); i += step) {
            // Identity comparison, so for a top-level element (null container) any other top-level
            // element is a sibling. With [A, B in C, C, D in C], the sibling above B is D, because
            // C itself is top-level.
            if (elements.get(i).element.getParentContainer() == container) {
                return elements.get(i);
            }
        }
        return null;
    }

    /**
     * Assigns a new instance identifier to all given element values (including references to parent containers), so they can be pasted next to their originals without identifier
     * clashes.
     *
     * @param copies The values of the elements to assign new identifiers to. The identifiers inside the values get modified.
     */
    public static void assignNewIdentifiers(@NotNull Collection<SerializedElement> copies, @NotNull Supplier<String> identifiers) {
        // Two passes are needed because a child may come before its parent container in the
        // collection, so all old-to-new mappings must exist before references get rewritten.
        Map<String, String> newIdentifiers = new HashMap<>();
        for (SerializedElement copy : copies) {
            String newIdentifier = identifiers.get();
            String oldIdentifier = copy.getValue(INSTANCE_IDENTIFIER_KEY);
            // A copy without an old identifier still gets a new one, but nothing can refer to it.
            // If two copies share an old identifier, the later new one wins in the map.
            if (oldIdentifier != null) newIdentifiers.put(oldIdentifier, newIdentifier);
            copy.putProperty(INSTANCE_IDENTIFIER_KEY, newIdentifier);
        }
        for (SerializedElement copy : copies) {
            String container = copy.getValue("parent_container");
            // References to containers outside the copied set stay unchanged, so the copy remains
            // in the original container.
            if ((container != null) && newIdentifiers.containsKey(container)) {
                copy.putProperty("parent_container", newIdentifiers.get(container));
            }
        }
    }

    /**
     * Deletes all given elements. If they contain other elements, the user first gets asked whether to delete those as well or to keep them.
     */
    public void deleteElements(@NotNull List<AbstractEditorElement<?, ?>> elements) {
        // An empty list neither saves a snapshot nor refreshes anything.
        if (elements.isEmpty()) return;
        List<AbstractEditorElement<?, ?>> contents = new ArrayList<>();
        for (AbstractEditorElement<?, ?> descendant : this.withDescendants(elements)) {
            if (!elements.contains(descendant)) contents.add(descendant);
        }
        // The snapshot is saved before deleting, so one undo step restores everything.
        if (contents.isEmpty()) {
            this.editor.history.saveSnapshot();
            this.delete(elements);
            return;
        }
        Dialogs.openMessageWithCallback(
                Component.translatable("fancymenu.editor.containers.delete.confirm", new Object[]{String.valueOf(contents.size())}),
                MessageDialogStyle.WARNING,
                deleteContents -> {
                    // Returns without a snapshot, so nothing changes and no undo step is added.
                    if (!deleteContents) return;
                    this.editor.history.saveSnapshot();
                    List<AbstractEditorElement<?, ?>> all = new ArrayList<>(elements);
                    all.addAll(contents);
                    this.delete(all);
                })
                .setAcceptLabel(Component.translatable("fancymenu.editor.containers.delete.contents"))
                .setAlternative(Component.translatable("fancymenu.editor.containers.delete.keep_contents"), () -> {
                    // One snapshot covers both the moves and the deletion.
                    this.editor.history.saveSnapshot();
                    for (AbstractEditorElement<?, ?> content : contents) {
                        ElementContainer parent = content.element.getParentContainer();
                        // Only contents whose direct parent is being deleted get moved; contents
                        // of a surviving nested container stay where they are.
                        if ((parent != null) && isAmong(parent, elements)) {
                            this.moveToContainerVisibly(content, this.findSurvivingContainer(parent, elements));
                        }
                    }
                    this.delete(elements);
                });
    }

    protected void delete(@NotNull List<AbstractEditorElement<?, ?>> elements) {
        for (AbstractEditorElement<?, ?> e : elements) {
            e.deleteElement();
        }
        // Refreshes once after all deletions rather than per element.
        this.refreshAfterChange();
    }

    protected boolean isAmong(@NotNull ElementContainer container, @NotNull List<AbstractEditorElement<?, ?>> elements) {
        for (AbstractEditorElement<?, ?> e : elements) {
            // Identity comparison against the container's own element.
            if (e.element == container.getContainerElement()) return true;
        }
        return false;
    }

    /**
     * Returns the first container that the given container gets emptied into when it gets deleted, which is the container its container element sits in (possibly null). Containers
     * that are among the deleted elements as well are skipped.
     */
    @Nullable
    protected ElementContainer findSurvivingContainer(@NotNull ElementContainer container, @NotNull List<AbstractEditorElement<?, ?>> deleted) {
        // If A contains B and B contains C, and A and B are both deleted, C's target is B's parent
        // A, which is deleted, then A's parent, null, so C ends up without a container.
        ElementContainer parent = container.getContainerElement().getParentContainer();
        while ((parent != null) && isAmong(parent, deleted)) {
            parent = parent.getContainerElement().getParentContainer();
        }
        return parent;
    }

    public void moveOutOfContainer(@NotNull AbstractEditorElement<?, ?> element) {
        ElementContainer container = element.element.getParentContainer();
        // A top-level element is left untouched and no snapshot is saved.
        if (container == null) return;
        this.editor.history.saveSnapshot();
        // The target is the container holding the former container, or none at the top level.
        this.moveToContainerVisibly(element, container.getContainerElement().getParentContainer());
        this.editor.normalEditorElements.remove(element);
        // Move the element to the end of the render list, so it is rendered on top of its former container
        this.editor.normalEditorElements.add(element);
        this.refreshAfterChange();
    }

    /**
     * Moves an element into the given container (or out of containers if the given container is null) and makes sure the element remains visible in the editor afterwards: if the
     * element isn't inside the shown area of the new container, it gets placed inside it, and if it is off-screen without a container, it gets moved to a visible position.
     */
    public void moveToContainerVisibly(@NotNull AbstractEditorElement<?, ?> element, @Nullable ElementContainer container) {
        ElementContainer oldContainer = element.element.getParentContainer();
        // Same container: nothing moves and no visibility check happens.
        if (oldContainer == container) return;
        // Top-left of the old container, or (0, 0) when there was none; used for the off-screen
        // case below.
        int fallbackX = (oldContainer != null) ? oldContainer.getContainerElement().getAbsoluteX() : 0;
        int fallbackY = (oldContainer != null) ? oldContainer.getContainerElement().getAbsoluteY() : 0;
        element.moveToContainer(container);
        // The shown-area check applies only when the target container's element is a container
        // editor element in this editor; otherwise the off-screen check below runs.
        if (this.editor.getElementByInstanceIdentifier((container != null) ? container.getContainerElement().getInstanceIdentifier() : "") instanceof ContainerEditorElement containerEditorElement) {
            // Bounds of the element in screen coordinates, checked against the container's shown area
            this.box[0] = element.getX();
            this.box[1] = element.getY();
            this.box[2] = this.box[0] + element.getWidth();
            this.box[3] = this.box[1] + element.getHeight();
            // A false result places the element at the drop area's top-left plus the inset.
            if (!container.clipToShownArea(this.box)) {
                element.moveToScreenPosition(containerEditorElement.getDropAreaX() + VISIBLE_PLACEMENT_INSET, containerEditorElement.getDropAreaY() + VISIBLE_PLACEMENT_INSET);
            }
        } else if ((element.getX() >= this.editor.width) || (element.getY() >= this.editor.height) || ((element.getX() + element.getWidth()) <= 0) || ((element.getY() + element.getHeight()) <= 0)) {
            element.moveToScreenPosition(Math.max(0, fallbackX), Math.max(0, fallbackY));
        }
    }

    public void detachAnchorsAcrossContainers() {
        for (AbstractEditorElement<?, ?> e : this.editor.getAllElements()) {
            // Only anchors to another element are checked; screen-edge anchors are left alone.
            if (e.element.anchorPoint != ElementAnchorPoints.ELEMENT) continue;
            AbstractElement anchor = e.element.getElementAnchorPointParent();
            // Elements whose anchor element can't be found keep their anchor.
            if ((anchor != null) && (anchor.getParentContainer() != e.element.getParentContainer())) {
                // The screen position is captured before changing the anchor and then restored, so
                // the element doesn't jump.
                int screenX = e.getX();
                int screenY = e.getY();
                e.element.anchorPoint = ElementAnchorPoints.TOP_LEFT;
                e.element.setAnchorPointElementIdentifier(null);
                e.moveToScreenPosition(screenX, screenY);
            }
        }
    }

    public void refreshAfterChange() {
        // Anchors are detached before the hierarchy and layer groups are rebuilt, and widgets
        // refresh last, after both.
        this.detachAnchorsAcrossContainers();
        this.editor.updateContainerHierarchy();
        this.editor.updateLayerGroupElementOrder();
        for (AbstractLayoutEditorWidget widget : this.editor.layoutEditorWidgets) {
            widget.refresh();
        }
    }

}
