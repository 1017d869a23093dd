package de.ixlevia.fancymenu.customization.layout.editor;

import de.ixlevia.fancymenu.customization.element.container.ContainerEditorElement;
import de.ixlevia.fancymenu.customization.element.container.ElementContainer;
import de.ixlevia.fancymenu.customization.element.container.ElementContainerHierarchy;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.element.elements.button.vanillawidget.VanillaWidgetEditorElement;
import de.ixlevia.fancymenu.util.LocalizationUtils;
import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.TooltipHandler;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds container drag & drop to the layout editor's element moving:
 * while dragging it finds the container the dragged elements would join (drawing refusal tooltips, drop-area highlight and drop marker),
 * and on release it re-parents the dragged elements and inserts them at the resulting index.
 * <p>
 * Owned by {@link LayoutEditorScreen}.
 */
public class ContainerDragDropHandler {

    /** Alpha of the drop-target highlight fill, drawn over the container border color. */
    private static final int DROP_TARGET_FILL_ALPHA = 40;
    /** How long refused elements stay marked as not allowed after the last frame that refused them. */
    private static final long NOT_ALLOWED_MARK_MS = 150L;
    private static final int DROP_MARKER_THICKNESS = 2;

    @NotNull
    protected final LayoutEditorScreen editor;
    /** Per-frame scratch list of dragged elements that the drop target refuses. */
    protected final List<AbstractEditorElement<?, ?>> refused = new ArrayList<>();
    /** Scratch buffers to avoid allocating on every frame / release. */
    protected final int[] dropMarker = new int[4];
    protected final int[] box = new int[4];

    public ContainerDragDropHandler(@NotNull LayoutEditorScreen editor) {
        this.editor = editor;
    }

    // ---------------- render: validity (target + highlight + drop marker) ----------------

    public void render(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        if (!this.editor.isUserMovingElements()) return;
        List<AbstractEditorElement<?, ?>> dragged = this.editor.getCurrentlyDraggedElements();
        AbstractEditorElement<?, ?> target = this.findDropTarget(dragged, mouseX, mouseY);
        if (target == null) return;
        // The cast relies on findDropTarget returning only ContainerEditorElement instances.
        ContainerEditorElement container = (ContainerEditorElement) target;

        this.refused.clear();
        boolean takesAny = false;
        boolean placesAny = false;
        for (AbstractEditorElement<?, ?> e : dragged) {
            // Elements nested in another dragged container move along with it, so they are neither
            // refused nor counted as placed.
            if (this.movesWithDraggedContainer(e, dragged)) continue;
            if (!container.canHoldChild(e)) {
                this.refused.add(e);
                continue;
            }
            // An element counts as placed only when it would land in the target itself and not in
            // one of its ancestors. It counts as taken only if that also changes its parent, so
            // plain reordering inside the same container draws a marker but no drop-area
            // highlight.
            if (this.findDestination(e, target) == target) {
                placesAny = true;
                if (e.element.getParentContainer() != target.element) takesAny = true;
            }
        }

        // Mark refused elements as not allowed for a short time and show a tooltip explaining why
        if (!this.refused.isEmpty()) {
            // The mark outlives the last refusing frame by NOT_ALLOWED_MARK_MS, so a refusal at
            // t=1000 keeps the element marked until 1150.
            long until = System.currentTimeMillis() + NOT_ALLOWED_MARK_MS;
            for (AbstractEditorElement<?, ?> e : this.refused) {
                // Math.max keeps a later expiry that is already set from being shortened.
                e.renderMovingNotAllowedTime = Math.max(e.renderMovingNotAllowedTime, until);
            }
            // The plain not-allowed text is used only if every refused element is a
            // VanillaWidgetEditorElement; any other refused element selects the dependency text.
            boolean onlyVanilla = true;
            for (AbstractEditorElement<?, ?> e : this.refused) {
                if (!(e instanceof VanillaWidgetEditorElement)) {
                    onlyVanilla = false;
                    break;
                }
            }
            UITooltip tooltip = UITooltip.of(LocalizationUtils.splitLocalizedLines(onlyVanilla ? "fancymenu.editor.containers.drop.not_allowed" : "fancymenu.editor.containers.drop.not_allowed.dependency"));
            // This is a render-tick tooltip, so it is re-added on every frame that still has
            // refused elements.
            TooltipHandler.INSTANCE.addRenderTickTooltip(tooltip, () -> true);
        }

        int color = UIBase.getUITheme().layout_editor_element_border_color_selected.getColorInt();
        if (takesAny) {
            int x = container.getDropAreaX();
            int y = container.getDropAreaY();
            int width = container.getDropAreaWidth();
            int height = container.getDropAreaHeight();
            graphics.fill(x, y, x + width, y + height, RenderingUtils.replaceAlphaInColor(color, DROP_TARGET_FILL_ALPHA));
            UIBase.renderBorder(graphics, x, y, x + width, y + height, 1, UIBase.getUITheme().layout_editor_element_border_color_selected.getColor(), true, true, true, true);
        }
        // Auto-scroll the container while dragging elements over it
        if (placesAny) container.scrollWhileDraggedOver(mouseX, mouseY);
        if (placesAny) {
            int dropIndex = container.getDropIndex(mouseX, mouseY, dragged);
            // A negative index means there is no slot. getDropMarker writes x, y, width and height
            // into dropMarker and returns false when there is no marker to draw.
            if (dropIndex >= 0 && container.getDropMarker(dropIndex, dragged, this.dropMarker)) {
                int x = this.dropMarker[0];
                int y = this.dropMarker[1];
                // Each side is at least DROP_MARKER_THICKNESS, so a flat marker of 120x0 is drawn
                // as 120x2.
                graphics.fill(x, y, x + Math.max(DROP_MARKER_THICKNESS, this.dropMarker[2]), y + Math.max(DROP_MARKER_THICKNESS, this.dropMarker[3]), color);
            }
        }
        // Resets the shader color after the colored fills.
        RenderingUtils.resetShaderColor(graphics);
    }

