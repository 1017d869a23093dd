/*
 * A single shared instance keeps the ordered list of open windows, the focused window and the
 * window that took the last mouse press. The input methods return true when the game's screen
 * should not see the event. A press picks a window and makes it the target of the following drags
 * and the release. Closing goes through removeWindow, which fixes the focus and the grab and
 * notifies the body, and the tick and render listeners drive all open bodies.
 */
package de.ixlevia.fancymenu.util.rendering.ui.pipwindow;

import de.ixlevia.fancymenu.events.screen.RenderScreenEvent;
import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.event.acara.EventListener;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuHandler;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.TooltipHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the open {@link PiPWindow}s in their order (the last one is in front), draws them over the
 * game's screen and hands them the input first: the window in front under the mouse gets a click
 * and the focus; keys go to the focused window.
 */
public class PiPWindowHandler {

    public static final PiPWindowHandler INSTANCE = new PiPWindowHandler();

    @NotNull
    private final List<PiPWindow> openWindows = new ArrayList<>();
    @Nullable
    private PiPWindow focusedWindow;
    /**
     * The window that got the last press; drags and the release go to it even after the mouse
     * leaves it.
     */
    @Nullable
    private PiPWindow mouseGrabbingWindow;

    /** Opens the window in the middle of the screen, in front of all others, with the focus. */
    public void openWindowCentered(@NotNull PiPWindow window, @Nullable PiPWindow parentWindow) {
        window.setParentWindow(parentWindow);
        window.initScreen();
        Minecraft minecraft = Minecraft.getInstance();
        float screenWidth = minecraft.getWindow().getGuiScaledWidth();
        float screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // Clamped at 0 so a window larger than the screen keeps its title bar on screen; for
        // example, a 202 px wide frame on a 480 px wide screen lands at x 139.
        window.setPosition(Math.max(0, (screenWidth - window.getWidth()) / 2.0F), Math.max(0, (screenHeight - window.getHeight()) / 2.0F));
        // Removing first keeps a window from being listed twice and moves an already open window
        // to the front.
        this.openWindows.remove(window);
        this.openWindows.add(window);
        this.focusedWindow = window;
    }

    public void bringToFront(@NotNull PiPWindow window) {
        // Only open windows are moved, and a window that isn't open is ignored.
        if (this.openWindows.remove(window)) {
            this.openWindows.add(window);
            this.focusedWindow = window;
        }
    }

    /**
     * Closes the window from outside its body: its close check decides (now or later); then the
     * body hears it was closed externally.
     */
    public void closeWindow(@NotNull PiPWindow window) {
        if (!this.openWindows.contains(window)) return;
        PiPWindow.CloseWindowCheck check = window.getCloseWindowCheck();
        if (check == null) {
            this.removeWindow(window, true);
            return;
        }
        // The decision may arrive later; if the window was closed in the meantime, removeWindow
        // finds it gone and does nothing.
        check.check(window, close -> {
            if (close) this.removeWindow(window, true);
        });
    }

    /** Closes the window because its body asked for it. */
    void closeWindowFromBody(@NotNull PiPWindow window) {
        this.removeWindow(window, false);
    }

    private void removeWindow(@NotNull PiPWindow window, boolean external) {
        // A second close of the same window does nothing, so the body is never notified twice.
        if (!this.openWindows.remove(window)) return;
        if (this.focusedWindow == window) {
            // The focus passes to the window now in front, or to none.
            this.focusedWindow = this.openWindows.isEmpty() ? null : this.openWindows.getLast();
        }
        if (this.mouseGrabbingWindow == window) this.mouseGrabbingWindow = null;
        PiPWindowBody body = window.getScreen();
        if (body != null) {
            // The external notice comes first, then the general close notice, then the screen's
            // removal.
            if (external) body.onWindowClosedExternally();
            body.onScreenClosed();
            body.removed();
        }
    }

    @NotNull
    public List<PiPWindow> getOpenWindows() {
        // Returns a copy, so callers can't change the order or the list itself.
        return new ArrayList<>(this.openWindows);
    }

    public boolean isAnyWindowOpen() {
        return !this.openWindows.isEmpty();
    }

    public boolean isWindowFocused(@NotNull PiPWindow window) {
        return this.focusedWindow == window;
    }

    /** If a point is on the window and no window in front of it covers the point. */
    public boolean canMouseReachWindow(@NotNull PiPWindow window, double mouseX, double mouseY) {
        return this.getWindowAt(mouseX, mouseY) == window;
    }

    @Nullable
    private PiPWindow getWindowAt(double mouseX, double mouseY) {
        // Walks from the front, so the topmost window that contains the point wins.
        for (int i = this.openWindows.size() - 1; i >= 0; i--) {
            if (this.openWindows.get(i).isMouseOver(mouseX, mouseY)) return this.openWindows.get(i);
        }
        return null;
    }

    /** The window that keeps the focus while it is open, if one does. */
    @Nullable
    private PiPWindow getForcedFocusWindow() {
        for (int i = this.openWindows.size() - 1; i >= 0; i--) {
            if (this.openWindows.get(i).isForceFocus()) return this.openWindows.get(i);
        }
        return null;
    }

