package de.ixlevia.fancymenu.customization.element.elements.scrollarea;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.ElementSpaceInputListener;
import de.ixlevia.fancymenu.customization.element.anchor.ElementAnchorPoint;
import de.ixlevia.fancymenu.customization.element.anchor.ElementAnchorPoints;
import de.ixlevia.fancymenu.customization.element.container.ElementContainer;
import de.ixlevia.fancymenu.customization.element.container.ElementContainerHierarchy;
import de.ixlevia.fancymenu.customization.element.container.ElementContainerLink;
import de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout.ScrollAreaAlignment;
import de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout.ScrollAreaArranger;
import de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout.ScrollAreaLayoutMode;
import de.ixlevia.fancymenu.customization.element.scrolling.ElementScrollBars;
import de.ixlevia.fancymenu.customization.element.scrolling.ElementScrollInput;
import de.ixlevia.fancymenu.customization.element.scrolling.ElementScrolling;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollDirection;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollGeometry;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollSettings;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollSnapMode;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollSnapPoints;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollableElement;
import de.ixlevia.fancymenu.customization.element.style.ElementPanelBackground;
import de.ixlevia.fancymenu.customization.element.style.ScrollBarGrabberStyle;
import de.ixlevia.fancymenu.customization.element.style.ScrollBarTrackBackground;
import de.ixlevia.fancymenu.util.ScreenUtils;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.RenderFrameCounter;
import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.ui.FancyMenuUiComponent;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollbar.ScrollBar;
import de.ixlevia.fancymenu.util.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A panel whose content is clipped to the element's box and scrolled.
 * <p>
 * The children are either placed freely by their anchors or arranged by a layout mode. If the
 * content is wider or higher than the box, scroll bars appear.
 * <p>
 * The scroll position is restored from memory after construction and, if enabled in the scroll
 * settings, reset when a screen is opened (see {@link ElementScrolling}).
 */
@SuppressWarnings("unused")
public class ScrollAreaElement extends AbstractElement implements ElementContainer, ScrollableElement {

    /** Mouse position used before any frame recorded one. */
    protected static final int MOUSE_OUTSIDE = -100_000;

    /**
     * Kept below -1 so that a first frame of 0 still gives a difference of 2 in isShowingChildren.
     * With -1, frame 0 would count as shown.
     */
    private static final long NEVER_SHOWN = -2L;

    /** Snap modes offered by the scroll settings. */
    private static final Set<ScrollSnapMode> SNAP_MODES = Collections.unmodifiableSet(EnumSet.of(ScrollSnapMode.NONE, ScrollSnapMode.ELEMENTS, ScrollSnapMode.PAGES));

    /** Scroll behavior settings of this area. */
    public final ScrollSettings scrollSettings = new ScrollSettings(this, "fancymenu.elements.scroll_area", ScrollDirection.VERTICAL, SNAP_MODES);

    // Property definitions stored in the element properties

    public final Property.IntegerProperty contentWidth = putProperty(Property.integerProperty(
            "content_width",
            0,
            "fancymenu.elements.scroll_area.content_width",
            Property.NumericInputBehavior.builder().freeInput().build()
    ));

    public final Property.IntegerProperty contentHeight = putProperty(Property.integerProperty(
            "content_height",
            0,
            "fancymenu.elements.scroll_area.content_height",
            Property.NumericInputBehavior.builder().freeInput().build()
    ));

    public final Property<ScrollAreaLayoutMode> layoutMode = putProperty(ScrollAreaLayoutMode.buildProperty());

    public final Property<ScrollAreaAlignment> childAlignment = putProperty(ScrollAreaAlignment.buildProperty());

    /**
     * Padding is kept within 0 to 64.
     */
    public final Property.IntegerProperty contentPadding = putProperty(Property.integerProperty(
            "content_padding",
            4,
            "fancymenu.elements.scroll_area.content_padding",
            Property.NumericInputBehavior.builder().rangeInput(0, 64).build()
    ));

