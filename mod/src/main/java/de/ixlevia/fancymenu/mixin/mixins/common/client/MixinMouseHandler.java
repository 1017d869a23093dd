/*
 * Puts the PiP windows and the open context menu ahead of the game's mouse handling, cancelling
 * what they take. A press they take stores its button, later moves turn into drags for the PiP
 * windows, and any release clears it. Drops are reported to the drag tracker before and after
 * handling.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import de.ixlevia.fancymenu.util.input.FileDragTracker;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuHandler;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.nio.file.Path;
import java.util.List;

/**
 * The open context menu and the PiP windows get the mouse before the game's screen; what they
 * take doesn't reach the screen. Dropped files go to the PiP window under the mouse first.
 */
@Mixin(MouseHandler.class)
public abstract class MixinMouseHandler {

    /**
     * The cursor position the game last recorded, in window coordinates; toGuiX and toGuiY turn it
     * into GUI coordinates.
     */
    @Shadow
    private double xpos;
    @Shadow
    private double ypos;
    /** The button held down on a PiP window, or -1. */
    @Unique
    private int heldButton_FancyMenu = -1;

    @Shadow
    protected abstract double toGuiX(double x);

    @Shadow
    protected abstract double toGuiY(double y);

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void before_onButton_FancyMenu(long window, MouseButtonInfo buttonInfo, int action, CallbackInfo info) {
        // onButton gets no position, so the event is built from the last recorded cursor position.
        MouseButtonEvent event = new MouseButtonEvent(this.toGuiX(this.xpos), this.toGuiY(this.ypos), buttonInfo);
        if (action == GLFW.GLFW_PRESS) {
            if (ContextMenuHandler.INSTANCE.mouseClicked(event) || PiPWindowHandler.INSTANCE.mouseClicked(event)) {
                // Only a press the menu or a PiP window took starts a drag for the PiP windows.
                this.heldButton_FancyMenu = buttonInfo.button();
                info.cancel();
            }
        } else {
            // Any other action clears the held button, whichever button it was.
            this.heldButton_FancyMenu = -1;
            // Releases skip the context menu and go only to the PiP windows.
            if (PiPWindowHandler.INSTANCE.mouseReleased(event)) info.cancel();
        }
    }

    /** At its head, the handler still holds the last position: the drag is the way from there. */
    @Inject(method = "onMove", at = @At("HEAD"))
    private void before_onMove_FancyMenu(long window, double x, double y, CallbackInfo info) {
        double guiX = this.toGuiX(x);
        double guiY = this.toGuiY(y);
        // Moves are passed on but never cancelled, so the screen still sees them.
        PiPWindowHandler.INSTANCE.mouseMoved(guiX, guiY);
        if (this.heldButton_FancyMenu != -1) {
            // The drag event carries the held button with no modifiers.
            MouseButtonEvent event = new MouseButtonEvent(guiX, guiY, new MouseButtonInfo(this.heldButton_FancyMenu, 0));
            // Example: a last GUI x of 100 and a new one of 104 give a drag of 4 to the right.
            PiPWindowHandler.INSTANCE.mouseDragged(event, guiX - this.toGuiX(this.xpos), guiY - this.toGuiY(this.ypos));
        }
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void before_onScroll_FancyMenu(long window, double xOffset, double yOffset, CallbackInfo info) {
        // onScroll gets no position either, so the last recorded one is used.
        if (PiPWindowHandler.INSTANCE.mouseScrolled(this.toGuiX(this.xpos), this.toGuiY(this.ypos), xOffset, yOffset)) info.cancel();
    }

    @Inject(method = "onDrop", at = @At("HEAD"), cancellable = true)
    private void before_onDrop_FancyMenu(long window, List<Path> paths, int failedPaths, CallbackInfo info) {
        double guiX = this.toGuiX(this.xpos);
        double guiY = this.toGuiY(this.ypos);
        // The drop is recorded before any handler sees it.
        FileDragTracker.onDrop(guiX, guiY);
        if (PiPWindowHandler.INSTANCE.onFilesDrop(guiX, guiY, paths)) {
            // A call cancelled at the head never reaches the return hook below, so the handled
            // case ends the drop here.
            FileDragTracker.onDropHandled();
            info.cancel();
        }
    }

    @Inject(method = "onDrop", at = @At("RETURN"))
    private void after_onDrop_FancyMenu(long window, List<Path> paths, int failedPaths, CallbackInfo info) {
        // Ends the drop after the game's own handling when no PiP window took it.
        FileDragTracker.onDropHandled();
    }

}