    // ---------------- release: re-parent dragged elements and insert at index ----------------

    public void onElementsDropped(@NotNull List<AbstractEditorElement<?, ?>> dragged, int mouseX, int mouseY) {
        if (!this.editor.isUserMovingElements()) return;

        AbstractEditorElement<?, ?> target = this.findDropTarget(dragged, mouseX, mouseY);
        // There is no index (-1) without a target. The index is read before any element is moved.
        int dropIndex = (target != null) ? ((ContainerEditorElement) target).getDropIndex(mouseX, mouseY, dragged) : -1;

        List<AbstractEditorElement<?, ?>> dropped = new ArrayList<>();
        List<AbstractEditorElement<?, ?>> destinations = new ArrayList<>();
        // Walking normalEditorElements instead of dragged keeps the dropped elements in draw order
        // rather than selection order.
        for (AbstractEditorElement<?, ?> e : this.editor.normalEditorElements) {
            if (!dragged.contains(e) || this.movesWithDraggedContainer(e, dragged)) continue;
            dropped.add(e);
            destinations.add(this.findDestination(e, target));
        }

        List<AbstractEditorElement<?, ?>> placed = new ArrayList<>();
        List<AbstractEditorElement<?, ?>> onTop = new ArrayList<>();
        boolean anyChangedContainer = false;
        for (int i = 0; i < dropped.size(); i++) {
            AbstractEditorElement<?, ?> e = dropped.get(i);
            AbstractEditorElement<?, ?> destination = destinations.get(i);
            ElementContainer destinationContainer = toContainer(destination);
            // A null destination differs from any existing parent, so the element is moved with
            // moveToContainer(null).
            boolean changesContainer = e.element.getParentContainer() != destinationContainer;
            if (changesContainer) {
                e.moveToContainer(destinationContainer);
                anyChangedContainer = true;
            }
            // Elements without a drop index, or landing in an ancestor instead of the target, are
            // restacked only if they changed container. Otherwise they keep their position.
            if ((dropIndex >= 0) && (destination == target)) placed.add(e);
            else if (changesContainer) onTop.add(e);
        }
        if (placed.isEmpty() && onTop.isEmpty()) return;

        List<AbstractEditorElement<?, ?>> elements = this.editor.normalEditorElements;
        // The order is snapshotted only when no container changed. Any container change always
        // triggers the refresh.
        List<AbstractEditorElement<?, ?>> orderBefore = (anyChangedContainer ? null : new ArrayList<>(elements));

        if (!placed.isEmpty()) {
            // Anchor on "the sibling that currently occupies the drop slot" so the final order is independent of the order in which the selection happened to be collected
            AbstractEditorElement<?, ?> next = this.findChildAtDropIndex((ContainerEditorElement) target, dropIndex, dragged);
            elements.removeAll(placed);
            // With [A, B, C, D], placed [B] and next D, removal gives [A, C, D] and B is inserted
            // at index 2, giving [A, C, B, D].
            elements.addAll((next != null) ? elements.indexOf(next) : elements.size(), placed);
        }
        // Elements that changed their container without a drop index go on top
        elements.removeAll(onTop);
        // Removing and then appending moves these elements to the end of the list, the topmost
        // draw position.
        elements.addAll(onTop);

        // Skips the refresh when nothing changed container and the order is unchanged.
        if ((orderBefore != null) && orderBefore.equals(elements)) return;
        this.editor.containerOperations.refreshAfterChange();
    }

