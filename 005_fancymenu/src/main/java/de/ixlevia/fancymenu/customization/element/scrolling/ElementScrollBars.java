package de.ixlevia.fancymenu.customization.element.scrolling;

import de.ixlevia.fancymenu.customization.element.style.PixelScrollGrabber;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollbar.ScrollBar;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.NotNull;

/**
 * The pair of {@link ScrollBar}s of a scrolling element: owns the bar geometry, the
 * drawing (including the optional {@linkplain ScrollBarVisibility#WHILE_SCROLLING while-scrolling}
 * fade), and the click / drag glue. The shown axes are polled from the host per frame.
 */
public final class ElementScrollBars {

    /** Edge inset of the grabbers. */
    private static final int GRABBER_MARGIN = 1;
    /** How long after the last scroll the while-scrolling bars keep full opacity. */
    private static final long IDLE_STAY_MS = 900L;
    /** Fade-out rate (opacity per second) once the {@link #IDLE_STAY_MS stay} elapsed. */
    private static final float FADE_PER_SECOND = 4.0F;

    @NotNull
    private final ScrollableElement host;

    /** Vertical bar. */
    private final ScrollBar verticalBar;
    /** Horizontal bar. */
    private final ScrollBar horizontalBar;

    /** While-scrolling fade-in/out state. */
    private float activityFade = 0.0F;
    /**
     * The last activity time and scroll positions, used to detect scrolling between frames.
     */
    private long lastActivityTime = 0L;
    private double lastScrollX = 0.0;
    private double lastScrollY = 0.0;
    /** The combined opacity the bars are drawn with (while-scrolling fade + outer opacity), set per frame. */
    private float opacity = 1.0F;

    public ElementScrollBars(@NotNull ScrollableElement host, @NotNull ContentScroller scroller) {
        this.host = host;
        // The initial grabber sizes are replaced on each update from the thickness setting.
        this.verticalBar = new ScrollBar(ScrollBar.ScrollBarDirection.VERTICAL, 10, 20, 0, 0, 0, 0, PixelScrollGrabber.getTexture(true, false), PixelScrollGrabber.getTexture(true, true));
        this.horizontalBar = new ScrollBar(ScrollBar.ScrollBarDirection.HORIZONTAL, 20, 10, 0, 0, 0, 0, PixelScrollGrabber.getTexture(false, false), PixelScrollGrabber.getTexture(false, true));
        this.verticalBar.setGrabberEdgeInset(GRABBER_MARGIN);
        this.horizontalBar.setGrabberEdgeInset(GRABBER_MARGIN);
        //Dragging a bar scrolls the content directly
        this.verticalBar.registerScrollListener(bar -> scroller.y().scrollTo(bar.getScroll() * scroller.y().getMax(), false));
        this.horizontalBar.registerScrollListener(bar -> scroller.x().scrollTo(bar.getScroll() * scroller.x().getMax(), false));
    }

    /**
     * Space taken by a bar: its thickness plus a small offset.
     */
    public int getBarSpace() {
        // Example: thickness 4 gives 6.
        return this.getThickness() + 2/*Small offset*/;
    }

    /** {@link ScrollSettings#scrollBarThickness}, clamped to at least 2. */
    private int getThickness() {
        return Math.max(2, this.host.getScrollSettings().scrollBarThickness.getInteger());
    }

    /**
     * Toggles rounded grabbers on both bars.
     */
    public void setRoundedGrabbers(boolean rounded) {
        this.verticalBar.setRoundedGrabberEnabled(rounded);
        this.horizontalBar.setRoundedGrabberEnabled(rounded);
    }

    /**
     * Lays the bars out next to the viewport (at the bar distance of the host), syncs the bar
     * scroll with the scroller when not grabbed, recomputes the opacity from the given outer
     * {@code opacity} and the while-scrolling fade, and lets the host style the grabbers.
     */
    public void update(@NotNull ScrollGeometry geometry, float opacity) {
        ScrollSettings settings = this.host.getScrollSettings();
        ContentScroller scroller = this.host.getScrolling().getScroller();
        ScrollBarVisibility visibility = settings.scrollBarVisibility.tryGetNonNullElse(ScrollBarVisibility.ALWAYS);
        // NEVER turns both bars off, whatever userScrolling says.
        boolean userScrolling = visibility != ScrollBarVisibility.NEVER && settings.userScrolling.getBoolean();
        this.verticalBar.active = userScrolling && scroller.y().canScroll();
        this.horizontalBar.active = userScrolling && scroller.x().canScroll();

        int thickness = this.getThickness();
        // Example: thickness 5 gives grabbers of 5x10 and 10x5.
        int length = thickness * 2;
        //The grabber is twice as long as it is thick
        this.verticalBar.grabberWidth = thickness;
        this.verticalBar.grabberHeight = length;
        this.horizontalBar.grabberWidth = length;
        this.horizontalBar.grabberHeight = thickness;

        int space = this.getBarSpace();
        int distance = this.host.getScrollBarDistance();

        int vpX = geometry.getViewportX();
        int vpY = geometry.getViewportY();
        int vpRight = vpX + geometry.getViewportWidth();
        int vpBottom = vpY + geometry.getViewportHeight();

        // On the right, the bar spans vpRight+distance up to +space, for example 304..310 with
        // vpRight 300, distance 4 and space 6. On the left, it ends at vpX - distance.
        this.verticalBar.scrollAreaEndX = (float)(settings.verticalScrollBarLeft.getBoolean() ? vpX - distance : vpRight + distance + space);
        this.verticalBar.scrollAreaStartX = this.verticalBar.scrollAreaEndX - space;
        this.verticalBar.scrollAreaStartY = vpY;
        this.verticalBar.scrollAreaEndY = vpBottom;
        // A grabbed bar is not synced here, so the scroller does not fight the user's drag.
        if (!this.verticalBar.isGrabberGrabbed()) {
            this.verticalBar.setScroll((float) scroller.y().getProgress(), false);
        }

        this.horizontalBar.scrollAreaEndY = (float)(settings.horizontalScrollBarTop.getBoolean() ? vpY - distance : vpBottom + distance + space);
        this.horizontalBar.scrollAreaStartY = this.horizontalBar.scrollAreaEndY - space;
        this.horizontalBar.scrollAreaStartX = vpX;
        this.horizontalBar.scrollAreaEndX = vpRight;
        if (!this.horizontalBar.isGrabberGrabbed()) {
            this.horizontalBar.setScroll((float) scroller.x().getProgress(), false);
        }

        // The outer opacity is multiplied with the fade factor, so both can only lower the
        // opacity.
        this.opacity = opacity * this.updateActivityFade(visibility, scroller, this.host.getScrolling().getFrameDeltaSeconds());

        //Let the host style the grabbers
        this.host.applyScrollGrabberLooks(this.verticalBar, this.horizontalBar, this.opacity);
    }