    public final Property.IntegerProperty childSpacing = putProperty(Property.integerProperty(
            "child_spacing",
            4,
            "fancymenu.elements.scroll_area.child_spacing",
            Property.NumericInputBehavior.builder().rangeInput(0, 64).build()
    ));

    /** Number of grid lines used by the grid mode. */
    public final Property.IntegerProperty gridLines = putProperty(Property.integerProperty(
            "grid_lines",
            3,
            "fancymenu.elements.scroll_area.grid_lines",
            Property.NumericInputBehavior.builder().rangeInput(1, 12).build()
    ));

    /** Auto fit option of the grid mode. */
    public final Property.BooleanProperty gridAutoFit = putProperty(Property.booleanProperty(
            "grid_auto_fit",
            false,
            "fancymenu.elements.scroll_area.grid_auto_fit"
    ));

    /** Minimum cell size of the grid mode. */
    public final Property.IntegerProperty gridMinCellSize = putProperty(Property.integerProperty(
            "grid_min_cell_size",
            60,
            "fancymenu.elements.scroll_area.grid_min_cell_size",
            Property.NumericInputBehavior.builder().rangeInput(10, 400).step(5).build()
    ));

    /**
     * Only affects how the layer list shows this area.
     */
    public final Property.BooleanProperty collapsedInLayerList = putProperty(Property.booleanProperty(
            "collapsed_in_layer_list",
            false,
            "fancymenu.elements.scroll_area.collapsed_in_layer_list"
    ));

    /** Design of the scroll bar grips. */
    public final ScrollBarGrabberStyle grabberStyle = new ScrollBarGrabberStyle(this);

    /** Design of the scroll bar tracks. */
    public final ScrollBarTrackBackground scrollBarBackground = new ScrollBarTrackBackground(this);

    /** Background and border of the content panel, rendered behind the children. */
    public final ElementPanelBackground background = new ElementPanelBackground(this, "fancymenu.elements.scroll_area.background", this::getScrollBarSpace);

    // Runtime

    protected final ElementScrolling scrolling = new ElementScrolling(this);
    protected final ScrollGeometry geometry = new ScrollGeometry();
    protected final ElementScrollBars bars = new ElementScrollBars(this, scrolling.getScroller());
    protected final ElementScrollInput input = new ElementScrollInput(this);
    protected final ScrollAreaChildLayout childLayout = new ScrollAreaChildLayout();
    protected final List<AbstractElement> children = new ArrayList<>();
    /** How a child is rendered. Always set, {@link AbstractElement#renderInternal} by default. */
    @NotNull
    protected ChildRenderer childRenderer = AbstractElement::renderInternal;
    /** Rendered in the viewport when there are no children. */
    @Nullable
    protected EmptyContentRenderer emptyContentRenderer;
    /**
     * This class never clears the flag again. After the first update, the geometry changes only
     * through the extract pass or refreshFrame.
     */
    protected boolean frameReady = false;
    protected boolean updatingFrame = false;
    /** The frame the children were last rendered by the extract pass, {@link #NEVER_SHOWN} when they were not. */
    protected long lastChildrenShownFrame = NEVER_SHOWN;
    /** Whether the extract pass rendered the children during the current render call. */
    protected boolean renderedChildren = false;
    /** The area's own opacity at the last extract pass. */
    protected float childOpacity = 1.0F;
    /** Where the mouse was at the last extract pass. */
    protected int frameMouseX = MOUSE_OUTSIDE;
    protected int frameMouseY = MOUSE_OUTSIDE;
    /** The point the children see when they must not see the mouse. See {@link #moveOutOf}. */
    protected final int[] movedMouse = new int[2];