    @Nullable
    private static ElementContainer toContainer(@Nullable AbstractEditorElement<?, ?> containerEditorElement) {
        // findDestination only returns candidates whose element is an ElementContainer, so this
        // cast holds.
        return (containerEditorElement != null) ? (ElementContainer) containerEditorElement.element : null;
    }

    // ---------------- drop-target resolution ----------------

    /**
     * Where a dragged element lands if dropped on {@code target}: the first container, starting at {@code target} and walking up
     * through its parent containers, that already holds the element or can hold it with the element inside its shown area,
     * or {@code null} if there is none.
     */
    @Nullable
    protected AbstractEditorElement<?, ?> findDestination(@NotNull AbstractEditorElement<?, ?> element, @Nullable AbstractEditorElement<?, ?> target) {
        AbstractEditorElement<?, ?> candidate = target;
        while (candidate instanceof ContainerEditorElement candidateContainer
                && candidate.element instanceof ElementContainer container) {
            // An element that is already inside this container stays there without a bounds check,
            // so reordering never falls back to an ancestor.
            if (element.element.getParentContainer() == container) return candidate;
            if (candidateContainer.canHoldChild(element)) {
                // Check the element's screen bounds against the shown area of this container
                this.box[0] = element.getX();
                this.box[1] = element.getY();
                // box holds corner coordinates (x1, y1, x2, y2), not a width and height.
                this.box[2] = this.box[0] + element.getWidth();
                this.box[3] = this.box[1] + element.getHeight();
                // box is shared scratch, so this method must not run reentrantly.
                if (container.clipToShownArea(this.box)) return candidate;
            }
            // Otherwise try the parent container of this container
            ElementContainer parent = candidate.element.getParentContainer();
            // The loop ends when there is no parent or its editor element can't be found.
            candidate = (parent != null) ? this.editor.getElementByInstanceIdentifier(parent.getContainerElement().getInstanceIdentifier()) : null;
        }
        return null;
    }

    /**
     * The not-being-dragged sibling that currently occupies visual order slot {@code dropIndex} of {@code container}
     * (the element an insertion at slot {@code dropIndex} would push down), or {@code null} if it would go at the end.
     */
    @Nullable
    protected AbstractEditorElement<?, ?> findChildAtDropIndex(@NotNull ContainerEditorElement container, int dropIndex, @NotNull List<AbstractEditorElement<?, ?>> dragged) {
        int index = 0;
        for (AbstractEditorElement<?, ?> child : container.getChildEditorElements()) {
            // Dragged children are about to be removed, so they don't occupy slots. With children
            // [A, X, B], X dragged and dropIndex 1, B is returned.
            if (dragged.contains(child)) continue;
            if (index == dropIndex) return child;
            index++;
        }
        return null;
    }

    /** The topmost (last-drawn) container-editor element under the mouse that is not hidden, not dragged and shows its children. */
    @Nullable
    protected AbstractEditorElement<?, ?> findDropTarget(@NotNull List<AbstractEditorElement<?, ?>> dragged, int mouseX, int mouseY) {
        List<AbstractEditorElement<?, ?>> elements = this.editor.normalEditorElements;
        // The last element in the list is drawn last, so it is checked first.
        for (int i = elements.size() - 1; i >= 0; i--) {
            AbstractEditorElement<?, ?> e = elements.get(i);
            if (!(e instanceof ContainerEditorElement)) continue;
            if (!(e.element instanceof ElementContainer container)) continue;
            if (e.element.layerHiddenInEditor) continue;
            // A container can't become the target for itself or for containers moving along with a
            // dragged one.
            if (dragged.contains(e) || this.movesWithDraggedContainer(e, dragged)) continue;
            if (!container.isShowingChildren()) continue;
            if (!container.isScreenPointVisible(mouseX, mouseY)) continue;
            return e;
        }
        return null;
    }

    /**
     * True if {@code element} sits (transitively) inside a *different* dragged container, i.e. it was selected together with its
     * parent and will move along instead of being dropped separately.
     */
    public boolean movesWithDraggedContainer(@NotNull AbstractEditorElement<?, ?> element, @NotNull List<AbstractEditorElement<?, ?>> dragged) {
        // A top-level element can't sit inside any container.
        if (element.element.getParentContainer() == null) return false;
        for (AbstractEditorElement<?, ?> e : dragged) {
            // Skips the element itself, so a dragged container isn't reported as moving along with
            // itself.
            if (e == element) continue;
            if ((e.element instanceof ElementContainer container) && ElementContainerHierarchy.isInContainer(element.element, container)) return true;
        }
        return false;
    }

}
