package de.ixlevia.fancymenu.customization.element.scrolling;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementSpaceInputListener;
import de.ixlevia.fancymenu.customization.element.container.ElementContainer;
import de.ixlevia.fancymenu.customization.element.container.ElementContainerHierarchy;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayer;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayerHandler;
import de.ixlevia.fancymenu.util.ScreenUtils;
import de.ixlevia.fancymenu.util.rendering.ui.FancyMenuUiComponent;

import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host-side mouse-input glue of an {@link ElementScrolling}: mouse-wheel scrolling, scroll bar
 * clicks, grab panning and the check whether a widget of an element drawn above covers the pointer.
 */
public class ElementScrollInput implements GuiEventListener, NarratableEntry, FancyMenuUiComponent {

    @NotNull
    protected final ScrollableElement host;

    public ElementScrollInput(@NotNull ScrollableElement host) {
        this.host = host;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        // Wheel input is taken only where the scroll point is visible.
        if (this.host.isShowingScrollContent() && this.host.isScrollPointVisible(mouseX, mouseY)) {
            //The host's own content gets the wheel first
            if (this.host.scrollContentByWheel(mouseX, mouseY, scrollDeltaX, scrollDeltaY)) return true;
            return this.host.getScrolling().scrollByWheel(scrollDeltaX, scrollDeltaY);
        }
        return false;
    }

    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean isDoubleClick) {
        if (this.host.isShowingScrollContent() && this.host.getScrollElement().isScreenPointVisibleInContainer(event.x(), event.y())) {
            //The scroll bar grabbers take the click before the viewport pan grab below does
            double mouseX = this.host.toScrollSpaceX(event.x(), event.y());
            double mouseY = this.host.toScrollSpaceY(event.x(), event.y());
            if (this.host.getScrollBars().mouseClicked(mouseX, mouseY, event.button())) return true;
            //A click the content takes itself does not start a pan grab
            if ((event.button() == 0) && this.host.isScrollPointVisible(event.x(), event.y()) && !this.host.takesContentPressAt(event.x(), event.y())) {
                //A widget of an element drawn above owns the click
                if (!this.isCoveredAt(event.x(), event.y())) return this.host.getScrolling().onMousePressed((int) mouseX, (int) mouseY);
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(@NotNull MouseButtonEvent event) {
        ElementScrollBars bars = this.host.getScrollBars();
        // Read before the release call, so the snap applies only to a release that ends a bar
        // drag.
        boolean barWasGrabbed = bars.isGrabbed();
        bars.mouseReleased(this.host.toScrollSpaceX(event.x(), event.y()), this.host.toScrollSpaceY(event.x(), event.y()), event.button());
        if (event.button() == 0) {
            this.host.getScrolling().onMouseReleased();
            // After a bar drag, the content snaps to the nearest position.
            if (barWasGrabbed) this.host.getScrolling().snapToNearest();
        }
        // Returns false so the release also reaches the other listeners.
        return false;
    }

    /**
     * Whether a screen widget under the screen point covers this element: a widget of an element
     * that comes after it in the layer (and is not one of its own children), or, for elements
     * rendered behind the screen content, any widget that belongs to no element.
     * {@link FancyMenuUiComponent}s are ignored.
     */
    public boolean isCoveredAt(double x, double y) {
        Screen screen = ScreenUtils.getScreen();
        ScreenCustomizationLayer layer = (screen != null) ? ScreenCustomizationLayerHandler.getLayerOfScreen(screen) : null;
        if (layer == null) return false;
        AbstractElement host = this.host.getScrollElement();
        ElementContainer hostContainer = (host instanceof ElementContainer) ? (ElementContainer) host : null;
        List<AbstractElement> elements = layer.allElements;
        // If the host is not in the list, the index is -1, and every widget owned by a listed
        // element counts as above it.
        int hostIndex = elements.indexOf(host);
        boolean behindScreen = layer.normalElements.backgroundElements.contains(host);
        for (GuiEventListener widget : screen.children()) {
            // FancyMenuUiComponents, including this listener, are ignored, as are widgets not
            // under the point.
            if ((widget instanceof FancyMenuUiComponent) || !widget.isMouseOver(x, y)) continue;
            AbstractElement widgetHost = findOwner(elements, widget);
            if (widgetHost == null) {
                //A plain screen widget only covers elements rendered behind the screen content
                if (behindScreen) return true;
                continue;
            }
            // Widgets of the host itself or of its own children never cover it.
            if ((widgetHost != host) && ((hostContainer == null) || !ElementContainerHierarchy.isInContainer(widgetHost, hostContainer))
                    && (elements.indexOf(widgetHost) > hostIndex)) return true;
        }
        return false;
    }

    /** The element that registers the widget, if any. */
    @Nullable
    private static AbstractElement findOwner(@NotNull List<AbstractElement> elements, @NotNull GuiEventListener widget) {
        // Both sides are unwrapped before the identity comparison, so wrapped and plain widgets
        // match.
        GuiEventListener searched = ElementSpaceInputListener.unwrap(widget);
        for (int i = 0; i < elements.size(); i++) {
            List<GuiEventListener> widgets = elements.get(i).getWidgetsToRegister();
            // Elements that register no widgets are skipped.
            if (widgets == null) continue;
            for (GuiEventListener elementWidget : widgets) {
                if (ElementSpaceInputListener.unwrap(elementWidget) == searched) return elements.get(i);
            }
        }
        return null;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return false;
    }

    @Override
    @NotNull
    public NarratableEntry.NarrationPriority narrationPriority() {
        return NarratableEntry.NarrationPriority.NONE;
    }

    @Override
    public void updateNarration(@NotNull NarrationElementOutput narrationElementOutput) {
    }

}
