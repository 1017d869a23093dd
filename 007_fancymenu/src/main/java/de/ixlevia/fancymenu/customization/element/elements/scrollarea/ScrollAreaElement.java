package de.ixlevia.fancymenu.customization.element.elements.scrollarea;

import com.mojang.blaze3d.systems.RenderSystem;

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
import de.ixlevia.fancymenu.util.rendering.gui.GuiGraphics;
import de.ixlevia.fancymenu.util.rendering.ui.FancyMenuUiComponent;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollbar.ScrollBar;
import de.ixlevia.konkrete.math.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_364;
import net.minecraft.class_437;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bounded container that hosts child elements and scrolls their shared content area.
 */
public class ScrollAreaElement extends AbstractElement implements ElementContainer, ScrollableElement {

    /**
     * Sentinel far outside any screen, used while the pointer is not inside the area.
     */
    protected static final int MOUSE_OUTSIDE = -100_000;

    /**
     * Scroll snap modes the Scroll Area offers.
     */
    private static final Set<ScrollSnapMode> SNAP_MODES =
            Collections.unmodifiableSet(EnumSet.of(ScrollSnapMode.NONE, ScrollSnapMode.ELEMENTS, ScrollSnapMode.PAGES));

    /** Marks that the children are not shown - see {@link #lastChildrenShownFrame}. */
    private static final long NEVER_SHOWN = -2L;

    /**
     * The scrolling settings - the direction (vertical / horizontal / both) and the
     * snap mode.
     */
    public final ScrollSettings scrollSettings = new ScrollSettings(this,
            "fancymenu.elements.scroll_area", ScrollDirection.VERTICAL, SNAP_MODES);

    // region layout properties

    /**
     * The width of the content, in pixels. Only used by layout modes without an arranger.
     */
    public final Property.IntegerProperty contentWidth = putProperty(Property.integerProperty(
            "content_width", 0, "fancymenu.elements.scroll_area.content_width",
            Property.NumericInputBehavior.builder()
                    .freeInput()
                    .build()));

    /** The height of the content, in pixels. Only used by layout modes without an arranger. */
    public final Property.IntegerProperty contentHeight = putProperty(Property.integerProperty(
            "content_height", 0, "fancymenu.elements.scroll_area.content_height",
            Property.NumericInputBehavior.builder()
                    .freeInput()
                    .build()));

    /**
     * How the children of the Scroll Area are arranged (or not).
     */
    public final Property<ScrollAreaLayoutMode> layoutMode = putProperty(ScrollAreaLayoutMode.buildProperty());

    /** How the children are aligned within the content. */
    public final Property<ScrollAreaAlignment> childAlignment = putProperty(ScrollAreaAlignment.buildProperty());

    /** The space between the edge of the content and the children. */
    public final Property.IntegerProperty contentPadding = putProperty(Property.integerProperty(
            "content_padding", 4, "fancymenu.elements.scroll_area.content_padding",
            Property.NumericInputBehavior.builder()
                    .rangeInput(0, 64)
                    .build()));

    /** The space between two adjacent children. */
    public final Property.IntegerProperty childSpacing = putProperty(Property.integerProperty(
            "child_spacing", 4, "fancymenu.elements.scroll_area.child_spacing",
            Property.NumericInputBehavior.builder()
                    .rangeInput(0, 64)
                    .build()));

    /**
     * The number of grid lines of the grid mode.
     */
    public final Property.IntegerProperty gridLines = putProperty(Property.integerProperty(
            "grid_lines", 3, "fancymenu.elements.scroll_area.grid_lines",
            Property.NumericInputBehavior.builder()
                    .rangeInput(1, 12)
                    .build()));

    /** Whether the grid fits its cells automatically instead of using the configured grid lines. */
    public final Property.BooleanProperty gridAutoFit = putProperty(Property.booleanProperty(
            "grid_auto_fit", false, "fancymenu.elements.scroll_area.grid_auto_fit"));

