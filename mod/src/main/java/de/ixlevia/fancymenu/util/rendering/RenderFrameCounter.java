/*
 * Keeps a process-wide frame count in a static field, advanced by nextFrame and read by getFrame.
 */
package de.ixlevia.fancymenu.util.rendering;

public final class RenderFrameCounter {

    private static long frame = 0L;

    private RenderFrameCounter() {
    }

    public static long getFrame() {
        return frame;
    }

    public static void nextFrame() {
        frame++;
    }

}
