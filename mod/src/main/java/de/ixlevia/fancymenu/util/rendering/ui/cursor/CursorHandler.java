/*
 * UI code calls setClientTickCursor while the mouse is over something that wants a shape.
 * onClientTickPost, run after each client tick, applies that shape to the window and resets the
 * request to the arrow. windowCursor remembers what the window shows, so GLFW is only called when
 * the shape changes.
 */
package de.ixlevia.fancymenu.util.rendering.ui.cursor;

import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.event.acara.EventListener;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import net.minecraft.client.Minecraft;
import org.lwjgl.glfw.GLFW;

/**
 * The mouse cursor shape the UI asks for during one client tick (GLFW standard cursor shapes).
 * The request is dropped after each tick, so it has to be renewed every frame the cursor should
 * show; at the tick's end the asked-for cursor (else the normal arrow) is set on the game window.
 */
public class CursorHandler {

    public static final long CURSOR_NORMAL = GLFW.GLFW_ARROW_CURSOR;
    public static final long CURSOR_POINTING_HAND = GLFW.GLFW_HAND_CURSOR;
    public static final long CURSOR_WRITING = GLFW.GLFW_IBEAM_CURSOR;
    public static final long CURSOR_RESIZE_HORIZONTAL = GLFW.GLFW_HRESIZE_CURSOR;
    public static final long CURSOR_RESIZE_VERTICAL = GLFW.GLFW_VRESIZE_CURSOR;

    /** The GLFW cursor of each shape, made on first use. */
    private static final Long2LongOpenHashMap STANDARD_CURSORS = new Long2LongOpenHashMap();

    private static long clientTickCursor = CURSOR_NORMAL;
    private static long windowCursor = CURSOR_NORMAL;

    public static void setClientTickCursor(long cursor) {
        clientTickCursor = cursor;
    }

    @EventListener
    public static void onClientTickPost(ClientTickEvent.Post event) {
        if (clientTickCursor != windowCursor) {
            windowCursor = clientTickCursor;
            // GLFW cursor objects are created once per shape and reused, so switching back and
            // forth between two shapes uses two cached handles.
            long cursor = STANDARD_CURSORS.computeIfAbsent(windowCursor, shape -> GLFW.glfwCreateStandardCursor((int) shape));
            GLFW.glfwSetCursor(Minecraft.getInstance().getWindow().handle(), cursor);
        }
        // If nothing asks again before the next tick ends, the window goes back to the arrow.
        clientTickCursor = CURSOR_NORMAL;
    }

}