    /** The minimum cell size, in pixels, for the auto-fit grid. */
    public final Property.IntegerProperty gridMinCellSize = putProperty(Property.integerProperty(
            "grid_min_cell_size", 60, "fancymenu.elements.scroll_area.grid_min_cell_size",
            Property.NumericInputBehavior.builder()
                    .rangeInput(10, 400)
                    .step(5)
                    .build()));

    /** Whether the Scroll Area is collapsed (folded down) in the layer list. */
    public final Property.BooleanProperty collapsedInLayerList = putProperty(Property.booleanProperty(
            "collapsed_in_layer_list", false, "fancymenu.elements.scroll_area.collapsed_in_layer_list"));

    // endregion

    // region style specs

    /**
     * The looks of the grabbers (thumbs) of the scroll bars.
     */
    public final ScrollBarGrabberStyle grabberStyle = new ScrollBarGrabberStyle(this);

    /**
     * The track (groove) background of the scroll bars.
     */
    public final ScrollBarTrackBackground scrollBarBackground = new ScrollBarTrackBackground(this);

    /**
     * The area behind the content. {@link #getScrollBarSpace} provides the space
     * taken by the scroll bars.
     */
    public final ElementPanelBackground background =
            new ElementPanelBackground(this, "fancymenu.elements.scroll_area.background", this::getScrollBarSpace);

    // endregion

    // region scrolling

    /** Owns the scroll position and its updates. */
    protected final ElementScrolling scrolling = new ElementScrolling(this);

    /** The frame geometry computed by {@link #updateFrame()}. */
    protected final ScrollGeometry geometry = new ScrollGeometry();

    /** Owns the scroll bars themselves - their widgets, layout and looks. */
    protected final ElementScrollBars bars = new ElementScrollBars(this, scrolling.getScroller());

    /**
     * The invisible widget listening for scroll input, registered through
     * {@link #getWidgetsToRegister()}.
     */
    protected final ElementScrollInput input = new ElementScrollInput(this);

    /** Arranges the children of the layout modes - see {@link #updateFrame()}. */
    protected final ScrollAreaChildLayout childLayout = new ScrollAreaChildLayout();

    /**
     * The children of this Scroll Area.
     */
    protected final List<AbstractElement> children = new ArrayList<>();

    /**
     * Renders one child. Defaults to the child's normal internal rendering.
     */
    @NotNull
    protected ChildRenderer childRenderer = AbstractElement::renderInternal;

    /**
     * Renders a placeholder in the viewport while there are no children; null for none.
     * Runs before the viewport scissor is enabled.
     */
    @Nullable
    protected EmptyContentRenderer emptyContentRenderer;

    /** Whether {@link #updateFrame()} has completed at least once - see {@link #ensureFrame()}. */
    protected boolean frameReady = false;

    /** Re-entrancy guard of {@link #updateFrame}. */
    protected boolean updatingFrame = false;

    /**
     * The most recent renderer frame ({@link RenderFrameCounter}) on which this
     * Scroll Area had {@link #render drawn its children} - see
     * {@link #isShowingChildren()}. {@code NEVER_SHOWN} while not shown.
     */
    protected long lastChildrenShownFrame = NEVER_SHOWN;

    /**
     * Whether the last {@link #renderInternal} call reached {@link #render}, which drew the children itself.
     */
    protected boolean renderedChildren = false;

    /**
     * The opacity of this element at its last render, exposed to the children.
     */
    protected float childOpacity = 1.0f;

    /** The last mouse position seen while rendering - used by {@link #updateFrame()}. */
    protected int frameMouseX = MOUSE_OUTSIDE;
    protected int frameMouseY = MOUSE_OUTSIDE;

    /** A scratch mouse position for rendering a child that must not see the real pointer. */
    protected final int[] movedMouse = new int[2];