    /**
     * Computes the while-scrolling fade-in/out factor (always {@code 1.0} in the other modes):
     * full opacity while scrolling (including grabs and hovering a grabber) or within
     * {@link #IDLE_STAY_MS} of the last activity, then a {@link #FADE_PER_SECOND} fade-out.
     */
    private float updateActivityFade(@NotNull ScrollBarVisibility visibility, @NotNull ContentScroller scroller, double deltaSeconds) {

        if (visibility != ScrollBarVisibility.WHILE_SCROLLING) {
            this.activityFade = 1.0F;
            return 1.0F;
        }

        double scrolledX = scroller.x().getPosition();
        double scrolledY = scroller.y().getPosition();
        long now = System.currentTimeMillis();
        // Any change in position, or a hovered or grabbed grabber, counts as activity and restarts
        // the stay time.
        if ((scrolledX != this.lastScrollX) || (scrolledY != this.lastScrollY) || this.isUsedByMouse()) {
            this.lastActivityTime = now;
        }
        this.lastScrollX = scrolledX;
        this.lastScrollY = scrolledY;

        // Fading in is instant, setting the factor straight to 1. Fading out at 4 per second takes
        // 0.25 s from full, about 0.067 per frame at 60 fps.
        if ((now - this.lastActivityTime) <= IDLE_STAY_MS) {
            this.activityFade = 1.0F;
        } else {
            this.activityFade = Math.max(0.0F, this.activityFade - (float)(FADE_PER_SECOND * deltaSeconds));
        }
        return this.activityFade;

    }

    /** Draws both bars on top of the content. */
    public void render(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // Inactive bars, whether off or unable to scroll, draw neither background nor grabber.
        if (this.verticalBar.active) {
            this.host.getScrollBarBackground().render(graphics, this.verticalBar, true, this.opacity);
            this.verticalBar.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        }
        if (this.horizontalBar.active) {
            this.host.getScrollBarBackground().render(graphics, this.horizontalBar, false, this.opacity);
            this.horizontalBar.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        }
    }

    public boolean isVerticalShown() {
        return this.verticalBar.active;
    }

    public boolean isHorizontalShown() {
        return this.horizontalBar.active;
    }

    /** Whether a bar grabber is currently being dragged. */
    public boolean isGrabbed() {
        return this.verticalBar.isGrabberGrabbed() || this.horizontalBar.isGrabberGrabbed();
    }

    /** Whether the pointer is on a grabber or dragging one - while it is, the bars stay visible in while-scrolling mode. */
    public boolean isUsedByMouse() {
        return this.isGrabbed() || this.verticalBar.isGrabberHovered() || this.horizontalBar.isGrabberHovered();
    }

    /** Routes a click to the bar grabbers. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The vertical bar is asked first. The short-circuit lets only one bar take a click.
        return this.verticalBar.mouseClicked(mouseX, mouseY, button) || this.horizontalBar.mouseClicked(mouseX, mouseY, button);
    }

    /** Ends a bar grab. */
    public void mouseReleased(double mouseX, double mouseY, int button) {
        // Both bars get the release, whichever one was grabbed.
        this.verticalBar.mouseReleased(mouseX, mouseY, button);
        this.horizontalBar.mouseReleased(mouseX, mouseY, button);
    }

    /** Drives a grabbed bar while the pointer moves, using the pointer reported by the host. */
    public void followPointer() {
        // The grabbed bar is driven from the host pointer, so the drag follows even without
        // mouse-drag events reaching this class.
        if (!this.isGrabbed()) return;
        int pointerX = this.host.getPointerX();
        int pointerY = this.host.getPointerY();
        double mouseX = this.host.toScrollSpaceX(pointerX, pointerY);
        double mouseY = this.host.toScrollSpaceY(pointerX, pointerY);
        //mouseDragged is sent to both bars - only a grabbed one reacts to it
        this.verticalBar.mouseDragged(mouseX, mouseY, 1, 0.0, 0.0);
        this.horizontalBar.mouseDragged(mouseX, mouseY, 1, 0.0, 0.0);
    }

}
