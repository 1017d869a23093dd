/*
 * Serves as the per-element scroll controller that the host calls once per frame through update,
 * and on input through the wheel, mouse, page and edge methods; all of these move one
 * ContentScroller with an x and a y axis. update measures the frame time, sets the range from the
 * geometry, applies a pending start position, follows a drag or the drift, advances the smooth
 * motion, writes the position into the geometry and stores it in a static map by instance
 * identifier. restoreFromMemory reads that map, so a rebuilt element with the same identifier
 * continues where the old one stopped. The snapping methods refill one shared ScrollSnapPoints
 * before every query.
 */
package de.ixlevia.fancymenu.customization.element.scrolling;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * The scroll state of a {@link ScrollableElement}: the range from its geometry, the wheel, content
 * dragging, pages and edges, snapping ({@link ScrollSnapPoints}), the continuous drift
 * ({@link AutoScroll}), the start position and the position kept across rebuilds of the element.
 * The vertical axis is the main axis, the horizontal one for horizontal-only elements.
 */
public final class ElementScrolling {

    /** How far one wheel step scrolls at a scroll speed of 1. */
    private static final double WHEEL_STEP = 20.0D;
    /** Longest frame time counted, so a stalled frame doesn't make the content jump. */
    private static final double MAX_FRAME_SECONDS = 0.1D;
    /** The positions of the elements by instance identifier, so a rebuilt element keeps its position. */
    private static final Map<String, double[]> MEMORY = new HashMap<>();

    @NotNull
    private final ScrollableElement host;
    private final ContentScroller scroller = new ContentScroller();
    private final AutoScroll autoScroll = new AutoScroll();
    private final ScrollSnapPoints snapPoints = new ScrollSnapPoints();
    /**
     * -1 means no update yet, so the first frame counts as 0 seconds.
     */
    private long lastUpdateNanos = -1L;
    private double frameDeltaSeconds = 0.0D;
    /** Whether the start position still has to be applied, once the range is known. */
    private boolean startPositionPending = true;
    private boolean dragging = false;
    /**
     * The pointer and scroll position at the press; a drag moves the content by the pointer's
     * offset from this start, not frame by frame.
     */
    private double dragStartPointerX;
    private double dragStartPointerY;
    private double dragStartScrollX;
    private double dragStartScrollY;

    public ElementScrolling(@NotNull ScrollableElement host) {
        this.host = host;
    }

    @NotNull
    public ContentScroller getScroller() {
        return this.scroller;
    }

    /** The seconds between the last two updates. */
    public double getFrameDeltaSeconds() {
        return this.frameDeltaSeconds;
    }

    /** Takes the position the element had before it was rebuilt, if it had one. */
    public void restoreFromMemory() {
        // Only an element with the same instance identifier gets the position; without an entry,
        // the start position stays pending.
        double[] remembered = MEMORY.get(this.host.getScrollElement().getInstanceIdentifier());
        if (remembered == null) return;
        this.scroller.x().restore(remembered[0]);
        this.scroller.y().restore(remembered[1]);
        // The remembered position then wins over the start position at the next update.
        this.startPositionPending = false;
    }

    /** Moves the content to its start position (start or end) at the next update. */
    public void resetToStartPosition() {
        this.startPositionPending = true;
    }

    /**
     * Updates the state for a frame: range, start position, content drag, drift and the smooth
     * movement; then shifts the geometry's content and remembers the position.
     *
     * @param mouseInViewport Whether the pointer is over the viewport (pauses the drift if set so)
     */
    public void update(@NotNull ScrollGeometry geometry, boolean mouseInViewport) {
        long now = System.nanoTime();
        // For example, updates 16 ms apart give 0.016, while a 2-second stall counts as only 0.1.
        this.frameDeltaSeconds = (this.lastUpdateNanos < 0L) ? 0.0D : Math.min(MAX_FRAME_SECONDS, (now - this.lastUpdateNanos) / 1_000_000_000.0D);
        this.lastUpdateNanos = now;
        ScrollSettings settings = this.host.getScrollSettings();
        ScrollDirection direction = this.host.getScrollDirection();
        this.scroller.setSmooth(settings.smoothScrolling.getBoolean());
        // An axis the direction does not scroll gets a maximum of 0.
        this.scroller.setRange(direction.scrollsX() ? geometry.getMaxScrollX() : 0, direction.scrollsY() ? geometry.getMaxScrollY() : 0);
        // Applied here, after setRange, and not in resetToStartPosition, so END goes to the
        // current maximum and not an old one.
        if (this.startPositionPending) {
            this.startPositionPending = false;
            boolean end = (settings.startPosition.tryGetNonNullElse(ScrollStartPosition.START) == ScrollStartPosition.END);
            // Jumps without animation; a missing setting counts as START.
            this.scroller.x().scrollTo(end ? this.scroller.x().getMax() : 0, false);
            this.scroller.y().scrollTo(end ? this.scroller.y().getMax() : 0, false);
        }
        if (this.dragging) {
            // The pointer is mapped into scroll space, the same space as the press position, so
            // the offset is measured in one space.
            double pointerX = this.host.toScrollSpaceX(this.host.getPointerX(), this.host.getPointerY());
            double pointerY = this.host.toScrollSpaceY(this.host.getPointerX(), this.host.getPointerY());
            // Moving the pointer down 30 from the press scrolls to 30 less than the start
            // position, so the content follows the pointer.
            this.scroller.x().scrollTo(this.dragStartScrollX - (pointerX - this.dragStartPointerX), false);
            this.scroller.y().scrollTo(this.dragStartScrollY - (pointerY - this.dragStartPointerY), false);
        } else if (settings.autoScroll.getBoolean() && !this.host.isInEditor() && !this.host.getScrollBars().isGrabbed()
                && !(settings.autoScrollPauseOnHover.getBoolean() && mouseInViewport)) {
            // The drift runs only when not dragging, outside the editor, while no scroll bar is
            // grabbed and, with pause on hover set, while the pointer is outside the viewport. It
            // moves the main axis only.
            this.autoScroll.update(this.getMainAxis(), this.frameDeltaSeconds, settings.autoScrollSpeed.getFloat(), settings.autoScrollLoop.getBoolean());
        }
        // Runs after the drag and the drift have set their targets, so this frame already moves
        // toward them.
        this.scroller.update(this.frameDeltaSeconds);
        geometry.setScroll(this.scroller.x().getPosition(), this.scroller.y().getPosition());
        // Written every frame, so the latest position survives a rebuild.
        MEMORY.put(this.host.getScrollElement().getInstanceIdentifier(), new double[] { this.scroller.x().getPosition(), this.scroller.y().getPosition() });
    }