    /** Paints one child - see {@link #childRenderer}. */
    @FunctionalInterface
    public interface ChildRenderer {
        void render(@NotNull AbstractElement child, @NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
    }

    /** Renders a "no children" placeholder - see {@link #emptyContentRenderer}. */
    @FunctionalInterface
    public interface EmptyContentRenderer {
        void render(@NotNull GuiGraphics graphics, int viewportX, int viewportY, int viewportWidth, int viewportHeight, boolean mouseOverContent);
    }

    // endregion

    /**
     * @param builder The {@link ElementBuilder} producing this element.
     */
    public ScrollAreaElement(@NotNull ElementBuilder<?, ?> builder) {
        super(builder);
        this.allowDepthTestManipulation = true;
        // A Scroll Area is an axis-aligned viewport; it is never rotated or tilted.
        this.setSupportsRotation(false);
        this.setSupportsTilting(false);

        // 'Both' scrolling is only possible in layout modes that support it - otherwise it falls back to vertical
        this.scrollSettings.scrollDirection.setValueSetProcessor(v ->
                (v == ScrollDirection.BOTH && !this.getLayoutMode().supportsBothDirections())
                        ? ScrollDirection.VERTICAL : v);

        // Fill is only possible in layout modes that support it - otherwise it falls back to Start
        this.childAlignment.setValueSetProcessor(v ->
                (v == ScrollAreaAlignment.FILL && !this.getLayoutMode().supportsFillAlignment())
                        ? ScrollAreaAlignment.START : v);
    }

    @Override
    public void afterConstruction() {
        // after the properties are restored
        this.scrolling.restoreFromMemory();
    }

    @Override
    public void onOpenScreen() {
        if (this.scrollSettings.resetScrollOnOpen.getBoolean()) {
            // The reset is applied only when the setting asks for it. Otherwise the position
            // restored from memory stays.
            this.scrolling.resetToStartPosition();
        }
    }

    // region rendering