    /** If the game's screen gets no input now. */
    private boolean isBlockingScreenInputs() {
        // Any open window with the flag blocks, wherever it sits in the order.
        for (PiPWindow window : this.openWindows) {
            if (window.isBlockMinecraftScreenInputs()) return true;
        }
        return false;
    }

    public void renderWindows(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Copied so that a window opened or closed while drawing doesn't disturb the loop; windows
        // at the front draw last, on top.
        for (PiPWindow window : new ArrayList<>(this.openWindows)) {
            window.render(graphics, mouseX, mouseY, partial, window == this.focusedWindow);
        }
    }

    /** True if a window (or a window blocking the screen's input) took the click. */
    public boolean mouseClicked(@NotNull MouseButtonEvent event) {
        PiPWindow forced = this.getForcedFocusWindow();
        // With a forced-focus window only clicks on that window count; without one, the front
        // window under the mouse gets the click.
        PiPWindow window = (forced != null) ? (forced.isMouseOver(event.x(), event.y()) ? forced : null) : this.getWindowAt(event.x(), event.y());
        if (window == null) {
            // A click on empty space removes the focus, unless a window holds it by force, in
            // which case the click is swallowed.
            if (forced == null) this.focusedWindow = null;
            return (forced != null) || this.isBlockingScreenInputs();
        }
        this.bringToFront(window);
        this.mouseGrabbingWindow = window;
        // Always passed as a single click.
        window.mouseClicked(event, false);
        return true;
    }

    public boolean mouseReleased(@NotNull MouseButtonEvent event) {
        PiPWindow window = this.mouseGrabbingWindow;
        // Cleared before forwarding, so each press has at most one release.
        this.mouseGrabbingWindow = null;
        if (window != null) {
            window.mouseReleased(event);
            return true;
        }
        return this.isBlockingScreenInputs();
    }

    public boolean mouseDragged(@NotNull MouseButtonEvent event, double dragX, double dragY) {
        if (this.mouseGrabbingWindow != null) {
            this.mouseGrabbingWindow.mouseDragged(event, dragX, dragY);
            return true;
        }
        return this.isBlockingScreenInputs();
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        PiPWindow forced = this.getForcedFocusWindow();
        PiPWindow window = (forced != null) ? forced : this.getWindowAt(mouseX, mouseY);
        // With a forced-focus window, a scroll elsewhere is swallowed, because the window is
        // non-null, but is not passed on.
        if ((window != null) && window.isMouseOver(mouseX, mouseY)) {
            window.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }
        return (window != null) || this.isBlockingScreenInputs();
    }

    public void mouseMoved(double mouseX, double mouseY) {
        // Every window gets the mouse moves, not only the one under the mouse.
        for (PiPWindow window : new ArrayList<>(this.openWindows)) {
            window.mouseMoved(mouseX, mouseY);
        }
    }

    /** Keys go to the focused window; true if it took them (or the screen's input is blocked). */
    public boolean keyPressed(@NotNull KeyEvent event) {
        if (this.focusedWindow != null) {
            // The focused window takes every key, so the screen never sees keys while a window has
            // focus, even keys the window leaves unused.
            this.focusedWindow.keyPressed(event);
            return true;
        }
        return this.isBlockingScreenInputs();
    }

    public boolean keyReleased(@NotNull KeyEvent event) {
        if (this.focusedWindow != null) {
            this.focusedWindow.keyReleased(event);
            return true;
        }
        return this.isBlockingScreenInputs();
    }

    public boolean charTyped(@NotNull CharacterEvent event) {
        if (this.focusedWindow != null) {
            this.focusedWindow.charTyped(event);
            return true;
        }
        return this.isBlockingScreenInputs();
    }

    /** Dropped files go to the window under the mouse; true if one took them. */
    public boolean onFilesDrop(double mouseX, double mouseY, @NotNull List<Path> files) {
        PiPWindow window = this.getWindowAt(mouseX, mouseY);
        if ((window == null) || (window.getScreen() == null)) return false;
        this.bringToFront(window);
        window.getScreen().onFilesDrop(files);
        return true;
    }

    @EventListener
    public void onClientTickPost(ClientTickEvent.Post event) {
        for (PiPWindow window : new ArrayList<>(this.openWindows)) {
            // Bodies are not the game's current screen, so they are ticked here on each client
            // tick.
            if (window.getScreen() != null) window.getScreen().tick();
        }
    }

    /** The windows, then the open context menu, then the tooltips are drawn over the screen. */
    @EventListener
    public void onRenderScreenPost(RenderScreenEvent.Post event) {
        this.renderWindows(event.getGraphics(), event.getMouseX(), event.getMouseY(), event.getPartial());
        // Drawn after the windows so that menus and tooltips stay on top of them.
        ContextMenuHandler.INSTANCE.renderMenu(event.getGraphics(), event.getMouseX(), event.getMouseY(), event.getPartial());
        TooltipHandler.INSTANCE.renderTooltips(event.getGraphics(), event.getMouseX(), event.getMouseY());
    }

}