    /** The axis pages, edges and the drift move on: vertical, horizontal for horizontal-only elements. */
    @NotNull
    private ContentScroller.Axis getMainAxis() {
        return this.scroller.axis(this.isMainAxisHorizontal());
    }

    private boolean isMainAxisHorizontal() {
        return this.host.getScrollDirection() == ScrollDirection.HORIZONTAL;
    }

    /**
     * Scrolls by the wheel (a positive delta moves towards the start). With snapping, each step
     * goes to the next snap point. A horizontal-only element takes the vertical wheel too.
     *
     * @return Whether the position changed
     */
    public boolean scrollByWheel(double deltaX, double deltaY) {
        ScrollSettings settings = this.host.getScrollSettings();
        // When user scrolling is off, nothing moves and false is returned.
        if (!settings.userScrolling.getBoolean()) return false;
        ScrollDirection direction = this.host.getScrollDirection();
        // A horizontal-only element takes deltaY when deltaX is 0, so a plain vertical wheel
        // scrolls it sideways; an element scrolling both ways uses deltaX as given.
        double amountX = direction.scrollsX() ? ((!direction.scrollsY() && (deltaX == 0.0D)) ? deltaY : deltaX) : 0.0D;
        double amountY = direction.scrollsY() ? deltaY : 0.0D;
        // The non-short-circuit | makes both axes scroll even when the first one already moved.
        boolean scrolled = this.wheelAxis(true, amountX, settings) | this.wheelAxis(false, amountY, settings);
        if (scrolled) this.autoScroll.onUserScrolled();
        return scrolled;
    }

    private boolean wheelAxis(boolean horizontal, double delta, @NotNull ScrollSettings settings) {
        if (delta == 0.0D) return false;
        ContentScroller.Axis axis = this.scroller.axis(horizontal);
        if (settings.getSnapMode() != ScrollSnapMode.NONE) {
            this.collectSnapPoints(horizontal);
            // A negative delta, towards the end, asks for the next point after the target, and a
            // positive one for the point before; the move is animated.
            return axis.scrollTo(this.snapPoints.next(axis.getTarget(), delta < 0.0D), true);
        }
        // For example, delta 1 at speed 1.5 scrolls by -30, towards the start.
        return axis.scrollBy(-delta * WHEEL_STEP * settings.scrollSpeed.getFloat());
    }

    /** Whether the content can be grabbed and dragged. */
    public boolean canDragContent() {
        ScrollSettings settings = this.host.getScrollSettings();
        // Also false when neither axis has any range, so a press on content that fits does not
        // start a drag.
        return settings.dragScrolling.getBoolean() && settings.userScrolling.getBoolean() && !this.host.isInEditor()
                && (this.scroller.x().canScroll() || this.scroller.y().canScroll());
    }

    /**
     * Starts dragging the content at the point (in scroll space), if it can be dragged.
     *
     * @return Whether a drag started
     */
    public boolean onMousePressed(int mouseX, int mouseY) {
        if (!this.canDragContent()) return false;
        this.dragging = true;
        // Stored as given, in scroll space, to compare with the mapped pointer in update.
        this.dragStartPointerX = mouseX;
        this.dragStartPointerY = mouseY;
        this.dragStartScrollX = this.scroller.x().getPosition();
        this.dragStartScrollY = this.scroller.y().getPosition();
        // A press counts as user scrolling for the drift.
        this.autoScroll.onUserScrolled();
        return true;
    }

