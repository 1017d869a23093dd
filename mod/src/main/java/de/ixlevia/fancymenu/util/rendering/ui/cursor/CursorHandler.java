package de.ixlevia.fancymenu.util.rendering.ui.cursor;

import org.lwjgl.glfw.GLFW;

/**
 * The mouse cursor shape the UI asks for during one client tick (GLFW standard cursor shapes).
 * The stand-in window has no native cursor to set, so a request changes nothing.
 */
public class CursorHandler {

    public static final long CURSOR_POINTING_HAND = GLFW.GLFW_HAND_CURSOR;
    public static final long CURSOR_WRITING = GLFW.GLFW_IBEAM_CURSOR;
    public static final long CURSOR_RESIZE_HORIZONTAL = GLFW.GLFW_HRESIZE_CURSOR;
    public static final long CURSOR_RESIZE_VERTICAL = GLFW.GLFW_VRESIZE_CURSOR;

    public static void setClientTickCursor(long cursor) {
    }

}