    @Override
    public void renderInternal(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The flag is reset before super.renderInternal, so it reports whether this call reached
        // render().
        this.renderedChildren = false;
        super.renderInternal(graphics, mouseX, mouseY, partialTick);
        if (this.renderedChildren) {
            return;
        }

        // Reached without render(), so the children were not drawn by it - mark them as
        // not shown and pass them through the child renderer here.
        this.lastChildrenShownFrame = NEVER_SHOWN;
        for (int i = 0; i < this.children.size(); i++) {
            this.childRenderer.render(this.children.get(i), graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void onRenderInternalSkipped() {
        // pass the skip on to the children
        this.lastChildrenShownFrame = NEVER_SHOWN;
        for (int i = 0; i < this.children.size(); i++) {
            this.children.get(i).onRenderInternalSkipped();
        }
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // These values are recorded before updateFrame(), which reads frameMouseX and frameMouseY
        // for the hover state of the scroller.
        this.lastChildrenShownFrame = RenderFrameCounter.getFrame();
        this.renderedChildren = true;
        this.childOpacity = this.opacity;
        this.frameMouseX = mouseX;
        this.frameMouseY = mouseY;
        this.bars.followPointer();
        // The frame must be updated before bars.update() and the background, because both read the
        // viewport from the geometry.
        this.updateFrame();

        ScrollGeometry g = this.geometry;
        int viewportX = g.getViewportX();
        int viewportY = g.getViewportY();
        this.bars.update(g, this.opacity);

        this.background.render(graphics, viewportX, viewportY, g.getViewportWidth(), g.getViewportHeight(),
                this.bars.isVerticalShown(), this.bars.isHorizontalShown(),
                this.scrollSettings.verticalScrollBarLeft.getBoolean(),
                this.scrollSettings.horizontalScrollBarTop.getBoolean(),
                this.opacity);

        boolean mouseOverContent = g.isInViewport(mouseX, mouseY) && this.isScreenPointVisibleInContainer(mouseX, mouseY);
        // While the content is dragged, children get a moved pointer, so they show no hover during
        // the drag.
        boolean childrenSeeMouse = mouseOverContent && !this.scrolling.isDragging();
        // The placeholder is drawn before the scissor, so it is not clipped to the viewport by
        // this method.
        if (this.children.isEmpty() && this.emptyContentRenderer != null) {
            this.emptyContentRenderer.render(graphics, viewportX, viewportY, g.getViewportWidth(), g.getViewportHeight(),
                    mouseOverContent);
        }

        // The children draw scissored to the viewport, with depth testing enabled.
        graphics.enableScissor(viewportX, viewportY, viewportX + g.getViewportWidth(), viewportY + g.getViewportHeight());
        // Depth testing is unlocked and enabled only around the child pass. The finally block
        // locks it again and removes the scissor even if a child renderer throws, so later
        // rendering does not inherit either state.
        RenderingUtils.setDepthTestLocked(false);
        RenderSystem.enableDepthTest();
        try {
            for (int i = 0; i < this.children.size(); i++) {
                AbstractElement child = this.children.get(i);
                if (childrenSeeMouse) {
                    this.childRenderer.render(child, graphics, mouseX, mouseY, partialTick);
                } else {
                    // the pointer is outside the content or the content is being dragged:
                    // render the child with the pointer moved just outside of its box
                    moveOutOf(child, mouseX, mouseY, this.movedMouse);
                    this.childRenderer.render(child, graphics, this.movedMouse[0], this.movedMouse[1], partialTick);
                }
            }
        } finally {
            RenderSystem.disableDepthTest();
            RenderingUtils.setDepthTestLocked(true);
            graphics.disableScissor();
        }

        // The bars are drawn after the scissor is removed, so they sit on top of the children and
        // are not clipped by the viewport.
        this.bars.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Writes the mouse position to {@code out}, moved just outside the child's box
     * over its nearest edge if the pointer is inside it.
     */
    protected static void moveOutOf(@NotNull AbstractElement child, int mouseX, int mouseY, int @NotNull [] out) {
        out[0] = mouseX;
        out[1] = mouseY;
        int childX = child.getAbsoluteX();
        int childY = child.getAbsoluteY();
        int distLeft = mouseX - childX;
        int distTop = mouseY - childY;
        // A pointer left of or above the box is already outside, so it is written back unchanged.
        if (distLeft < 0 || distTop < 0) {
            return;
        }
        int distRight = childX + child.getAbsoluteWidth() - mouseX;
        int distBottom = childY + child.getAbsoluteHeight() - mouseY;
        // The right and bottom edges are exclusive, so a distance of 0 already means outside.
        if (distRight <= 0 || distBottom <= 0) {
            return;
        }
        // The escape distance is the shortest way out of the box. Left and top need one extra
        // pixel because childX and childY are inside the box, while childX + width and childY +
        // height already lie outside. For example, a child at x 10 with width 20 and the pointer
        // at x 12 gives distLeft 2 and distRight 18, so the pointer moves 3 to the left, to x 9.
        // On ties the order of the checks below decides: left, then right, then top, then bottom.
        int escape = Math.min(Math.min(distLeft + 1, distRight), Math.min(distTop + 1, distBottom));
        if (escape == distLeft + 1) {
            out[0] = mouseX - escape;
        } else if (escape == distRight) {
            out[0] = mouseX + escape;
        } else if (escape == distTop + 1) {
            out[1] = mouseY - escape;
        } else {
            out[1] = mouseY + escape;
        }
    }

    /** Sizes the viewport, lets the layout arrange the children, and refreshes the scroller. Guarded against re-entrance. */
    protected void updateFrame() {
        // Arranging the children or updating the scroller can call back into getters that use
        // ensureFrame(). While frameReady is still false, those calls would start another update.
        // The guard makes such nested calls return and use the geometry as it stands so far.
        if (this.updatingFrame) {
            return;
        }
        this.updatingFrame = true;
        try {
            ScrollAreaLayoutMode mode = this.getLayoutMode();
            ScrollDirection direction = this.getScrollDirection();
            this.geometry.setViewport(this.getAbsoluteX(), this.getAbsoluteY(), this.getAbsoluteWidth(), this.getAbsoluteHeight());

            int wantedWidth = this.contentWidth.getInteger();
            int wantedHeight = this.contentHeight.getInteger();
            ScrollAreaArranger arranger = mode.getArranger();
            if (arranger != null) {
                this.childLayout.arrange(this, arranger, this.children, this.geometry);
                wantedWidth = this.childLayout.getContentWidth();
                wantedHeight = this.childLayout.getContentHeight();
            } else {
                this.childLayout.clear(this.children);
            }
            // With an arranger, the size measured by the layout replaces the user's content size.
            // Without one, contentWidth and contentHeight are used as they stand.
            this.geometry.setContentSize(wantedWidth, wantedHeight, direction.scrollsX(), direction.scrollsY());
            // Hover is taken from the pointer position stored by the last render(). It stays
            // MOUSE_OUTSIDE until the first render, so an update before that never counts as
            // hovered.
            this.scrolling.update(this.geometry, this.geometry.isInViewport(this.frameMouseX, this.frameMouseY));
            // This is set only after a complete pass. If an exception is thrown, frameReady stays
            // false and the next ensureFrame() tries again, while the finally block releases the
            // guard.
            this.frameReady = true;
        } finally {
            this.updatingFrame = false;
        }
    }

    protected void ensureFrame() {
        // The geometry is computed once on demand. After that, getters return what the last update
        // produced until render() or refreshFrame() updates it again.
        if (!this.frameReady) {
            this.updateFrame();
        }
    }

    /**
     * Passes a mouse wheel scroll to the first hovered screen widget owned by one of the children
     * that consumes it.
     */
    @Override
    public boolean scrollContentByWheel(double mouseX, double mouseY, double deltaX, double deltaY) {
        class_437 screen = ScreenUtils.getScreen();
        if (screen == null) {
            return false;
        }
        // Only hovered, non-FancyMenu widgets owned by a child are offered the wheel. Because of
        // short-circuit evaluation, method_25401 is called only after both checks pass. The first
        // widget in screen listener order that consumes the scroll wins. Only deltaY is passed on.
        for (class_364 listener : screen.method_25396()) {
            if (!(listener instanceof FancyMenuUiComponent) && listener.method_25405(mouseX, mouseY)
                    && (this.findChildOwning(listener) != null && listener.method_25401(mouseX, mouseY, deltaY))) {
                return true;
            }
        }
        return false;
    }

    /** 'Both' falls back to vertical in layout modes that don't support it. */
    @Override
    @NotNull
    public ScrollDirection getScrollDirection() {
        // The value set processor only acts when a value is set. A stored 'Both' can therefore
        // still be present after the layout mode changes, and it is mapped again on every read.
        ScrollDirection direction = this.scrollSettings.scrollDirection.tryGetNonNullElse(ScrollDirection.VERTICAL);
        return (direction == ScrollDirection.BOTH && !this.getLayoutMode().supportsBothDirections()) ? ScrollDirection.VERTICAL : direction;
    }

    /**
     * The viewport space taken by the scroll bars - provided to {@link #background}.
     */
    public int getScrollBarSpace() {
        return this.bars.getBarSpace();
    }

    @NotNull
    public ScrollAreaLayoutMode getLayoutMode() {
        return this.layoutMode.tryGetNonNullElse(ScrollAreaLayoutMode.ANCHORS);
    }

    @NotNull
    public ScrollAreaAlignment getChildAlignment() {
        // This repeats the read-time fallback for the same reason as getScrollDirection().
        ScrollAreaAlignment alignment = this.childAlignment.tryGetNonNullElse(ScrollAreaAlignment.START);
        // Fill falls back to Start in layout modes that don't support it
        return (alignment == ScrollAreaAlignment.FILL && !this.getLayoutMode().supportsFillAlignment()) ? ScrollAreaAlignment.START : alignment;
    }

    /** Whether the selected layout mode has a user-configurable content size input. */
    public boolean hasUserContentSize() {
        return this.getLayoutMode().hasUserContentSize();
    }

    // endregion

    // region layout

    /**
     * Whether the child takes part in the arrangement - in the editor every child not
     * hidden in the editor, otherwise every child that should render.
     */
    public boolean takesPartInArrangement(@NotNull AbstractElement child) {
        // In the editor, children hidden in the layer list are left out even if they would render.
        return this.isEditor() ? !child.layerHiddenInEditor : child.shouldRender();
    }

    /**
     * Forces a re-arranging of the children and an update of the frame.
     */
    public void refreshFrame() {
        // The layout is invalidated first, so the following update arranges the children anew
        // instead of keeping the previous result.
        this.childLayout.invalidate();
        this.updateFrame();
    }

    /**
     * Whether a size input is not a plain integer, for example because it contains
     * placeholders. Used to keep {@link #fitContentToChildren()} from overwriting such inputs.
     */
    public static boolean isAdvancedSize(@NotNull Property.IntegerProperty contentSize) {
        String manualInput = contentSize.getManualInput();
        // A null manual input counts as a plain size. Whitespace around a number does not make it
        // advanced.
        return (manualInput != null) && !MathUtils.isInteger(manualInput.trim());
    }

    /**
     * Sets the content size to cover the children placed from the content start.
     * Content sizes with an advanced input are left unchanged.
     */
    public void fitContentToChildren() {
        // The frame is brought up to date first, so content coordinates and absolute positions
        // match.
        this.ensureFrame();
        int neededWidth = 0;
        int neededHeight = 0;
        for (int i = 0; i < this.children.size(); i++) {
            AbstractElement child = this.children.get(i);
            if (isPlacedFromContentStart(child, true)) {
                // The needed size is the child's far edge in content coordinates. For example, a
                // child at content x 30 with width 50 needs a width of 80. With no qualifying
                // children, the size becomes 0.
                neededWidth = Math.max(neededWidth, ElementContainerLink.toContentX(this, child.getAbsoluteX()) + child.getAbsoluteWidth());
            }
            if (isPlacedFromContentStart(child, false)) {
                neededHeight = Math.max(neededHeight, ElementContainerLink.toContentY(this, child.getAbsoluteY()) + child.getAbsoluteHeight());
            }
        }
        ScrollDirection direction = this.getScrollDirection();
        // Only axes that actually scroll are written. Sizes with an advanced input are kept, so
        // their expressions are not replaced by a number.
        if (direction.scrollsX() && !isAdvancedSize(this.contentWidth)) {
            this.contentWidth.set(neededWidth);
        }
        if (direction.scrollsY() && !isAdvancedSize(this.contentHeight)) {
            this.contentHeight.set(neededHeight);
        }
    }

    /**
     * Whether the given axis position of the child is calculated from the start of the content and therefore takes part in the content size.
     * Stretched children never do; children with an advanced position input always do.
     */
    protected static boolean isPlacedFromContentStart(@NotNull AbstractElement child, boolean xAxis) {
        if (xAxis ? child.isStretchedX() : child.isStretchedY()) {
            // stretches over the whole content size - using that for the content size itself would become a cycle
            return false;
        }
        // The stretch check runs first, so a stretched axis never counts, even with an advanced
        // position.
        if (xAxis ? !child.advancedX.isDefault() : !child.advancedY.isDefault()) {
            return true;
        }
        ElementAnchorPoint anchor = child.anchorPoint;
        // A null anchor and the element anchor are both measured from the content start.
        if ((anchor == null) || (anchor == ElementAnchorPoints.ELEMENT)) {
            return true;
        }
        return xAxis
                ? ((anchor == ElementAnchorPoints.TOP_LEFT) || (anchor == ElementAnchorPoints.MID_LEFT) || (anchor == ElementAnchorPoints.BOTTOM_LEFT))
                : ((anchor == ElementAnchorPoints.TOP_LEFT) || (anchor == ElementAnchorPoints.TOP_CENTERED) || (anchor == ElementAnchorPoints.TOP_RIGHT));
    }

    // endregion

    // region scrolling support

    /** The widget listening for scroll input. */
    @NotNull
    public ElementScrollInput getScrollInput() {
        return this.input;
    }

    /**
     * Sets the renderer for the "no children" placeholder; null for none.
     */
    public void setEmptyContentRenderer(@Nullable EmptyContentRenderer emptyContentRenderer) {
        this.emptyContentRenderer = emptyContentRenderer;
    }

    // endregion

    // region mouse input

    /**
     * Which child owns the given widget. Nested Scroll Areas are searched
     * recursively; wrapped widgets are compared unwrapped.
     */
    @Override
    @Nullable
    public AbstractElement findChildOwning(@NotNull class_364 listener) {
        class_364 query = ElementSpaceInputListener.unwrap(listener);
        for (int i = 0; i < this.children.size(); i++) {
            AbstractElement child = this.children.get(i);
            // A nested Scroll Area is searched before the child's own widgets. The result is
            // always the direct child of this area, never the nested element that owns the widget.
            if (child instanceof ScrollAreaElement nested && (nested.findChildOwning(query) != null)) {
                return child;
            }
            List<class_364> listeners = child.getWidgetsToRegister();
            if (listeners != null) {
                for (class_364 childListener : listeners) {
                    // Both sides are unwrapped, so a wrapped and an unwrapped form of the same
                    // widget match.
                    if (ElementSpaceInputListener.unwrap(childListener) == query) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Whether any child takes a press at the given point - scrollable children are asked
     * directly, all others through the hovered screen widgets they own.
     */
    @Override
    public boolean takesContentPressAt(double mouseX, double mouseY) {
        for (int i = 0; i < this.children.size(); i++) {
            AbstractElement child = this.children.get(i);
            // Scrollable children are asked directly first, because they take presses in their own
            // content area too, not only over registered widgets.
            if ((child instanceof ScrollableElement) && child.takesMousePressAt(mouseX, mouseY)) {
                return true;
            }
        }
        class_437 screen = ScreenUtils.getScreen();
        if (screen == null) {
            return false;
        }
        for (class_364 child : screen.method_25396()) {
            if (!child.method_25405(mouseX, mouseY)) {
                continue;
            }
            AbstractElement childElement = this.findChildOwning(child);
            if ((childElement != null) && childElement.takesMousePressAt(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the Scroll Area takes part in a press at the given point.
     */
    @Override
    public boolean takesMousePressAt(double mouseX, double mouseY) {
        // Presses are refused while the children are not shown, so a hidden area does not block
        // input.
        if (!this.isShowingChildren()) {
            return false;
        }
        // While a bar is used by the mouse, the press is taken even if the point has left the
        // visible viewport. This keeps a bar drag going.
        if (this.bars.isUsedByMouse()) {
            return true;
        }
        if (!this.isScreenPointVisible(mouseX, mouseY)) {
            return false;
        }
        return this.scrolling.canDragContent() || this.takesContentPressAt(mouseX, mouseY);
    }

    // endregion

    // region ScrollableElement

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
        // Snap points are offsets from the content start, minus the padding in arranging modes, so
        // the first arranged child snaps to 0. For example, a content start at y 100, a padding of
        // 4 and a child at y 104 give the point 0.
        int paddingStart = this.arrangesChildren() ? this.contentPadding.getInteger() : 0;
        int contentStart = horizontal ? geometry.getContentScreenX() : geometry.getContentScreenY();
        for (int i = 0; i < this.children.size(); i++) {
            AbstractElement child = this.children.get(i);
            // Only children that take part in the arrangement add points, so hidden children
            // create no snap stops.
            if (this.takesPartInArrangement(child)) {
                points.add((horizontal ? child.getAbsoluteX() : child.getAbsoluteY()) - contentStart - paddingStart);
            }
        }
    }

    @Override
    public boolean isScrollPointVisible(double mouseX, double mouseY) {
        return this.isScreenPointVisible(mouseX, mouseY);
    }

    @Override
    public void scrollToElement(@NotNull AbstractElement child, boolean animate) {
        // Scrolling is requested only for elements inside this container's hierarchy. Any other
        // element is ignored.
        if (ElementContainerHierarchy.isInContainer(child, this)) {
            this.scrolling.scrollToChild(child, animate);
        }
    }

    // endregion

    // region ElementContainer

    /** The live children of this Scroll Area. */
    @NotNull
    public List<AbstractElement> getChildren() {
        // This returns the backing list itself, so changes to it change the children directly.
        return this.children;
    }

    /**
     * Sets the renderer used for each child - see {@link #childRenderer}.
     * Null restores the default.
     */
    public void setChildRenderer(@Nullable ChildRenderer renderer) {
        // A null renderer restores the default, which keeps childRenderer non-null.
        this.childRenderer = (renderer != null) ? renderer : AbstractElement::renderInternal;
    }

    @Override
    @Nullable
    public List<class_364> getWidgetsToRegister() {
        // Only the scroll input widget is registered for this element.
        return List.of(this.input);
    }

    @Override
    @NotNull
    public AbstractElement getContainerElement() {
        return this;
    }

    /**
     * Replaces the children with the given ones.
     */
    @Override
    public void setContainerChildren(@NotNull List<? extends AbstractElement> children) {
        // The given elements are copied into this area's own list, so the passed list is not kept.
        this.children.clear();
        this.children.addAll(children);
    }

    @Override
    public int getContentWidth() {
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

    /**
     * Whether the screen point lies inside the viewport and is visible in the parent containers.
     */
    @Override
    public boolean isScreenPointVisible(double mouseX, double mouseY) {
        this.ensureFrame();
        return this.geometry.isInViewport(mouseX, mouseY) && this.isScreenPointVisibleInContainer(mouseX, mouseY);
    }

    /**
     * Clamps the area to the viewport and then to the parent containers.
     * Returns false if nothing of the area remains.
     */
    @Override
    public boolean clipToShownArea(int @NotNull [] area) {
        this.ensureFrame();
        ScrollGeometry geometry = this.geometry;
        // The area is {x1, y1, x2, y2} with exclusive ends and is clamped in place. The parent
        // containers then narrow it further.
        area[0] = Math.max(area[0], geometry.getViewportX());
        area[1] = Math.max(area[1], geometry.getViewportY());
        area[2] = Math.min(area[2], geometry.getViewportX() + geometry.getViewportWidth());
        area[3] = Math.min(area[3], geometry.getViewportY() + geometry.getViewportHeight());
        // An empty or inverted result means no part is visible, and the parents are not asked.
        if ((area[0] >= area[2]) || (area[1] >= area[3])) {
            return false; // completely outside the viewport
        }
        ElementContainer container = this.getParentContainer();
        return (container == null) || container.clipToShownArea(area);
    }

    /** Whether the children were drawn in this or the previous frame - see {@link #lastChildrenShownFrame}. */
    @Override
    public boolean isShowingChildren() {
        // A difference of 0 or 1 covers the current and the previous frame. This lets checks that
        // run before this frame's render still see the children as shown. NEVER_SHOWN (-2) gives a
        // difference of at least 2 for any frame number from 0 up, so it reads as not shown.
        return (RenderFrameCounter.getFrame() - this.lastChildrenShownFrame) <= 1L;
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

    // endregion

}
