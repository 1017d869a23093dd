package de.ixlevia.fancymenu.util.rendering.ui.cursor;

import de.ixlevia.fancymenu.events.ticking.ClientTickEvent;
import de.ixlevia.fancymenu.util.event.acara.EventListener;
import org.lwjgl.glfw.GLFW;

/**
 * The mouse cursor shape the UI asks for during one client tick (GLFW standard cursor shapes).
 * The request is dropped after each tick, so it has to be renewed every frame the cursor should
 * show. The stand-in window has no native cursor to set, so the request is only kept.
 */
public class CursorHandler {

    public static final long CURSOR_NORMAL = GLFW.GLFW_ARROW_CURSOR;
    public static final long CURSOR_POINTING_HAND = GLFW.GLFW_HAND_CURSOR;
    public static final long CURSOR_WRITING = GLFW.GLFW_IBEAM_CURSOR;
    public static final long CURSOR_RESIZE_HORIZONTAL = GLFW.GLFW_HRESIZE_CURSOR;
    public static final long CURSOR_RESIZE_VERTICAL = GLFW.GLFW_VRESIZE_CURSOR;

    private static long clientTickCursor = CURSOR_NORMAL;

    public static void setClientTickCursor(long cursor) {
        clientTickCursor = cursor;
    }

    @EventListener
    public static void onClientTickPost(ClientTickEvent.Post event) {
        clientTickCursor = CURSOR_NORMAL;
    }

}
