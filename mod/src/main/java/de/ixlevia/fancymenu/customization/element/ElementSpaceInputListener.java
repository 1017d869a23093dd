package de.ixlevia.fancymenu.customization.element;

import de.ixlevia.fancymenu.util.rendering.ui.FancyMenuUiComponent;
import de.ixlevia.fancymenu.util.rendering.ui.widget.NavigatableWidget;

import java.util.Objects;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps a {@link GuiEventListener} that lives in an element's render space and forwards
 * input events to it.<p>
 *
 * Mouse coordinates can be mapped back into the element's untransformed space before they
 * are forwarded. Mouse, key, character and focus navigation input is only forwarded while
 * the element is visible in its container. Focus paths of the widget are replaced with
 * paths pointing to this wrapper.
 */
public class ElementSpaceInputListener implements GuiEventListener, NarratableEntry, NavigatableWidget {

    @NotNull
    protected final AbstractElement element;
    @NotNull
    protected final GuiEventListener widget;
    @NotNull
    protected final NarratableEntry narratable;
    /**
     * True when built with of(), false with ofChildWidget().
     */
    protected final boolean unrotatesMouse;

    /**
     * Wraps a widget and maps incoming mouse coordinates into the element's untransformed space.
     *
     * @param element The element that owns the render space
     * @param widget The widget to wrap
     * @return The wrapped widget
     * @param <T> The exact widget type
     */
    @NotNull
    public static <T extends GuiEventListener & NarratableEntry> ElementSpaceInputListener of(@NotNull AbstractElement element, @NotNull T widget) {
        return create(element, widget, true);
    }

    /**
     * Wraps a widget and forwards incoming mouse coordinates unchanged.
     *
     * @param element The element that owns the widget
     * @param widget The widget to wrap
     * @return The wrapped widget
     * @param <T> The exact widget type
     */
    @NotNull
    public static <T extends GuiEventListener & NarratableEntry> ElementSpaceInputListener ofChildWidget(@NotNull AbstractElement element, @NotNull T widget) {
        return create(element, widget, false);
    }

    @NotNull
    private static <T extends GuiEventListener & NarratableEntry> ElementSpaceInputListener create(@NotNull AbstractElement element, @NotNull T widget, boolean unrotatesMouse) {
        // Widgets that are FancyMenuUiComponent get a subclass that also implements that
        // interface, so instanceof checks on the wrapper still match.
        return (widget instanceof FancyMenuUiComponent) ? new UiComponent(element, widget, unrotatesMouse) : new ElementSpaceInputListener(element, widget, unrotatesMouse);
    }

    /**
     * Returns the wrapped widget if the listener is an {@link ElementSpaceInputListener},
     * otherwise returns the listener unchanged.
     */
    @NotNull
    public static GuiEventListener unwrap(@NotNull GuiEventListener listener) {
        // Unwraps only one level; a wrapper around a wrapper returns the inner wrapper.
        return (listener instanceof ElementSpaceInputListener wrapper) ? wrapper.widget : listener;
    }

    protected <T extends GuiEventListener & NarratableEntry> ElementSpaceInputListener(@NotNull AbstractElement element, @NotNull T widget, boolean unrotatesMouse) {
        this.element = Objects.requireNonNull(element);
        this.widget = Objects.requireNonNull(widget);
        // The same object as widget, typed as NarratableEntry; the intersection type on T
        // guarantees both.
        this.narratable = widget;
        this.unrotatesMouse = unrotatesMouse;
    }

    protected double toElementSpaceX(double mouseX, double mouseY) {
        return this.unrotatesMouse ? this.element.untransformMouseX(mouseX, mouseY) : mouseX;
    }

    protected double toElementSpaceY(double mouseX, double mouseY) {
        return this.unrotatesMouse ? this.element.untransformMouseY(mouseX, mouseY) : mouseY;
    }

