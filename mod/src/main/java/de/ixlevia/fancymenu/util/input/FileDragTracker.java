/*
 * Keeps the drag state in static fields. onDrop stores the position and marks a drag,
 * onDropHandled ends it, and readers call isDragging and getLastGuiPosition in between. onDrop has
 * to come before onDropHandled for a drop to show as a drag.
 */
package de.ixlevia.fancymenu.util.input;

import org.jetbrains.annotations.Nullable;

/**
 * Where files are dragged onto the game's window. The window reports drops only (no drag over
 * it), so a drag is known at the moment of its drop: while the dropped files are handed on, the
 * drag counts as going on at the drop's position.
 */
public class FileDragTracker {

    private static boolean dragging = false;
    @Nullable
    private static Position lastGuiPosition;

    /** Files are dropped at the GUI position: the drag goes on until they are handed on. */
    public static void onDrop(double guiX, double guiY) {
        lastGuiPosition = new Position(guiX, guiY);
        dragging = true;
    }

    /** The dropped files were handed on. */
    public static void onDropHandled() {
        // The position is kept, so getLastGuiPosition still returns the last drop after the drag
        // has ended.
        dragging = false;
    }

    public static boolean isDragging() {
        return dragging;
    }

    /** The last GUI position files were dragged to, or null if none was yet. */
    @Nullable
    public static Position getLastGuiPosition() {
        return lastGuiPosition;
    }

    public record Position(double x, double y) {
    }

}
