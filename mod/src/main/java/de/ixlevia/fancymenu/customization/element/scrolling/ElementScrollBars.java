package de.ixlevia.fancymenu.customization.element.scrolling;

import de.ixlevia.fancymenu.customization.element.style.PixelScrollGrabber;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollbar.ScrollBar;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.NotNull;

/**
 * The styled scroll bars of a {@link ScrollableElement}: two v2 {@link ScrollBar}s with the pixel
 * grabber textures, placed around the element and synchronized with its {@link ContentScroller}.
 */
public final class ElementScrollBars {

    /** The grabber texture is drawn inset by one pixel from each side of its track. */
    private static final int GRABBER_MARGIN = 1;

    /** How long after the last scroll/grab/hover the {@link ScrollBarVisibility#WHILE_SCROLLING} bars stay fully visible. */
    private static final long IDLE_STAY_MS = 900;

    /** Fade speed of the {@link #activityFade}: a full fade-out takes a quarter of a second. */
    private static final float FADE_PER_SECOND = 4.0F;

    @NotNull
    private final ScrollableElement host;

    private final ScrollBar vertical;
    private final ScrollBar horizontal;

    /** State of the {@link ScrollBarVisibility#WHILE_SCROLLING} fade: 0..1, drives the opacity of both bars. */
    private float activityFade = 0.0F;
    private long lastActivityTime = 0L;
    private double lastScrollX = 0.0;
    private double lastScrollY = 0.0;

    /** The fade opacity computed by the last {@link #update}, used when rendering the bars. */
    private float opacity = 1.0F;

    public ElementScrollBars(@NotNull ScrollableElement host, @NotNull ContentScroller scroller) {
        this.host = host;
        // The grabber sizes given here are replaced by update() on every call.
        this.vertical = new ScrollBar(ScrollBar.ScrollBarDirection.VERTICAL, 10.0F, 20.0F, 0.0F, 0.0F, 0.0F, 0.0F,
                PixelScrollGrabber.getTexture(true, false), PixelScrollGrabber.getTexture(true, true));
        this.horizontal = new ScrollBar(ScrollBar.ScrollBarDirection.HORIZONTAL, 20.0F, 10.0F, 0.0F, 0.0F, 0.0F, 0.0F,
                PixelScrollGrabber.getTexture(false, false), PixelScrollGrabber.getTexture(false, true));
        this.vertical.setGrabberEdgeInset(GRABBER_MARGIN);
        this.horizontal.setGrabberEdgeInset(GRABBER_MARGIN);
        // grabbing or dragging only changes positions — everything else syncs in update() anyway
        this.vertical.registerScrollListener(bar -> scroller.y().scrollTo(bar.getScroll() * scroller.y().getMax(), false));
        this.horizontal.registerScrollListener(bar -> scroller.x().scrollTo(bar.getScroll() * scroller.x().getMax(), false));
    }

    /** The space a scroll bar claims next to the content: the grabber thickness plus its margin on both sides. */
    public int getBarSpace() {
        // Plus GRABBER_MARGIN on each side: thickness 4 claims 6 pixels.
        return this.getThickness() + 2;
    }

    private int getThickness() {
        // Never thinner than 2 pixels, whatever the setting says.
        return Math.max(2, this.host.getScrollSettings().scrollBarThickness.getInteger());
    }

    /** Rounded or squared grabber corners. */
    public void setRoundedGrabbers(boolean rounded) {
        this.vertical.setRoundedGrabberEnabled(rounded);
        this.horizontal.setRoundedGrabberEnabled(rounded);
    }

    /**
     * Recalculates bar visibility and placement around the viewport of {@code geometry} and syncs
     * their positions with the scroller — this also runs while bars stay hidden.
     */
    public void update(@NotNull ScrollGeometry geometry, float opacity) {
        ScrollSettings settings = this.host.getScrollSettings();
        ContentScroller scroller = this.host.getScrolling().getScroller();

        ScrollBarVisibility visibility = settings.scrollBarVisibility.tryGetNonNullElse(ScrollBarVisibility.ALWAYS);
        // With user scrolling off, the bars stay hidden in every visibility mode.
        boolean shown = visibility != ScrollBarVisibility.NEVER && settings.userScrolling.getBoolean();
        this.vertical.active = shown && scroller.y().canScroll();
        this.horizontal.active = shown && scroller.x().canScroll();

        int thickness = this.getThickness();
        // The grabber length is always twice its thickness.
        int length = thickness * 2;
        this.vertical.grabberWidth = thickness;
        this.vertical.grabberHeight = length;
        this.horizontal.grabberWidth = length;
        this.horizontal.grabberHeight = thickness;

        int space = this.getBarSpace();
        int distance = this.host.getScrollBarDistance();
        int left = geometry.getViewportX();
        int top = geometry.getViewportY();
        int right = left + geometry.getViewportWidth();
        int bottom = top + geometry.getViewportHeight();

        // On the left, the bar's right edge sits distance pixels left of the viewport; on the
        // right, its left edge sits distance pixels right of it. Left 100, distance 3, space 6
        // gives 91..97.
        this.vertical.scrollAreaEndX = settings.verticalScrollBarLeft.getBoolean()
                ? (left - distance) : (right + distance + space);
        this.vertical.scrollAreaStartX = this.vertical.scrollAreaEndX - space;
        this.vertical.scrollAreaStartY = top;
        this.vertical.scrollAreaEndY = bottom;
        // A grabbed bar is not overwritten from the scroller, since the drag itself drives the
        // scroller.
        if (!this.vertical.isGrabberGrabbed()) {
            this.vertical.setScroll((float) scroller.y().getProgress(), false);
        }

        this.horizontal.scrollAreaEndY = settings.horizontalScrollBarTop.getBoolean()
                ? (top - distance) : (bottom + distance + space);
        this.horizontal.scrollAreaStartY = this.horizontal.scrollAreaEndY - space;
        this.horizontal.scrollAreaStartX = left;
        this.horizontal.scrollAreaEndX = right;
        if (!this.horizontal.isGrabberGrabbed()) {
            this.horizontal.setScroll((float) scroller.x().getProgress(), false);
        }

        // The caller's opacity is multiplied by the fade, so both dim together.
        this.opacity = opacity * this.updateActivityFade(visibility, scroller, this.host.getScrolling().getFrameDeltaSeconds());
        this.host.applyScrollGrabberLooks(this.vertical, this.horizontal, this.opacity);
    }