    /**
     * Returns the event unchanged if its coordinates stay the same, otherwise a new event
     * carrying the mapped coordinates.
     */
    @NotNull
    protected MouseButtonEvent toElementSpace(@NotNull MouseButtonEvent event) {
        double x = toElementSpaceX(event.x(), event.y());
        double y = toElementSpaceY(event.x(), event.y());
        // Exact double comparison; when no mapping happens (unrotatesMouse false) the original
        // event is passed on with no new allocation.
        return ((x == event.x()) && (y == event.y())) ? event : new MouseButtonEvent(x, y, event.buttonInfo());
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        this.widget.mouseMoved(toElementSpaceX(mouseX, mouseY), toElementSpaceY(mouseX, mouseY));
    }

    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean doubleClick) {
        //Ignore clicks outside the part of the element that is visible in its container
        if (!this.element.isScreenPointVisibleInContainer(event.x(), event.y())) return false;
        return this.widget.mouseClicked(toElementSpace(event), doubleClick);
    }

    @Override
    public boolean mouseReleased(@NotNull MouseButtonEvent event) {
        // Releases are not checked for visibility, so a press that started inside the visible area
        // still gets its release when the pointer ends up outside it.
        return this.widget.mouseReleased(toElementSpace(event));
    }

    @Override
    public boolean mouseDragged(@NotNull MouseButtonEvent event, double dragX, double dragY) {
        //Map the previous pointer position too, so the drag deltas are in element space
        MouseButtonEvent mapped = toElementSpace(event);
        // The previous position is the current one minus the deltas, e.g. an event at (110, 50)
        // with dragX 4 came from (106, 50). Both points are mapped and subtracted, so with
        // unrotatesMouse false the deltas stay unchanged.
        double fromX = event.x() - dragX;
        double fromY = event.y() - dragY;
        double mappedDragX = mapped.x() - toElementSpaceX(fromX, fromY);
        double mappedDragY = mapped.y() - toElementSpaceY(fromX, fromY);
        return this.widget.mouseDragged(mapped, mappedDragX, mappedDragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        //Ignore scrolling outside the part of the element that is visible in its container
        if (!this.element.isScreenPointVisibleInContainer(mouseX, mouseY)) return false;
        return this.widget.mouseScrolled(toElementSpaceX(mouseX, mouseY), toElementSpaceY(mouseX, mouseY), scrollX, scrollY);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Points outside the visible part never count as hovering, even if the widget covers them.
        if (!this.element.isScreenPointVisibleInContainer(mouseX, mouseY)) return false;
        return this.widget.isMouseOver(toElementSpaceX(mouseX, mouseY), toElementSpaceY(mouseX, mouseY));
    }

    @Override
    public boolean keyPressed(@NotNull KeyEvent event) {
        // Only key presses are gated; keyReleased is always forwarded, so a key pressed while
        // shown still gets its release.
        if (!this.element.isShownByContainer()) return false;
        return this.widget.keyPressed(event);
    }

    @Override
    public boolean keyReleased(@NotNull KeyEvent event) {
        return this.widget.keyReleased(event);
    }

    @Override
    public boolean charTyped(@NotNull CharacterEvent event) {
        if (!this.element.isShownByContainer()) return false;
        return this.widget.charTyped(event);
    }

    @Override
    public boolean preeditUpdated(@Nullable PreeditEvent event) {
        // Preedit updates are forwarded even while the element is hidden by its container.
        return this.widget.preeditUpdated(event);
    }

    @Override
    public void setFocused(boolean focused) {
        this.widget.setFocused(focused);
    }

    @Override
    public boolean isFocused() {
        return this.widget.isFocused();
    }

    @Override
    @Nullable
    public ComponentPath nextFocusPath(@NotNull FocusNavigationEvent navigation) {
        // A hidden element is skipped during focus navigation.
        if (!this.element.isShownByContainer()) return null;
        return toOwnFocusPath(this.widget.nextFocusPath(navigation));
    }

    @Override
    @Nullable
    public ComponentPath getCurrentFocusPath() {
        return toOwnFocusPath(this.widget.getCurrentFocusPath());
    }

    @Nullable
    private ComponentPath toOwnFocusPath(@Nullable ComponentPath widgetPath) {
        // A leaf pointing to the widget becomes a leaf pointing to this wrapper, so the screen
        // focuses the wrapper and input keeps going through the mapping above. Non-leaf paths and
        // null are returned unchanged.
        return (widgetPath instanceof ComponentPath.Leaf) ? ComponentPath.leaf(this) : widgetPath;
    }

    @Override
    @NotNull
    public ScreenRectangle getRectangle() {
        return this.widget.getRectangle();
    }

    @Override
    public boolean shouldTakeFocusAfterInteraction() {
        return this.widget.shouldTakeFocusAfterInteraction();
    }

    @Override
    public boolean capturesInput() {
        return this.widget.capturesInput();
    }

    @Override
    @NotNull
    public NarrationPriority narrationPriority() {
        return this.narratable.narrationPriority();
    }

    @Override
    public boolean isActive() {
        return this.narratable.isActive();
    }

    @Override
    public void updateNarration(@NotNull NarrationElementOutput output) {
        this.narratable.updateNarration(output);
    }

    @Override
    public boolean isFocusable() {
        // Widgets that are not NavigatableWidget always count as focusable and navigatable, and
        // the setters have no effect on them.
        return !(this.widget instanceof NavigatableWidget navigatable) || navigatable.isFocusable();
    }

    @Override
    public void setFocusable(boolean focusable) {
        if (this.widget instanceof NavigatableWidget navigatable) navigatable.setFocusable(focusable);
    }

    @Override
    public boolean isNavigatable() {
        return !(this.widget instanceof NavigatableWidget navigatable) || navigatable.isNavigatable();
    }

    @Override
    public void setNavigatable(boolean navigatable) {
        if (this.widget instanceof NavigatableWidget navigatableWidget) navigatableWidget.setNavigatable(navigatable);
    }

    /**
     * Adds nothing beyond the FancyMenuUiComponent interface.
     */
    private static class UiComponent extends ElementSpaceInputListener implements FancyMenuUiComponent {

        private <T extends GuiEventListener & NarratableEntry> UiComponent(@NotNull AbstractElement element, @NotNull T widget, boolean unrotatesMouse) {
            super(element, widget, unrotatesMouse);
        }

    }

}