    /** Ends a content drag; the content then snaps. */
    public void onMouseReleased() {
        if (!this.dragging) return;
        this.dragging = false;
        // Snapping waits until release, so during the drag the content follows the pointer freely.
        this.snapToNearest();
    }

    public boolean isDragging() {
        return this.dragging;
    }

    /** Moves each scrolling axis to its nearest snap point, if snapping is on. */
    public void snapToNearest() {
        if (this.host.getScrollSettings().getSnapMode() == ScrollSnapMode.NONE) return;
        ScrollDirection direction = this.host.getScrollDirection();
        if (direction.scrollsX()) this.snapAxis(true);
        if (direction.scrollsY()) this.snapAxis(false);
    }

    private void snapAxis(boolean horizontal) {
        ContentScroller.Axis axis = this.scroller.axis(horizontal);
        this.collectSnapPoints(horizontal);
        // Uses the target rather than the current position, so an animation already running is
        // taken into account.
        axis.scrollTo(this.snapPoints.nearest(axis.getTarget()), true);
    }

    /** Fills the snap points of the axis for the current snap mode. */
    private void collectSnapPoints(boolean horizontal) {
        ScrollSnapPoints points = this.snapPoints;
        // Cleared first because one instance serves every snap query.
        points.clear();
        // The axis's current range, so update must already have set it.
        int max = this.scroller.axis(horizontal).getMax();
        if (this.host.getScrollSettings().getSnapMode() == ScrollSnapMode.PAGES) {
            ScrollGeometry geometry = this.host.getScrollGeometry();
            // In page mode, the points lie one viewport apart up to max; in other modes the host
            // supplies them.
            points.addPages(horizontal ? geometry.getViewportWidth() : geometry.getViewportHeight(), max);
        } else {
            this.host.addSnapPoints(points, horizontal);
        }
        points.finish(max);
    }

    /**
     * Scrolls one viewport back or forward on the main axis; with snapping, onto the snap point
     * nearest to where the page ends.
     *
     * @return Whether the position changed
     */
    public boolean scrollByPage(boolean forward) {
        boolean horizontal = this.isMainAxisHorizontal();
        ContentScroller.Axis axis = this.scroller.axis(horizontal);
        // An axis with no range leaves the position as it is and returns false.
        if (!axis.canScroll()) return false;
        ScrollGeometry geometry = this.host.getScrollGeometry();
        int page = horizontal ? geometry.getViewportWidth() : geometry.getViewportHeight();
        // For example, target 100 and viewport 80 give 180 forward and 20 back; without snapping,
        // the value goes to scrollTo as it is, even outside 0 to max.
        double target = axis.getTarget() + (forward ? page : -page);
        if (this.host.getScrollSettings().getSnapMode() != ScrollSnapMode.NONE) {
            this.collectSnapPoints(horizontal);
            // Clamped into 0 to max before the nearest point is chosen, so a page past an edge
            // picks the point nearest that edge.
            target = this.snapPoints.nearest(Math.min(axis.getMax(), Math.max(0.0D, target)));
        }
        boolean scrolled = axis.scrollTo(target, true);
        if (scrolled) this.autoScroll.onUserScrolled();
        return scrolled;
    }

    /**
     * Scrolls to the start or the end of the main axis.
     *
     * @return Whether the position changed
     */
    public boolean scrollToEdge(boolean end, boolean animate) {
        ContentScroller.Axis axis = this.getMainAxis();
        // Only the main axis moves; the other axis stays where it is.
        boolean scrolled = axis.scrollTo(end ? axis.getMax() : 0.0D, animate);
        if (scrolled) this.autoScroll.onUserScrolled();
        return scrolled;
    }

    /** Scrolls the least distance that brings the child fully into the viewport (its start first). */
    public void scrollToChild(@NotNull AbstractElement child, boolean animate) {
        ScrollGeometry geometry = this.host.getScrollGeometry();
        ScrollDirection direction = this.host.getScrollDirection();
        if (direction.scrollsX()) {
            // Child positions are on screen, so subtracting the content's screen origin gives
            // content-space values.
            scrollIntoView(this.scroller.x(), child.getAbsoluteX() - geometry.getContentScreenX(), child.getAbsoluteWidth(), geometry.getViewportWidth(), animate);
        }
        if (direction.scrollsY()) {
            scrollIntoView(this.scroller.y(), child.getAbsoluteY() - geometry.getContentScreenY(), child.getAbsoluteHeight(), geometry.getViewportHeight(), animate);
        }
    }

    private static void scrollIntoView(@NotNull ContentScroller.Axis axis, int start, int size, int viewport, boolean animate) {
        // Compares against the target, so repeated calls during an animation do not scroll twice.
        double position = axis.getTarget();
        // A child that starts before the view, or is larger than the viewport, is aligned to its
        // start. For example, with position 100, viewport 80 and a child at 150 of size 50, 200 >
        // 180, so the view scrolls to 120 and the child's end meets the viewport's end.
        if ((start < position) || (size > viewport)) {
            axis.scrollTo(start, animate);
        } else if (start + size > position + viewport) {
            axis.scrollTo(start + size - viewport, animate);
        }
    }

}
