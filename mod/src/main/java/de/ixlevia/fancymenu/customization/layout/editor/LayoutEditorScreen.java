/*
 * Runs the layout editor screen: builds editor elements from the layout's saved elements and keeps
 * them in one layer-ordered list. It turns mouse and key input into selection, dragging,
 * right-click menus, deletion and undo. buildEditorElements is the one place elements get built,
 * from the layout on the first init and from history snapshots later, and it always finishes with
 * updateContainerHierarchy and then updateLayerGroupElementOrder. Input goes first to the input
 * router widget, then to this screen's own handling. A drag records one history snapshot and hands
 * the dropped elements to the drag-drop handler on release.
 */
package de.ixlevia.fancymenu.customization.layout.editor;

import de.ixlevia.fancymenu.customization.aiexport.AiExportMenus;
import de.ixlevia.fancymenu.customization.aiexport.exporters.LayoutAiExporter;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.element.SerializedElement;
import de.ixlevia.fancymenu.customization.element.container.ContainerEditorElement;
import de.ixlevia.fancymenu.customization.element.container.ElementContainer;
import de.ixlevia.fancymenu.customization.element.container.ElementContainerLink;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.editor.widget.AbstractLayoutEditorWidget;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The layout editor: shows the elements of a layout as editor elements, lets the user select them,
 * move them (into and out of containers), open their right-click menus, delete them and undo changes.
 */
public class LayoutEditorScreen extends Screen {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set on each init and cleared on removal only while it still points at this instance, so an
     * older editor closing doesn't unset a newer one.
     */
    @Nullable
    private static LayoutEditorScreen currentInstance = null;

    @NotNull
    public final Layout layout;
    /** Every editor element, the children of containers included, in layer order (the last one is on top). */
    public final List<AbstractEditorElement<?, ?>> normalEditorElements = new ArrayList<>();
    public final List<AbstractLayoutEditorWidget> layoutEditorWidgets = new ArrayList<>();
    /**
     * The history reads and rebuilds this screen's element list, so both work on
     * normalEditorElements.
     */
    public final LayoutEditorHistory history = new LayoutEditorHistory(this);
    /** Whether the layout got changed in the editor since it was opened. */
    public boolean unsavedChanges = false;
    public final ContainerElementOperations containerOperations = new ContainerElementOperations(this);
    public final ContainerDragDropHandler containerDragDropHandler = new ContainerDragDropHandler(this);
    public final EditorElementInputRouter inputRouter = new EditorElementInputRouter(this);
    /**
     * The selection frozen at the start of a drag; it is non-empty only while a drag is in
     * progress.
     */
    protected final List<AbstractEditorElement<?, ?>> draggedElements = new ArrayList<>();
    protected boolean elementsBuilt = false;
    /** A left press on an element: dragging the mouse now moves the selected elements. */
    protected boolean pressedOnElement = false;
    /**
     * Integer mouse position the last drag step moved from, set on press and advanced by each
     * move.
     */
    protected int lastMouseX;
    protected int lastMouseY;

    public LayoutEditorScreen(@NotNull Layout layout) {
        super(Component.literal("Layout Editor"));
        this.layout = layout;
    }

    @Override
    protected void init() {
        currentInstance = this;
        // Building only on the first init keeps edits across resizes and runs onOpenScreen once
        // per editor.
        if (!this.elementsBuilt) {
            this.elementsBuilt = true;
            this.buildEditorElements(this.layout.serializedElements);
            this.normalEditorElements.forEach(e -> e.element.onOpenScreen());
        }
        // The router is added as a widget on each init, so the screen's default input handling
        // reaches it before the editor's own logic.
        this.addWidget(this.inputRouter);
    }

    @Override
    public void removed() {
        if (currentInstance == this) currentInstance = null;
    }

    /** The open layout editor, or null. */
    @Nullable
    public static LayoutEditorScreen getCurrentInstance() {
        return currentInstance;
    }