    /**
     * Computes the {@link ScrollBarVisibility#WHILE_SCROLLING} opacity: full for a fixed time after
     * the last position change, grab or hover, then fading out; every other mode is simply fully
     * visible.
     */
    private float updateActivityFade(@NotNull ScrollBarVisibility visibility, @NotNull ContentScroller scroller,
                                     double deltaSeconds) {
        // Other modes hold the fade at 1, so switching to WHILE_SCROLLING starts fully visible.
        if (visibility != ScrollBarVisibility.WHILE_SCROLLING) {
            this.activityFade = 1.0F;
            return 1.0F;
        }
        double scrollX = scroller.x().getPosition();
        double scrollY = scroller.y().getPosition();
        // Wall-clock time, so the stay time runs independently of the frame rate.
        long now = System.currentTimeMillis();
        // The position, not the target, is compared, so a smooth chase or a drift counts as
        // activity until it settles.
        if (scrollX != this.lastScrollX || scrollY != this.lastScrollY || this.isUsedByMouse()) {
            this.lastActivityTime = now;
        }
        this.lastScrollX = scrollX;
        this.lastScrollY = scrollY;
        // After 900 ms idle the fade drops by 4 per second; at 60 fps that is about 0.067 per
        // frame, gone in about 15 frames.
        if (now - this.lastActivityTime <= IDLE_STAY_MS) {
            this.activityFade = 1.0F;
        } else {
            this.activityFade = Math.max(0.0F, this.activityFade - (float) (FADE_PER_SECOND * deltaSeconds));
        }
        return this.activityFade;
    }

    /** Draws the shown bars: the custom background graphic first, then the styled grabber. */
    public void render(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Inactive bars are not drawn, though update() still positions and syncs them.
        if (this.vertical.active) {
            this.host.getScrollBarBackground().render(graphics, this.vertical, true, this.opacity);
            this.vertical.extractRenderState(graphics, mouseX, mouseY, partial);
        }
        if (this.horizontal.active) {
            this.host.getScrollBarBackground().render(graphics, this.horizontal, false, this.opacity);
            this.horizontal.extractRenderState(graphics, mouseX, mouseY, partial);
        }
    }

    public boolean isVerticalShown() {
        return this.vertical.active;
    }

    public boolean isHorizontalShown() {
        return this.horizontal.active;
    }

    /** Whether either grabber is grabbed — the drag then keeps following the pointer. */
    public boolean isGrabbed() {
        return this.vertical.isGrabberGrabbed() || this.horizontal.isGrabberGrabbed();
    }

    /** Whether either bar is in use at all (grabbed or hovered) — this keeps the bars visible. */
    public boolean isUsedByMouse() {
        return this.isGrabbed() || this.vertical.isGrabberHovered() || this.horizontal.isGrabberHovered();
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Short-circuit: a click taken by the vertical bar never reaches the horizontal one.
        return this.vertical.mouseClicked(mouseX, mouseY, button) || this.horizontal.mouseClicked(mouseX, mouseY, button);
    }

    public void mouseReleased(double mouseX, double mouseY, int button) {
        // Both bars get the release, so a grab on either one always ends.
        this.vertical.mouseReleased(mouseX, mouseY, button);
        this.horizontal.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Feeds the current pointer position, converted to scroll space, into the bars so that a running
     * grab keeps following the pointer.
     */
    public void followPointer() {
        // Without a grab there is nothing to follow.
        if (!this.isGrabbed()) return;
        int pointerX = this.host.getPointerX();
        int pointerY = this.host.getPointerY();
        // Each scroll-space coordinate is computed from both pointer coordinates.
        double mouseX = this.host.toScrollSpaceX(pointerX, pointerY);
        double mouseY = this.host.toScrollSpaceY(pointerX, pointerY);
        // Only the position is fed in; button 0 and zero drag deltas are passed as fixed values.
        this.vertical.mouseDragged(mouseX, mouseY, 0, 0.0D, 0.0D);
        this.horizontal.mouseDragged(mouseX, mouseY, 0, 0.0D, 0.0D);
    }

}
