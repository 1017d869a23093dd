/*
 * Adapts a scroll area element to the layout editor as a container that holds other editor
 * elements. It keeps the child editor elements both in a given order and in an identity map, and
 * it registers callbacks on the element so that each child and the empty-content guide are drawn
 * through this editor. While elements are dragged, it works out a drop index and a marker
 * rectangle from the children's screen boxes. It also scrolls the viewport when the mouse is near
 * an edge. changeLayoutMode rewrites the stored settings and child placement when the arrangement
 * changes, and init builds the right-click menus that edit the area's properties.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.container.ContainerEditorElement;
import de.ixlevia.fancymenu.customization.element.container.ElementContainerHierarchy;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.element.elements.button.vanillawidget.VanillaWidgetEditorElement;
import de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout.ScrollAreaAlignment;
import de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout.ScrollAreaLayoutMode;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollDirection;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollGeometry;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollSettingsMenus;
import de.ixlevia.fancymenu.customization.element.style.ElementStyleMenus;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.LocalizationUtils;
import de.ixlevia.fancymenu.util.enums.LocalizedCycleEnum;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

public class ScrollAreaEditorElement extends AbstractEditorElement<ScrollAreaEditorElement, ScrollAreaElement> implements ContainerEditorElement {

    /**
     * Pixel thickness of the insertion bar drawn by getDropMarker; a bar placed behind a child is
     * shifted back by this amount so that it ends at the gap.
     */
    private static final int DROP_MARKER_THICKNESS = 2;
    private static final int DROP_MARKER_INSET = 2;
    /**
     * Width of the edge band that triggers drag scrolling; getDragScrollSpeed caps it at a quarter
     * of the viewport size.
     */
    private static final int DRAG_SCROLL_ZONE = 16;
    /**
     * Scroll speed in pixels per second at the outermost viewport pixel; it falls off linearly
     * toward the inner edge of the band.
     */
    private static final double DRAG_SCROLL_MAX_SPEED = 600.0D;

    /**
     * Keyed by element instance (identity, not equals), so renderChild can find the editor wrapper
     * of the exact child object the area is drawing; it is refilled together with the ordered
     * list.
     */
    protected final Map<AbstractElement, AbstractEditorElement<?, ?>> childEditorElements = new IdentityHashMap<>();
    /**
     * Child order as handed to setChildEditorElements; drop indices and the screen boxes in
     * changeLayoutMode are positions in this list.
     */
    protected final List<AbstractEditorElement<?, ?>> orderedChildEditorElements = new ArrayList<>();

    protected final ScrollAreaEmptyGuide emptyGuide = new ScrollAreaEmptyGuide();
    protected final ScrollAreaContentEndGrabber contentWidthGrabber = new ScrollAreaContentEndGrabber(this, true);
    protected final ScrollAreaContentEndGrabber contentHeightGrabber = new ScrollAreaContentEndGrabber(this, false);

    /**
     * Built once in the constructor and returned as the same immutable list on every call, with
     * the two grabbers ahead of the area's scroll input.
     */
    protected final List<GuiEventListener> editorInputListeners;

    public ScrollAreaEditorElement(@NotNull ScrollAreaElement element, @NotNull LayoutEditorScreen editor) {
        super(element, editor);
        // Parallax is switched off for this editor element.
        this.settings.setParallaxAllowed(false);
        // From here on, the area calls back into renderChild for each child, so children that have
        // editor wrappers are drawn with their editor decorations inside the scrolled viewport.
        this.element.setChildRenderer(this::renderChild);
        this.element.setEmptyContentRenderer(this.emptyGuide::render);
        this.editorInputListeners = List.of(this.contentWidthGrabber, this.contentHeightGrabber, this.element.getScrollInput());
    }

    @Override
    public void render(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // The base rendering runs first, so the grabbers drawn below land on top of it.
        super.render(graphics, mouseX, mouseY, partial);
        // Content-end grabbers outside the element pass only, and not for a layer hidden in the editor
        if ((this.renderPass != RenderPass.ELEMENT) && !this.element.layerHiddenInEditor) {
            this.contentWidthGrabber.extractRenderState(graphics, mouseX, mouseY, partial);
            this.contentHeightGrabber.extractRenderState(graphics, mouseX, mouseY, partial);
        }
    }

    @Override
    public @NotNull List<GuiEventListener> getEditorInputListeners() {
        return this.editorInputListeners;
    }

    @Override
    public void setChildEditorElements(@NotNull List<AbstractEditorElement<?, ?>> children) {
        // Both collections are cleared before refilling so that children removed from the
        // container leave no stale entries; if two wrappers share one element, the map keeps the
        // later one.
        this.childEditorElements.clear();
        this.orderedChildEditorElements.clear();
        this.orderedChildEditorElements.addAll(children);
        for (AbstractEditorElement<?, ?> child : children) {
            this.childEditorElements.put(child.element, child);
        }
    }

    @Override
    public @NotNull List<AbstractEditorElement<?, ?>> getChildEditorElements() {
        // Returns the live field, not a copy, so it reflects the next setChildEditorElements call.
        return this.orderedChildEditorElements;
    }

    @Override
    public int getDropIndex(int mouseX, int mouseY, @NotNull List<AbstractEditorElement<?, ?>> dragged) {
        // Returns -1 when the area does not arrange its children (free placement), so there is no
        // insertion index to offer.
        if (!this.element.arrangesChildren()) {
            return -1;
        }
        // The main axis follows the scroll direction; STACK puts all children on one line, while
        // other arranging modes can wrap into several lines.
        boolean horizontal = (this.element.getScrollDirection() == ScrollDirection.HORIZONTAL);
        boolean oneLine = (this.element.getLayoutMode() == ScrollAreaLayoutMode.STACK);
        int mouseMain = horizontal ? mouseX : mouseY;
        int mouseCross = horizontal ? mouseY : mouseX;
        // Counts every non-dragged child, hidden ones included, so the result is a position in the
        // child list with the dragged elements taken out.
        int index = 0;
        for (int i = 0; i < this.orderedChildEditorElements.size(); i++) {
            AbstractEditorElement<?, ?> child = this.orderedChildEditorElements.get(i);
            if (dragged.contains(child)) {
                continue;
            }
            // Hidden children keep their place in the order but are no drop targets
            if (!child.element.layerHiddenInEditor) {
                int mainStart = horizontal ? child.getX() : child.getY();
                int mainSize = horizontal ? child.getWidth() : child.getHeight();
                int crossStart = horizontal ? child.getY() : child.getX();
                int crossSize = horizontal ? child.getHeight() : child.getWidth();
                // One line: the mouse is in front when it is before the child's main-axis center,
                // e.g. a vertical stack child at y 100 and height 40 takes y 119 in front and y
                // 120 behind. Several lines: the mouse is in front when it is before the child's
                // line start, or inside its main span and before its cross-axis center.
                boolean mouseInFront = oneLine
                        ? (mouseMain < (mainStart + (mainSize / 2)))
                        : (mouseMain < mainStart) || ((mouseMain < (mainStart + mainSize)) && (mouseCross < (crossStart + (crossSize / 2))));
                if (mouseInFront) {
                    return index;
                }
            }
            index++;
        }
        // The mouse is behind every visible child, so the drop appends after all remaining
        // children.
        return index;
    }

    @Override
    public boolean getDropMarker(int dropIndex, @NotNull List<AbstractEditorElement<?, ?>> dragged, int @NotNull [] marker) {
        // Looks for the first visible, non-dragged child at or after dropIndex and draws the bar
        // in front of it; if none is found, the last visible child is used and the bar goes behind
        // it.
        AbstractEditorElement<?, ?> reference = null;
        boolean behindReference = true;
        int index = 0;
        for (int i = 0; i < this.orderedChildEditorElements.size(); i++) {
            AbstractEditorElement<?, ?> child = this.orderedChildEditorElements.get(i);
            if (dragged.contains(child)) {
                continue;
            }
            if (!child.element.layerHiddenInEditor) {
                reference = child;
                if (index >= dropIndex) {
                    behindReference = false;
                    break;
                }
            }
            index++;
        }
        // With no visible child left there is nothing to place the bar against, so no marker is
        // shown.
        if (reference == null) {
            return false;
        }
        ScrollGeometry geometry = this.element.getScrollGeometry();
        boolean horizontal = (this.element.getScrollDirection() == ScrollDirection.HORIZONTAL);
        boolean oneLine = (this.element.getLayoutMode() == ScrollAreaLayoutMode.STACK);
        // Puts the bar in the middle of the spacing between children, e.g. spacing 5 gives
        // round(2.5) = 3, plus 1, so a gap of 4.
        int gap = Math.round(this.element.childSpacing.getInteger() / 2.0F) + 1;
        // The bar is horizontal for a vertical stack (it crosses the single column) and for
        // multi-line horizontal scrolling (children in a line follow each other along Y); in the
        // other two cases it is vertical.
        boolean lineRunsAcrossX = oneLine != horizontal;
        if (lineRunsAcrossX) {
            // Example with reference y 50, height 20 and gap 4: behind gives 50 + 20 + 4 - 2 = 72,
            // so the bar covers 72 to 73; in front gives 46.
            int y = behindReference ? (reference.getY() + reference.getHeight() + gap - DROP_MARKER_THICKNESS) : (reference.getY() - gap);
            // marker receives x, y, width, height and needs room for four values; in a stack the
            // bar spans the viewport minus the inset on each side, otherwise only the reference
            // child.
            marker[0] = oneLine ? (geometry.getViewportX() + DROP_MARKER_INSET) : reference.getX();
            marker[1] = y;
            marker[2] = oneLine ? (geometry.getViewportWidth() - (DROP_MARKER_INSET * 2)) : reference.getWidth();
            marker[3] = DROP_MARKER_THICKNESS;
        } else {
            int x = behindReference ? (reference.getX() + reference.getWidth() + gap - DROP_MARKER_THICKNESS) : (reference.getX() - gap);
            marker[0] = x;
            marker[1] = oneLine ? (geometry.getViewportY() + DROP_MARKER_INSET) : reference.getY();
            marker[2] = DROP_MARKER_THICKNESS;
            marker[3] = oneLine ? (geometry.getViewportHeight() - (DROP_MARKER_INSET * 2)) : reference.getHeight();
        }
        return true;
    }

    public void changeLayoutMode(@NotNull ScrollAreaLayoutMode mode) {
        ScrollAreaElement area = this.element;
        ScrollAreaLayoutMode oldMode = area.getLayoutMode();
        // Choosing the current mode changes nothing, which also keeps the content size and child
        // placement from being reset.
        if (mode == oldMode) {
            return;
        }
        // Screen boxes are captured before the mode is switched, while the children still sit
        // where the old mode put them; they are indexed like orderedChildEditorElements.
        int count = this.orderedChildEditorElements.size();
        int[] screenBoxes = new int[count * 4];
        for (int i = 0; i < count; i++) {
            AbstractEditorElement<?, ?> child = this.orderedChildEditorElements.get(i);
            screenBoxes[(i * 4) + 0] = child.getX();
            screenBoxes[(i * 4) + 1] = child.getY();
            screenBoxes[(i * 4) + 2] = child.getWidth();
            screenBoxes[(i * 4) + 3] = child.getHeight();
        }
        // The old content size is read before the switch, because it is used to seed a
        // user-defined size afterwards.
        ScrollGeometry geometry = area.getScrollGeometry();
        int oldContentWidth = geometry.getContentWidth();
        int oldContentHeight = geometry.getContentHeight();

        // A null stored direction or alignment counts as VERTICAL or START; the stored value is
        // only written when it differs from what the area now reports.
        area.layoutMode.set(mode);
        // Keep the stored scroll direction and alignment in sync with the new mode
        if (area.scrollSettings.scrollDirection.tryGetNonNullElse(ScrollDirection.VERTICAL) != area.getScrollDirection()) {
            area.scrollSettings.scrollDirection.set(area.getScrollDirection());
        }
        if (area.childAlignment.tryGetNonNullElse(ScrollAreaAlignment.START) != area.getChildAlignment()) {
            area.childAlignment.set(area.getChildAlignment());
        }
        // Seeding happens only when moving from a mode without a user content size to one with it,
        // so a size the user already set is never overwritten.
        if (mode.hasUserContentSize() && !oldMode.hasUserContentSize()) {
            // Seed the new content size from the current content size; advanced sizes are kept as they are
            if (!ScrollAreaElement.isAdvancedSize(area.contentWidth)) {
                area.contentWidth.set(oldContentWidth);
            }
            if (!ScrollAreaElement.isAdvancedSize(area.contentHeight)) {
                area.contentHeight.set(oldContentHeight);
            }
        }
        // Switching between two arranging modes keeps the current child order; only entering one
        // from free placement reorders by position.
        if (mode.arrangesChildren()) {
            if (!oldMode.arrangesChildren()) {
                // Entering an arranging mode orders the children by their current screen position
                orderChildrenByPosition(screenBoxes);
            }
        } else {
            // Place each child freely at its previous screen box
            area.refreshFrame();
            for (int i = 0; i < count; i++) {
                AbstractEditorElement<?, ?> child = this.orderedChildEditorElements.get(i);
                child.placeFreelyInContainer(screenBoxes[(i * 4) + 0], screenBoxes[(i * 4) + 1],
                        screenBoxes[(i * 4) + 2], screenBoxes[(i * 4) + 3]);
            }
        }
        // Refreshes again now that the children have moved or been reordered, then has the editor
        // rebuild its container hierarchy.
        area.refreshFrame();
        this.editor.updateContainerHierarchy();
    }

    /**
     * Moves the children to the end of the editor's element list, ordered by their screen position.
     */
    protected void orderChildrenByPosition(int @NotNull [] screenBoxes) {
        boolean horizontal = (this.element.getScrollDirection() == ScrollDirection.HORIZONTAL);
        // Indices in order refer to orderedChildEditorElements, matching how screenBoxes was
        // filled.
        int[] order = orderByPosition(screenBoxes, horizontal);
        List<AbstractEditorElement<?, ?>> children = new ArrayList<>(order.length);
        for (int index : order) {
            children.add(this.orderedChildEditorElements.get(index));
        }
        // Removing and re-appending changes the children's relative order in the editor's element
        // list, which is the order that gets changed here; other elements keep their order.
        List<AbstractEditorElement<?, ?>> elements = this.editor.normalEditorElements;
        elements.removeAll(children);
        elements.addAll(children);
    }

    /**
     * @param screenBoxes Four values ({@code x, y, width, height}) per child, in the current
     *                    ordered children.
     * @return The new order, as indices into the current ordered children.
     */
    protected static int @NotNull [] orderByPosition(int @NotNull [] screenBoxes, boolean horizontal) {
        // Any values past the last full group of four are ignored.
        int count = screenBoxes.length / 4;
        // Children are grouped into lines along the main axis (a child whose center lies past the
        // current line's end starts a new line), then ordered by line and by the cross axis
        int mainOffset = horizontal ? 0 : 1;
        int crossOffset = horizontal ? 1 : 0;
        int sizeOffset = horizontal ? 2 : 3;
        // Boxed indices are needed to sort with a Comparator; Arrays.sort on objects is stable, so
        // equal starts keep their index order.
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        Arrays.sort(order, Comparator.comparingInt(index -> screenBoxes[(index * 4) + mainOffset]));
        int[] lines = new int[count];
        int line = -1;
        int lineEnd = 0;
        for (int index : order) {
            int start = screenBoxes[(index * 4) + mainOffset];
            int size = screenBoxes[(index * 4) + sizeOffset];
            if ((line < 0) || (start + (size / 2)) >= lineEnd) {
                line++;
                lineEnd = start + size;
            }
            // Lines are stored per original index, so the second sort can read them by index.
            lines[index] = line;
        }
        // Final order is by line, then by cross-axis position, with the original index breaking
        // ties so the result is deterministic.
        Arrays.sort(order, Comparator
                .comparingInt((Integer index) -> lines[index])
                .thenComparingInt((Integer index) -> screenBoxes[(index * 4) + crossOffset])
                .thenComparingInt((Integer index) -> index));
        // Unboxes into a plain int array for the caller.
        int[] ordered = new int[count];
        for (int i = 0; i < count; i++) {
            ordered[i] = order[i];
        }
        return ordered;
    }

    @Override
    public boolean canHoldChild(@NotNull AbstractEditorElement<?, ?> element) {
        // Vanilla widget editor elements are never accepted as children.
        if (element instanceof VanillaWidgetEditorElement) return false;
        // Rejects the area itself and any element for which dependsOn reports that this area's
        // element depends on it.
        return (element != this) && !ElementContainerHierarchy.dependsOn(this.element, element.element);
    }

    @Override
    public void scrollWhileDraggedOver(int mouseX, int mouseY) {
        ScrollGeometry geometry = this.element.getScrollGeometry();
        // Scaling by the frame delta keeps the scroll speed in pixels per second, independent of
        // frame rate.
        double deltaSeconds = this.element.getScrolling().getFrameDeltaSeconds();
        double speedX = getDragScrollSpeed(mouseX, geometry.getViewportX(), geometry.getViewportWidth());
        double speedY = getDragScrollSpeed(mouseY, geometry.getViewportY(), geometry.getViewportHeight());
        // Each axis drifts only when the mouse is in one of its edge bands.
        if (speedX != 0.0D) {
            this.element.getScroller().x().drift(speedX * deltaSeconds);
        }
        if (speedY != 0.0D) {
            this.element.getScroller().y().drift(speedY * deltaSeconds);
        }
    }

    protected static double getDragScrollSpeed(int mouse, int viewportStart, int viewportSize) {
        // A viewport smaller than 4 pixels gives a zone of 0, which turns drag scrolling off for
        // that axis.
        int zone = Math.min(DRAG_SCROLL_ZONE, viewportSize / 4);
        if ((zone <= 0) || (mouse < viewportStart) || (mouse >= (viewportStart + viewportSize))) {
            return 0.0D;
        }
        // Example with start 100, size 200 and zone 16: mouse 100 gives -600, mouse 115 gives -600
        // * 1 / 16 = -37.5, and mouse 116 gives no start-zone speed.
        int intoStartZone = (viewportStart + zone) - mouse;
        if (intoStartZone > 0) {
            return -DRAG_SCROLL_MAX_SPEED * intoStartZone / zone;
        }
        // The end band is measured from the last viewport pixel (299 in the example): mouse 299
        // gives 600, mouse 284 gives 37.5, so both bands are symmetric.
        int intoEndZone = mouse - ((viewportStart + viewportSize - 1) - zone);
        if (intoEndZone > 0) {
            return DRAG_SCROLL_MAX_SPEED * intoEndZone / zone;
        }
        return 0.0D;
    }

    @Override
    public int getDropAreaX() {
        // Drops are targeted at the viewport rectangle rather than the element's full bounds; the
        // following getters do the same.
        return this.element.getScrollGeometry().getViewportX();
    }

    @Override
    public int getDropAreaY() {
        return this.element.getScrollGeometry().getViewportY();
    }

    @Override
    public int getDropAreaWidth() {
        return this.element.getScrollGeometry().getViewportWidth();
    }

    @Override
    public int getDropAreaHeight() {
        return this.element.getScrollGeometry().getViewportHeight();
    }

    protected void renderChild(@NotNull AbstractElement child, @NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Children that have an editor wrapper are drawn through it; any other child renders
        // itself directly.
        AbstractEditorElement<?, ?> editorElement = this.childEditorElements.get(child);
        if (editorElement != null) {
            editorElement.renderInContainer(graphics, mouseX, mouseY, partial);
        } else {
            child.renderInternal(graphics, mouseX, mouseY, partial);
        }
    }

    @Override
    public void init() {
        // The base menu entries are built first, and the scroll area entries below are added after
        // them.
        super.init();

        this.addArrangementMenu();

        ScrollSettingsMenus.addScrollDirectionEntry(this.rightClickMenu, this, this.element.scrollSettings);

        // Content size entries, only shown when the content size is user-defined
        ContextMenu contentSizeMenu = new ContextMenu();
        // The content size submenu is visible only while the area uses a user-defined content
        // size; inside it, the width entry is active only when the direction scrolls X, and the
        // height entry only when it scrolls Y.
        this.rightClickMenu.addSubMenuEntry("content_size",
                        Component.translatable("fancymenu.elements.scroll_area.content_size"), contentSizeMenu)
                .setStackable(true)
                .addIsVisibleSupplier((menu, entry) -> this.element.hasUserContentSize())
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(
                        "fancymenu.elements.scroll_area.content_size.desc")))
                .setIcon(MaterialIcons.STRAIGHTEN);
        ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) this.element.contentWidth.buildContextMenuEntryAndAddTo(contentSizeMenu, this).setStackable(true))
                .addIsActiveSupplier((menu, entry) -> this.element.getScrollDirection().scrollsX()))
                .setIcon(MaterialIcons.SWAP_HORIZ);
        ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) this.element.contentHeight.buildContextMenuEntryAndAddTo(contentSizeMenu, this).setStackable(true))
                .addIsActiveSupplier((menu, entry) -> this.element.getScrollDirection().scrollsY()))
                .setIcon(MaterialIcons.SWAP_VERT);
        // Below the separator, fit content resizes every selected scroll area to its children.
        contentSizeMenu.addSeparatorEntry("separator_before_fit_content").setStackable(true);
        ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) contentSizeMenu.addClickableEntry("fit_content",
                        Component.translatable("fancymenu.elements.scroll_area.content_size.fit"),
                        (menu, entry) -> {
                            // With several elements selected, the stacked entry fires once per
                            // element; only the first call acts, and it covers the whole
                            // selection, so one snapshot and one pass are made.
                            if (!entry.getStackMeta().isFirstInStack()) {
                                return;
                            }
                            // The snapshot is taken before any change, so a single undo reverts
                            // the whole selection.
                            this.editor.history.saveSnapshot();
                            for (AbstractEditorElement<?, ?> e : this.editor.getSelectedElements()) {
                                if (e instanceof ScrollAreaEditorElement area) {
                                    area.element.fitContentToChildren();
                                }
                            }
                            menu.closeMenuChain();
                        })
                        .setStackable(true))
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(
                        "fancymenu.elements.scroll_area.content_size.fit.desc"))))
                .setIcon(MaterialIcons.FIT_PAGE_HEIGHT);
        // The entries below follow this separator.
        this.rightClickMenu.addSeparatorEntry("separator_after_content_size").setStackable(true);

        // Scrolling and auto-scroll settings both edit the shared scrollSettings object.
        ScrollSettingsMenus.addScrollingMenu(this.rightClickMenu, this, this.element.scrollSettings);
        ScrollSettingsMenus.addAutoScrollMenu(this.rightClickMenu, this, this.element.scrollSettings);

        this.rightClickMenu.addSeparatorEntry("separator_before_looks").setStackable(true);
        // The panel background menu edits the area's background style.
        ElementStyleMenus.addPanelBackgroundMenu(this.rightClickMenu, this, this.element.background);
        // The scroll bars menu is returned so that the grabber and bar background style menus are
        // nested inside it.
        ContextMenu scrollBarsMenu = ScrollSettingsMenus.addScrollBarsMenu(this.rightClickMenu, this, this.element.scrollSettings);
        ElementStyleMenus.addScrollGrabberMenus(scrollBarsMenu, this, this.element.grabberStyle);
        ElementStyleMenus.addScrollBarBackgroundMenu(scrollBarsMenu, this, this.element.scrollBarBackground);
    }

    /**
     * Builds the arrangement submenu: layout mode choices, then the alignment, spacing and padding
     * entries, then the grid-only entries.
     */
    private void addArrangementMenu() {

        ContextMenu arrangementMenu = new ContextMenu();
        this.rightClickMenu.addSubMenuEntry("arrangement",
                        Component.translatable("fancymenu.elements.scroll_area.arrangement"), arrangementMenu)
                .setStackable(true)
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(
                        "fancymenu.elements.scroll_area.arrangement.desc")))
                .setIcon(MaterialIcons.DASHBOARD);

        // The layout mode submenu has an empty base label; its label supplier shows the current
        // mode, styled as warning text.
        ContextMenu layoutModeMenu = new ContextMenu();
        arrangementMenu.addSubMenuEntry("layout_mode",
                        Component.empty(), layoutModeMenu)
                .setStackable(true)
                .setLabelSupplier((menu, entry) -> Component.translatable("fancymenu.elements.scroll_area.layout_mode",
                        new Object[]{Component.translatable(this.element.getLayoutMode().getLocalizationKey())
                                .withStyle(LocalizedCycleEnum.WARNING_TEXT_STYLE.get())}))
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(
                        "fancymenu.elements.scroll_area.layout_mode.desc")))
                .setIcon(MaterialIcons.DASHBOARD_CUSTOMIZE);
        // One entry per mode, with ids like layout_mode_stack; the current mode's entry is
        // inactive.
        for (ScrollAreaLayoutMode mode : ScrollAreaLayoutMode.values()) {
            ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) layoutModeMenu.addClickableEntry("layout_mode_" + mode.name().toLowerCase(Locale.ROOT),
                            Component.translatable(mode.getLocalizationKey()),
                            (menu, entry) -> {
                                // As with fit content, only the first stacked call acts, and it
                                // applies the mode to every selected scroll area.
                                if (!entry.getStackMeta().isFirstInStack()) {
                                    return;
                                }
                                this.editor.history.saveSnapshot();
                                for (AbstractEditorElement<?, ?> e : this.editor.getSelectedElements()) {
                                    if (e instanceof ScrollAreaEditorElement area) {
                                        area.changeLayoutMode(mode);
                                    }
                                }
                                menu.closeMenuChain();
                            })
                            .setStackable(true))
                    .addIsActiveSupplier((menu, entry) -> this.element.getLayoutMode() != mode))
                    .setIcon(getLayoutModeIcon(mode));
        }

        // This separator is hidden in ANCHORS mode.
        arrangementMenu.addSeparatorEntry("separator_after_layout_mode").setStackable(true)
                .addIsVisibleSupplier((menu, entry) -> this.element.getLayoutMode() != ScrollAreaLayoutMode.ANCHORS);

        ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) this.element.childAlignment.buildContextMenuEntryAndAddTo(arrangementMenu, this).setStackable(true))
                .addIsVisibleSupplier((menu, entry) -> this.element.arrangesChildren()))
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(
                        "fancymenu.elements.scroll_area.alignment.desc")))
        ).setIcon(MaterialIcons.ALIGN_HORIZONTAL_LEFT);
        ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) this.element.childSpacing.buildContextMenuEntryAndAddTo(arrangementMenu, this).setStackable(true))
                .addIsVisibleSupplier((menu, entry) -> this.element.arrangesChildren()))
                .setIcon(MaterialIcons.FORMAT_LINE_SPACING);
        ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) this.element.contentPadding.buildContextMenuEntryAndAddTo(arrangementMenu, this).setStackable(true))
                .addIsVisibleSupplier((menu, entry) -> this.element.arrangesChildren()))
                .setIcon(MaterialIcons.PADDING_ICON);

        // The grid entries are visible only in GRID mode; line count is active only without
        // auto-fit, and minimum cell size only with it.
        arrangementMenu.addSeparatorEntry("separator_before_grid").setStackable(true)
                .addIsVisibleSupplier((menu, entry) -> this.element.getLayoutMode() == ScrollAreaLayoutMode.GRID);
        ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) this.element.gridAutoFit.buildContextMenuEntryAndAddTo(arrangementMenu, this).setStackable(true))
                .addIsVisibleSupplier((menu, entry) -> this.element.getLayoutMode() == ScrollAreaLayoutMode.GRID))
                .setTooltipSupplier((menu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(
                        "fancymenu.elements.scroll_area.grid_auto_fit.desc")))
        ).setIcon(MaterialIcons.FIT_WIDTH);
        ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) this.element.gridLines.buildContextMenuEntryAndAddTo(arrangementMenu, this).setStackable(true))
                .addIsVisibleSupplier((menu, entry) -> this.element.getLayoutMode() == ScrollAreaLayoutMode.GRID))
                .addIsActiveSupplier((menu, entry) -> !this.element.gridAutoFit.getBoolean()))
                .setIcon(MaterialIcons.VIEW_COLUMN);
        ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) ((ContextMenu.ClickableContextMenuEntry) this.element.gridMinCellSize.buildContextMenuEntryAndAddTo(arrangementMenu, this).setStackable(true))
                .addIsVisibleSupplier((menu, entry) -> this.element.getLayoutMode() == ScrollAreaLayoutMode.GRID))
                .addIsActiveSupplier((menu, entry) -> this.element.gridAutoFit.getBoolean()))
                .setIcon(MaterialIcons.WIDTH);
    }

    /**
     * The switch expression must cover every enum constant, so adding a layout mode makes this
     * fail to compile until it has an icon.
     */
    private static @NotNull MaterialIcon getLayoutModeIcon(@NotNull ScrollAreaLayoutMode mode) {
        return switch (mode) {
            case ANCHORS -> MaterialIcons.ANCHOR;
            case STACK -> MaterialIcons.VIEW_AGENDA;
            case GRID -> MaterialIcons.GRID_VIEW;
            case FLOW -> MaterialIcons.WRAP_TEXT;
        };
    }

}