    /** Replaces the editor elements with ones built from the saved elements. */
    public void buildEditorElements(@NotNull List<SerializedElement> serializedElements) {
        // The replaced elements are told they are destroyed before the list is cleared.
        this.normalEditorElements.forEach(e -> e.element.onDestroyElement());
        this.normalEditorElements.clear();
        for (SerializedElement serialized : serializedElements) {
            String type = serialized.getValue("element_type");
            ElementBuilder<?, ?> builder = (type != null) ? ElementRegistry.getBuilder(type) : null;
            AbstractElement element = (builder != null) ? builder.deserializeElementInternal(serialized) : null;
            // Unknown types and failed builds both end up here; they are logged and left out, so a
            // later snapshot no longer contains them.
            if (element == null) {
                LOGGER.warn("[FANCYMENU] Layout editor: skipping an element of type '" + type + "' that failed to build.");
                continue;
            }
            this.normalEditorElements.add(wrapIntoEditorElement(builder, element));
        }
        // The order matters: the reordering reads each element's parent container, which
        // updateContainerHierarchy sets.
        this.updateContainerHierarchy();
        this.updateLayerGroupElementOrder();
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private <E extends AbstractElement> AbstractEditorElement<?, ?> wrapIntoEditorElement(@NotNull ElementBuilder<E, ?> builder, @NotNull AbstractElement element) {
        // The cast relies on the element having been built by this same builder, as it is in
        // buildEditorElements.
        AbstractEditorElement<?, ?> editorElement = builder.wrapIntoEditorElement((E) element, this);
        editorElement.init();
        // Each element's own menu gets an AI export entry that exports only that element.
        AiExportMenus.addExportSubMenu(editorElement.rightClickMenu, "ai_export", Component.translatable("fancymenu.ai_export.element"),
                () -> LayoutAiExporter.exportEditorElements(this, List.of(editorElement)));
        return editorElement;
    }

    /** The saved form of every editor element, in layer order. */
    @NotNull
    public List<SerializedElement> serializeElements() {
        List<SerializedElement> serialized = new ArrayList<>();
        for (AbstractEditorElement<?, ?> e : this.normalEditorElements) {
            // Each element is saved through its own builder. A null result is left out and the
            // rest keep layer order, so a restored snapshot stacks the same way.
            SerializedElement element = e.element.builder.serializeElementInternal(e.element);
            if (element != null) serialized.add(element);
        }
        return serialized;
    }

    /**
     * Links each element to the container it names and hands every container its children (and
     * their editor elements) in layer order.
     */
    public void updateContainerHierarchy() {
        Map<String, AbstractEditorElement<?, ?>> byIdentifier = new HashMap<>();
        // With duplicate instance identifiers, the later element wins the lookup.
        this.normalEditorElements.forEach(e -> byIdentifier.put(e.element.getInstanceIdentifier(), e));
        Map<AbstractEditorElement<?, ?>, List<AbstractEditorElement<?, ?>>> children = new IdentityHashMap<>();
        for (AbstractEditorElement<?, ?> e : this.normalEditorElements) {
            AbstractEditorElement<?, ?> parent = (e.element.parentContainerIdentifier != null) ? byIdentifier.get(e.element.parentContainerIdentifier) : null;
            // A parent that is missing, is the element itself, or isn't a container leaves the
            // element at top level with its link cleared.
            if ((parent != null) && (parent != e) && (parent.element instanceof ElementContainer container)) {
                // The link is only replaced when it points at another container, so an unchanged
                // parent keeps its existing link object.
                if (e.element.getParentContainer() != container) e.element.setContainerLink(new ElementContainerLink(container));
                // Children are collected in layer order because this loop walks
                // normalEditorElements from bottom to top.
                children.computeIfAbsent(parent, p -> new ArrayList<>()).add(e);
            } else {
                e.element.setContainerLink(null);
            }
        }
        for (AbstractEditorElement<?, ?> e : this.normalEditorElements) {
            if (!(e.element instanceof ElementContainer container)) continue;
            // A container with no children still gets an empty list, which clears any children it
            // had before.
            List<AbstractEditorElement<?, ?>> own = children.getOrDefault(e, List.of());
            container.setContainerChildren(own.stream().map(child -> (AbstractElement) child.element).toList());
            if (e instanceof ContainerEditorElement containerEditorElement) containerEditorElement.setChildEditorElements(own);
        }
    }

    /**
     * Keeps the layer groups together: each container is followed by its children (and theirs), which
     * keep their order. Elements that can't be reached from the top (a container inside its own
     * child) go on top.
     */
    public void updateLayerGroupElementOrder() {
        List<AbstractEditorElement<?, ?>> ordered = new ArrayList<>();
        for (AbstractEditorElement<?, ?> e : this.normalEditorElements) {
            // Example: [A (container), X, B (child of A)] becomes [A, B, X], since B is added
            // right after A and skipped later as a non-top element.
            if (e.element.getParentContainer() == null) this.addWithChildren(e, ordered);
        }
        for (AbstractEditorElement<?, ?> e : this.normalEditorElements) {
            // Elements reachable only through a cycle of containers are appended here in their old
            // relative order.
            if (!ordered.contains(e)) ordered.add(e);
        }
        this.normalEditorElements.clear();
        this.normalEditorElements.addAll(ordered);
    }

    private void addWithChildren(@NotNull AbstractEditorElement<?, ?> element, @NotNull List<AbstractEditorElement<?, ?>> addTo) {
        addTo.add(element);
        if (!(element.element instanceof ElementContainer container)) return;
        // Children are found by scanning the whole list, so they keep their current relative
        // order.
        for (AbstractEditorElement<?, ?> e : this.normalEditorElements) {
            if (e.element.getParentContainer() == container) this.addWithChildren(e, addTo);
        }
    }

    @NotNull
    public List<AbstractEditorElement<?, ?>> getAllElements() {
        return new ArrayList<>(this.normalEditorElements);
    }

    @NotNull
    public List<AbstractEditorElement<?, ?>> getSelectedElements() {
        List<AbstractEditorElement<?, ?>> selected = new ArrayList<>();
        for (AbstractEditorElement<?, ?> e : this.normalEditorElements) {
            if (e.isSelected()) selected.add(e);
        }
        return selected;
    }

    @Nullable
    public AbstractEditorElement<?, ?> getElementByInstanceIdentifier(@NotNull String instanceIdentifier) {
        for (AbstractEditorElement<?, ?> e : this.normalEditorElements) {
            if (e.element.getInstanceIdentifier().equals(instanceIdentifier)) return e;
        }
        return null;
    }

    /** Whether the user is dragging the selected elements around. */
    public boolean isUserMovingElements() {
        return !this.draggedElements.isEmpty();
    }

    @NotNull
    public List<AbstractEditorElement<?, ?>> getCurrentlyDraggedElements() {
        // The live list, not a copy; callers see it change during a drag.
        return this.draggedElements;
    }

    /** The topmost element that is shown and takes input at the screen point, or null. */
    @Nullable
    public AbstractEditorElement<?, ?> getTopmostElementAt(double mouseX, double mouseY) {
        // Walking from the end checks the topmost element first.
        for (int i = this.normalEditorElements.size() - 1; i >= 0; i--) {
            AbstractEditorElement<?, ?> e = this.normalEditorElements.get(i);
            // Elements hidden in the editor or hidden by their container can't be hit, and a point
            // clipped by the container doesn't count.
            if (e.element.layerHiddenInEditor || !e.element.isShownByContainer()) continue;
            if (e.isMouseOver(mouseX, mouseY) && e.element.isScreenPointVisibleInContainer(mouseX, mouseY)) return e;
        }
        return null;
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Children are rendered by their containers
        for (AbstractEditorElement.RenderPass pass : AbstractEditorElement.RenderPass.values()) {
            // Each render pass covers all top-level elements before the next pass starts. A copy
            // is iterated, so changes to the list during rendering don't break the loop.
            for (AbstractEditorElement<?, ?> e : List.copyOf(this.normalEditorElements)) {
                if ((e.element.getParentContainer() == null) && !e.element.layerHiddenInEditor) e.render(pass, graphics, mouseX, mouseY, partial);
            }
        }
        // The drag-drop handler's visuals are drawn over the elements, and the screen's widgets
        // over both.
        this.containerDragDropHandler.render(graphics, mouseX, mouseY, partial);
        super.extractRenderState(graphics, mouseX, mouseY, partial);
    }

    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean doubleClick) {
        // The editor input listeners of the elements (through the input router) come first
        if (super.mouseClicked(event, doubleClick)) return true;
        AbstractEditorElement<?, ?> hovered = this.getTopmostElementAt(event.x(), event.y());
        if ((event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) && (hovered != null)) {
            // The right-click menu of the element, built for it alone
            this.normalEditorElements.forEach(e -> e.setSelected(e == hovered));
            ContextMenuHandler.INSTANCE.setAndOpen(hovered.rightClickMenu, (float) event.x(), (float) event.y());
            return true;
        }
        // Reached only when no element is under the mouse. A right click on empty space with no
        // overlays falls through and returns false below.
        if ((event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) && !this.layout.decorationOverlays.isEmpty()) {
            // On empty space: the menus of the layout's decoration overlays, one sub-menu each
            ContextMenu menu = new ContextMenu();
            this.layout.decorationOverlays.forEach(overlay -> {
                ContextMenu overlayMenu = new ContextMenu();
                overlay.getSecond()._initConfigMenu(overlayMenu, this);
                // Sub-menu keys use each overlay's instance identifier, and labels come from the
                // builder stored with it.
                menu.addSubMenuEntry("overlay_" + overlay.getSecond().instanceIdentifier, overlay.getFirst().getDisplayName(), overlayMenu);
            });
            ContextMenuHandler.INSTANCE.setAndOpen(menu, (float) event.x(), (float) event.y());
            return true;
        }
        if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        boolean ctrl = (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0;
        // Without Ctrl, clicking empty space or an unselected element clears the selection.
        // Clicking an already selected element keeps a multi-selection, so the group can be
        // dragged.
        if (!ctrl && ((hovered == null) || !hovered.isSelected())) {
            this.normalEditorElements.forEach(e -> e.setSelected(false));
        }
        if (hovered == null) return false;
        // Without Ctrl the element is always selected; with Ctrl it toggles.
        hovered.setSelected(!ctrl || !hovered.isSelected());
        // A Ctrl click that deselects leaves pressedOnElement false, so the following drag moves
        // nothing.
        this.pressedOnElement = hovered.isSelected();
        this.lastMouseX = (int) event.x();
        this.lastMouseY = (int) event.y();
        return true;
    }

    @Override
    public boolean mouseDragged(@NotNull MouseButtonEvent event, double dragX, double dragY) {
        // Drags that didn't start on a selected element, or that the router is already handling,
        // go to the default handling.
        if (!this.pressedOnElement || this.inputRouter.isHoldingMouse()) return super.mouseDragged(event, dragX, dragY);
        int moveX = (int) event.x() - this.lastMouseX;
        int moveY = (int) event.y() - this.lastMouseY;
        // Positions are compared as ints, so moves within the same pixel are ignored.
        if ((moveX == 0) && (moveY == 0)) return true;
        // The first real move takes the undo snapshot and fixes the dragged set to the current
        // selection, so one drag is one undo step.
        if (this.draggedElements.isEmpty()) {
            this.history.saveSnapshot();
            this.draggedElements.addAll(this.getSelectedElements());
        }
        for (AbstractEditorElement<?, ?> e : this.draggedElements) {
            // Elements inside a dragged container move along with it
            if (!this.containerDragDropHandler.movesWithDraggedContainer(e, this.draggedElements)) {
                // Example: a last position of (100, 50) and the mouse at (103, 48) give a move of
                // (3, -2), which is added to each element's position.
                e.moveToScreenPosition(e.getX() + moveX, e.getY() + moveY);
            }
        }
        this.lastMouseX += moveX;
        this.lastMouseY += moveY;
        return true;
    }

    @Override
    public boolean mouseReleased(@NotNull MouseButtonEvent event) {
        boolean released = super.mouseReleased(event);
        if (!this.draggedElements.isEmpty()) {
            // The drop handler gets a copy, and the list is cleared only after the container
            // refresh below.
            this.containerDragDropHandler.onElementsDropped(List.copyOf(this.draggedElements), (int) event.x(), (int) event.y());
            // Dropped children of arranging containers go back to the boxes their container gives them.
            this.draggedElements.stream().map(e -> e.element.getParentContainer()).filter(Objects::nonNull).distinct().forEach(ElementContainer::refreshChildBoxes);
        }
        // Reset on every release, so the next drag needs a new press on an element.
        this.pressedOnElement = false;
        this.draggedElements.clear();
        return released;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The router reports no mouse over itself, so the wheel is handed to it here
        return this.inputRouter.mouseScrolled(mouseX, mouseY, scrollX, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(@NotNull KeyEvent event) {
        // Undo, redo and Delete are checked before the default key handling and consume the key,
        // so no child widget sees them.
        if (event.hasControlDown() && (event.key() == GLFW.GLFW_KEY_Z)) {
            this.history.stepBack();
            return true;
        }
        if (event.hasControlDown() && (event.key() == GLFW.GLFW_KEY_Y)) {
            this.history.stepForward();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_DELETE) {
            // Delete always consumes the key, even with nothing selected.
            this.containerOperations.deleteElements(this.getSelectedElements());
            return true;
        }
        return super.keyPressed(event);
    }

}