    public ScrollAreaElement(@NotNull ElementBuilder<?, ?> builder) {
        super(builder);
        this.allowDepthTestManipulation = true;
        this.setSupportsRotation(false);
        this.setSupportsTilting(false);
        // Coerces on set. The getters check again, because the layout mode can change after the
        // direction was set.
        this.scrollSettings.scrollDirection.setValueSetProcessor(direction -> (direction == ScrollDirection.BOTH && !this.getLayoutMode().supportsBothDirections()) ? ScrollDirection.VERTICAL : direction);
        // FILL falls back to START under layouts without fill support; getChildAlignment repeats
        // the check.
        this.childAlignment.setValueSetProcessor(alignment -> (alignment == ScrollAreaAlignment.FILL && !this.getLayoutMode().supportsFillAlignment()) ? ScrollAreaAlignment.START : alignment);
    }

    @Override
    public void afterConstruction() {
        // The scroll position is restored only once the element is fully built.
        this.scrolling.restoreFromMemory();
    }

    @Override
    public void onOpenScreen() {
        // Without the reset option, the position survives a screen change.
        if (this.scrollSettings.resetScrollOnOpen.getBoolean()) {
            this.scrolling.resetToStartPosition();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void renderInternal(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // The children are rendered by the extract pass; if it did not run, they are rendered here instead.
        this.renderedChildren = false;
        super.renderInternal(graphics, mouseX, mouseY, partial);
        // The extract pass already rendered the children clipped, so rendering them again here
        // would draw them twice.
        if (this.renderedChildren) {
            return;
        }
        // In the fallback the children render unclipped with the real mouse. They count as not
        // shown, so the area takes no presses.
        this.lastChildrenShownFrame = NEVER_SHOWN;
        for (int i = 0; i < this.children.size(); i++) {
            this.childRenderer.render(this.children.get(i), graphics, mouseX, mouseY, partial);
        }
    }

    @Override
    public void onRenderInternalSkipped() {
        // The area is not rendered, so its children count as not shown and are skipped too.
        this.lastChildrenShownFrame = NEVER_SHOWN;
        for (int i = 0; i < this.children.size(); i++) {
            // Skipping is passed on to every child, so each one handles the skipped frame too.
            this.children.get(i).onRenderInternalSkipped();
        }
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // The frame is stamped first, so isShowingChildren holds for every call made during this
        // pass.
        this.lastChildrenShownFrame = RenderFrameCounter.getFrame();
        this.renderedChildren = true;
        // Children read this through getChildOpacity until the next extract pass.
        this.childOpacity = this.opacity;
        this.frameMouseX = mouseX;
        this.frameMouseY = mouseY;
        // The bars follow the pointer before the frame update, so a drag in progress moves the
        // content this frame.
        this.bars.followPointer();
        // Must run before the geometry is read below, or the viewport and content offsets would
        // lag one frame.
        this.updateFrame();
        ScrollGeometry geometry = this.geometry;
        int viewportX = geometry.getViewportX();
        int viewportY = geometry.getViewportY();
        // Updated before the background, which reads which bars are shown.
        this.bars.update(geometry, this.opacity);
        // The panel's own background and border.
        this.background.render(graphics, viewportX, viewportY, geometry.getViewportWidth(), geometry.getViewportHeight(),
                this.bars.isVerticalShown(), this.bars.isHorizontalShown(), this.scrollSettings.verticalScrollBarLeft.getBoolean(),
                this.scrollSettings.horizontalScrollBarTop.getBoolean(), this.opacity);
        // Whether the mouse is over the visible part of the viewport.
        boolean mouseOverContent = geometry.isInViewport(mouseX, mouseY) && this.isScreenPointVisibleInContainer(mouseX, mouseY);
        // Children see the mouse only while it is over the content and no drag is in progress.
        boolean childrenSeeMouse = mouseOverContent && !this.scrolling.isDragging();
        // The empty state is rendered behind the children.
        if (this.children.isEmpty() && this.emptyContentRenderer != null) {
            // Only when the list is empty, not when every child is hidden. The renderer gets the
            // unclipped viewport.
            this.emptyContentRenderer.render(graphics, viewportX, viewportY, geometry.getViewportWidth(), geometry.getViewportHeight(), mouseOverContent);
        }
        // Children are cut to the viewport box; the scroll bars are drawn after the scissor ends.
        graphics.enableScissor(viewportX, viewportY, viewportX + geometry.getViewportWidth(), viewportY + geometry.getViewportHeight());
        // The depth test is unlocked while the children render and locked again afterwards.
        RenderingUtils.setDepthTestLocked(false);
        int i = 0;
        try {
            for (; i < this.children.size(); i++) {
                AbstractElement child = this.children.get(i);
                if (childrenSeeMouse) {
                    this.childRenderer.render(child, graphics, mouseX, mouseY, partial);
                } else {
                    // Outside the content, or during a drag, each child gets a position just off
                    // its own edges, so it shows no hover.
                    ScrollAreaElement.moveOutOf(child, mouseX, mouseY, this.movedMouse);
                    this.childRenderer.render(child, graphics, this.movedMouse[0], this.movedMouse[1], partial);
                }
            }
        } finally {
            RenderingUtils.setDepthTestLocked(true);
            graphics.disableScissor();
        }
        // Drawn last and outside the scissor, so the bars stay on top of the children.
        this.bars.render(graphics, mouseX, mouseY, partial);
    }

    /**
     * Moves the mouse position just outside the nearest edge of the child when it is inside the
     * child, so the child is not hovered. Unmoved when the mouse is outside the child.
     */
    protected static void moveOutOf(@NotNull AbstractElement child, int mouseX, int mouseY, int @NotNull [] moved) {
        moved[0] = mouseX;
        moved[1] = mouseY;
        int childX = child.getAbsoluteX();
        int childY = child.getAbsoluteY();
        int toLeft = mouseX - childX;
        int toTop = mouseY - childY;
        // A mouse above or left of the child is outside it and stays unmoved.
        if (toLeft < 0 || toTop < 0) {
            return;
        }
        int toRight = childX + child.getAbsoluteWidth() - mouseX;
        int toBottom = childY + child.getAbsoluteHeight() - mouseY;
        // The right and bottom edges are exclusive. A child of zero width or height never contains
        // the mouse, so the position stays unmoved.
        if (toRight <= 0 || toBottom <= 0) {
            return;
        }
        // Picks the shortest move that leaves the child. A move left needs toLeft + 1, landing on
        // childX - 1, while a move right of toRight lands on childX + width, which is already
        // outside. Example: child x 10, width 20, mouse x 12 gives toLeft 2 and toRight 18; the
        // nearest is 3, so the mouse moves to x 9. Ties go left, then right, then up, then down.
        int nearest = Math.min(Math.min(toLeft + 1, toRight), Math.min(toTop + 1, toBottom));
        if (nearest == toLeft + 1) {
            moved[0] = mouseX - nearest;
        } else if (nearest == toRight) {
            moved[0] = mouseX + nearest;
        } else if (nearest == toTop + 1) {
            moved[1] = mouseY - nearest;
        } else {
            moved[1] = mouseY + nearest;
        }
    }

    /**
     * Arranges the children per layout mode and refreshes the geometry and the scrolling.
     * Guarded against recursion.
     */
    protected void updateFrame() {
        // Calls that come back in while an update runs return at once and see the geometry as it
        // is so far.
        if (this.updatingFrame) {
            return;
        }
        this.updatingFrame = true;
        try {
            ScrollAreaLayoutMode mode = this.getLayoutMode();
            ScrollDirection direction = this.getScrollDirection();
            // The box first.
            this.geometry.setViewport(this.getAbsoluteX(), this.getAbsoluteY(), this.getAbsoluteWidth(), this.getAbsoluteHeight());
            // The user content size, replaced by the arranged size when a layout arranges the children.
            int wantedContentWidth = this.contentWidth.getInteger();
            int wantedContentHeight = this.contentHeight.getInteger();
            ScrollAreaArranger arranger = mode.getArranger();
            // A layout that arranges children replaces the user content size with the size it
            // arranged.
            if (arranger != null) {
                this.childLayout.arrange(this, arranger, this.children, this.geometry);
                wantedContentWidth = this.childLayout.getContentWidth();
                wantedContentHeight = this.childLayout.getContentHeight();
            } else {
                // Without an arranger, state left over from an earlier layout mode is cleared from
                // the children.
                this.childLayout.clear(this.children);
            }
            this.geometry.setContentSize(wantedContentWidth, wantedContentHeight, direction.scrollsX(), direction.scrollsY());
            // Uses the mouse from the last extract pass. Before any pass it is MOUSE_OUTSIDE,
            // which is outside any viewport.
            this.scrolling.update(this.geometry, this.geometry.isInViewport(this.frameMouseX, this.frameMouseY));
            // Set only after a full update. If a step throws, it stays false and the next
            // ensureFrame retries.
            this.frameReady = true;
        } finally {
            this.updatingFrame = false;
        }
    }

    /** Updates the frame if it was not updated yet. */
    protected void ensureFrame() {
        if (!this.frameReady) {
            this.updateFrame();
        }
    }

    /**
     * Lets a widget under the mouse that belongs to a child consume the wheel. FancyMenu UI
     * components are skipped.
     */
    @Override
    public boolean scrollContentByWheel(double mouseX, double mouseY, double deltaX, double deltaY) {
        Screen screen = ScreenUtils.getScreen();
        // Without a screen there are no widgets to offer the wheel to.
        if (screen == null) {
            return false;
        }
        for (GuiEventListener listener : screen.children()) {
            // FancyMenu UI components are skipped, so editor widgets never take the wheel from the
            // area.
            if (listener instanceof FancyMenuUiComponent || !listener.isMouseOver(mouseX, mouseY)) {
                continue;
            }
            // The ownership test comes first, so the wheel is never offered to widgets of other
            // elements.
            if (this.findChildOwning(listener) != null && listener.mouseScrolled(mouseX, mouseY, deltaX, deltaY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @NotNull
    public ScrollDirection getScrollDirection() {
        ScrollDirection direction = this.scrollSettings.scrollDirection.tryGetNonNullElse(ScrollDirection.VERTICAL);
        // Both directions only where the layout mode supports them.
        return (direction == ScrollDirection.BOTH && !this.getLayoutMode().supportsBothDirections()) ? ScrollDirection.VERTICAL : direction;
    }

    /** The space taken by the scroll bars. */
    public int getScrollBarSpace() {
        return this.bars.getBarSpace();
    }

    @NotNull
    public ScrollAreaLayoutMode getLayoutMode() {
        return this.layoutMode.tryGetNonNullElse(ScrollAreaLayoutMode.ANCHORS);
    }

    @NotNull
    public ScrollAreaAlignment getChildAlignment() {
        ScrollAreaAlignment alignment = this.childAlignment.tryGetNonNullElse(ScrollAreaAlignment.START);
        // Same fallback as the set processor, for values stored before the layout mode changed.
        return (alignment == ScrollAreaAlignment.FILL && !this.getLayoutMode().supportsFillAlignment()) ? ScrollAreaAlignment.START : alignment;
    }

    /** Whether the content size is set by the user in the current layout mode. */
    public boolean hasUserContentSize() {
        return this.getLayoutMode().hasUserContentSize();
    }

    /** Whether a child takes part in the arrangement, the layer list hidden layers excluded in the editor. */
    public boolean takesPartInArrangement(@NotNull AbstractElement child) {
        // The runtime arranges only what renders.
        return this.isEditor() ? !child.layerHiddenInEditor : child.shouldRender();
    }

    /** Invalidates the child layout and rearranges the children now. */
    public void refreshFrame() {
        // Invalidated first, so the update arranges again instead of keeping the old arrangement.
        this.childLayout.invalidate();
        this.updateFrame();
    }

    /** Whether the size was entered as something other than a plain integer. */
    public static boolean isAdvancedSize(@NotNull Property.IntegerProperty size) {
        // With no manual input the size is never advanced. Surrounding spaces are ignored before
        // the integer test.
        String input = size.getManualInput();
        return (input != null) && !MathUtils.isInteger(input.trim());
    }

    /**
     * Sets the content size of the scrolling directions to the extent of the children placed
     * from the content start. Sizes entered as advanced input are left alone.
     */
    public void fitContentToChildren() {
        this.ensureFrame();
        // Starts at 0, so with no children or none placed from the start, the size becomes 0.
        int right = 0;
        int bottom = 0;
        for (int i = 0; i < this.children.size(); i++) {
            AbstractElement child = this.children.get(i);
            if (ScrollAreaElement.isPlacedFromContentStart(child, true)) {
                // Measured in content space, so the scroll offset does not change the fitted size.
                right = Math.max(right, ElementContainerLink.toContentX(this, child.getAbsoluteX()) + child.getAbsoluteWidth());
            }
            if (ScrollAreaElement.isPlacedFromContentStart(child, false)) {
                bottom = Math.max(bottom, ElementContainerLink.toContentY(this, child.getAbsoluteY()) + child.getAbsoluteHeight());
            }
        }
        // Only the scrolling directions take part.
        ScrollDirection direction = this.getScrollDirection();
        // Sizes entered as advanced input are kept, so fitting never overwrites them.
        if (direction.scrollsX() && !ScrollAreaElement.isAdvancedSize(this.contentWidth)) {
            this.contentWidth.set(right);
        }
        if (direction.scrollsY() && !ScrollAreaElement.isAdvancedSize(this.contentHeight)) {
            this.contentHeight.set(bottom);
        }
    }

    /** Whether the child is placed from the content start on the axis. */
    protected static boolean isPlacedFromContentStart(@NotNull AbstractElement child, boolean horizontal) {
        // A stretched child follows the viewport size, so it cannot define the content extent.
        if (horizontal ? child.isStretchedX() : child.isStretchedY()) {
            return false;
        }
        // A custom position counts as measured from the content start.
        if (horizontal ? !child.advancedX.isDefault() : !child.advancedY.isDefault()) {
            return true;
        }
        ElementAnchorPoint anchor = child.anchorPoint;
        // No anchor, or the element anchor, counts as the content start.
        if (anchor == null || anchor == ElementAnchorPoints.ELEMENT) {
            return true;
        }
        if (horizontal) {
            // On the horizontal axis, only the left anchors start at the content edge.
            return (anchor == ElementAnchorPoints.TOP_LEFT) || (anchor == ElementAnchorPoints.MID_LEFT) || (anchor == ElementAnchorPoints.BOTTOM_LEFT);
        }
        // On the vertical axis, only the top anchors start at the content edge.
        return (anchor == ElementAnchorPoints.TOP_LEFT) || (anchor == ElementAnchorPoints.TOP_CENTERED) || (anchor == ElementAnchorPoints.TOP_RIGHT);
    }

    /** The input listener registered for this area. */
    @NotNull
    public ElementScrollInput getScrollInput() {
        return this.input;
    }

    /** Sets the empty state renderer, or unsets it with null. See {@link EmptyContentRenderer}. */
    public void setEmptyContentRenderer(@Nullable EmptyContentRenderer emptyContentRenderer) {
        this.emptyContentRenderer = emptyContentRenderer;
    }

    /**
     * The child owning the widget, searching nested scroll areas too.
     */
    @Override
    @Nullable
    public AbstractElement findChildOwning(@NotNull GuiEventListener widget) {
        // Unwrapped on both sides, so a wrapped and a bare listener compare as the same widget by
        // identity.
        widget = ElementSpaceInputListener.unwrap(widget);
        for (int i = 0; i < this.children.size(); i++) {
            AbstractElement child = this.children.get(i);
            // A widget inside a nested area resolves to the nested area itself, which is the
            // direct child here.
            if ((child instanceof ScrollAreaElement inner) && (inner.findChildOwning(widget) != null)) {
                return child;
            }
            List<GuiEventListener> widgets = child.getWidgetsToRegister();
            if (widgets != null) {
                for (GuiEventListener childWidget : widgets) {
                    if (ElementSpaceInputListener.unwrap(childWidget) == widget) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Whether a child takes a press at the point: scrollable children first, then the children
     * owning a screen widget under the point.
     */
    @Override
    public boolean takesContentPressAt(double screenX, double screenY) {
        for (int i = 0; i < this.children.size(); i++) {
            AbstractElement child = this.children.get(i);
            // Nested scrollable children are asked first, so a scroll area inside this one can
            // take its own presses.
            if ((child instanceof ScrollableElement) && child.takesMousePressAt(screenX, screenY)) {
                return true;
            }
        }
        Screen screen = ScreenUtils.getScreen();
        // Without a screen, only scrollable children can take a press.
        if (screen == null) {
            return false;
        }
        for (GuiEventListener listener : screen.children()) {
            if (!listener.isMouseOver(screenX, screenY)) {
                continue;
            }
            AbstractElement child = this.findChildOwning(listener);
            if ((child != null) && child.takesMousePressAt(screenX, screenY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean takesMousePressAt(double screenX, double screenY) {
        // Hidden or unrendered areas take no presses at all.
        if (!this.isShowingChildren()) {
            return false;
        }
        // The bars first, without the visibility test.
        if (this.bars.isUsedByMouse()) {
            return true;
        }
        if (!this.isScreenPointVisible(screenX, screenY)) {
            return false;
        }
        // Where content dragging is possible, any visible point is taken; otherwise only points
        // that a child takes.
        return this.scrolling.canDragContent() || this.takesContentPressAt(screenX, screenY);
    }

    @Override
    @NotNull
    public AbstractElement getScrollElement() {
        return this;
    }

    @Override
    @NotNull
    public ScrollSettings getScrollSettings() {
        return this.scrollSettings;
    }

    @Override
    @NotNull
    public ElementScrolling getScrolling() {
        return this.scrolling;
    }

    @Override
    @NotNull
    public ElementScrollBars getScrollBars() {
        return this.bars;
    }

    @Override
    @NotNull
    public ScrollGeometry getScrollGeometry() {
        // Make sure the geometry has been computed.
        this.ensureFrame();
        return this.geometry;
    }

    @Override
    public boolean isShowingScrollContent() {
        return this.isShowingChildren();
    }

    @Override
    public boolean isInEditor() {
        return this.isEditor();
    }

    @Override
    public int getScrollBarDistance() {
        return this.background.getScrollBarDistance();
    }

    @Override
    @NotNull
    public ScrollBarTrackBackground getScrollBarBackground() {
        return this.scrollBarBackground;
    }

    @Override
    public void applyScrollGrabberLooks(@NotNull ScrollBar vertical, @NotNull ScrollBar horizontal, float opacity) {
        this.grabberStyle.apply(vertical, horizontal, opacity);
    }

    @Override
    public void addSnapPoints(@NotNull ScrollSnapPoints points, boolean horizontal) {
        ScrollGeometry geometry = this.getScrollGeometry();
        // Arranging layouts offset the children by the content padding.
        int padding = this.arrangesChildren() ? this.contentPadding.getInteger() : 0;
        int contentStart = horizontal ? geometry.getContentScreenX() : geometry.getContentScreenY();
        for (int i = 0; i < this.children.size(); i++) {
            AbstractElement child = this.children.get(i);
            // Hidden children are skipped, so snapping never targets something that is not
            // arranged.
            if (!this.takesPartInArrangement(child)) {
                continue;
            }
            // Offset from the content start. Example: content at y 100, padding 4 and a child at y
            // 104 give a snap point of 0.
            points.add((horizontal ? child.getAbsoluteX() : child.getAbsoluteY()) - contentStart - padding);
        }
    }

    @Override
    public boolean isScrollPointVisible(double screenX, double screenY) {
        return this.isScreenPointVisible(screenX, screenY);
    }

    @Override
    public void scrollToElement(@NotNull AbstractElement element, boolean animate) {
        // Elements outside this area's hierarchy are ignored, not scrolled to.
        if (ElementContainerHierarchy.isInContainer(element, this)) {
            this.scrolling.scrollToChild(element, animate);
        }
    }

    @NotNull
    public List<AbstractElement> getChildren() {
        // The live list is returned, so changes to it change what is rendered and arranged.
        return this.children;
    }

    /** How a child is rendered, see {@link #childRenderer}. */
    public void setChildRenderer(@Nullable ChildRenderer childRenderer) {
        // Null restores the default renderer, so the field is never null.
        this.childRenderer = (childRenderer != null) ? childRenderer : AbstractElement::renderInternal;
    }

    /** Only the scroll input is registered for this area. */
    @Override
    @Nullable
    public List<GuiEventListener> getWidgetsToRegister() {
        // Only the scroll input is registered; the children register their own widgets.
        return List.of(this.input);
    }

    @Override
    @NotNull
    public AbstractElement getContainerElement() {
        return this;
    }

    @Override
    public void setContainerChildren(@NotNull List<? extends AbstractElement> children) {
        // The given list is copied into this one, so later changes to the argument do not reach
        // the area.
        this.children.clear();
        this.children.addAll(children);
    }

    @Override
    public int getContentWidth() {
        // The content getters make sure a frame exists, so they do not return sizes from before
        // the first update.
        this.ensureFrame();
        return this.geometry.getContentWidth();
    }

    @Override
    public int getContentHeight() {
        this.ensureFrame();
        return this.geometry.getContentHeight();
    }

    @Override
    public int getContentScreenX() {
        this.ensureFrame();
        return this.geometry.getContentScreenX();
    }

    @Override
    public int getContentScreenY() {
        this.ensureFrame();
        return this.geometry.getContentScreenY();
    }

    @Override
    public boolean arrangesChildren() {
        return this.getLayoutMode().arrangesChildren();
    }

    @Override
    public void refreshChildBoxes() {
        this.refreshFrame();
    }

    @Override
    public boolean isScreenPointVisible(double screenX, double screenY) {
        this.ensureFrame();
        return this.geometry.isInViewport(screenX, screenY) && this.isScreenPointVisibleInContainer(screenX, screenY);
    }

    /** Clips the area to the viewport and then to the parent containers. */
    @Override
    public boolean clipToShownArea(int @NotNull [] area) {
        this.ensureFrame();
        ScrollGeometry geometry = this.geometry;
        // The area holds left, top, right and bottom, and is narrowed in place to the viewport.
        area[0] = Math.max(area[0], geometry.getViewportX());
        area[1] = Math.max(area[1], geometry.getViewportY());
        area[2] = Math.min(area[2], geometry.getViewportX() + geometry.getViewportWidth());
        area[3] = Math.min(area[3], geometry.getViewportY() + geometry.getViewportHeight());
        // Example: a box from x 50 to 80 against a viewport from x 100 to 200 becomes 100 to 80,
        // which is empty, so it returns false.
        if ((area[0] >= area[2]) || (area[1] >= area[3])) {
            return false;
        }
        ElementContainer parent = this.getParentContainer();
        // Without a parent, the viewport clip is the last one.
        return (parent == null) || parent.clipToShownArea(area);
    }

    @Override
    public boolean isShowingChildren() {
        // Still counts as showing one frame after the last render.
        return RenderFrameCounter.getFrame() - this.lastChildrenShownFrame <= 1L;
    }

    @Override
    public float getChildOpacity() {
        return this.childOpacity;
    }

    @Override
    public boolean isCollapsedInLayerList() {
        return this.collapsedInLayerList.getBoolean();
    }

    @Override
    public void setCollapsedInLayerList(boolean collapsed) {
        this.collapsedInLayerList.set(collapsed);
    }

    @FunctionalInterface
    public interface EmptyContentRenderer {

        void render(@NotNull GuiGraphicsExtractor graphics, int viewportX, int viewportY, int viewportWidth, int viewportHeight, boolean mouseOverContent);

    }

    /** Renders one child with the given mouse position. */
    @FunctionalInterface
    public interface ChildRenderer {

        void render(@NotNull AbstractElement child, @NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    }

}
