/*
 * Undo and redo stacks of element snapshots for one layout editor. saveSnapshot must be called
 * before a change. Stepping either way pushes the current state onto the opposite stack before
 * rebuilding the editor from the popped snapshot.
 */
package de.ixlevia.fancymenu.customization.layout.editor;

import de.ixlevia.fancymenu.customization.element.SerializedElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The undo and redo steps of the layout editor: each snapshot holds the saved form of every editor
 * element, taken right before a change.
 */
public class LayoutEditorHistory {

    @NotNull
    protected final LayoutEditorScreen editor;
    protected final Deque<List<SerializedElement>> undoSnapshots = new ArrayDeque<>();
    protected final Deque<List<SerializedElement>> redoSnapshots = new ArrayDeque<>();

    public LayoutEditorHistory(@NotNull LayoutEditorScreen editor) {
        this.editor = editor;
    }

    /** Saves the state before a change, so the change can be undone; a new change drops the redo steps. */
    public void saveSnapshot() {
        // Only the editor elements are captured, so changes to other layout settings are not
        // undone.
        this.undoSnapshots.push(this.editor.serializeElements());
        this.redoSnapshots.clear();
        this.editor.unsavedChanges = true;
    }

    /** Undoes the last change. */
    public void stepBack() {
        if (this.undoSnapshots.isEmpty()) return;
        // Pushing the current state first lets stepForward return to it.
        this.redoSnapshots.push(this.editor.serializeElements());
        this.editor.buildEditorElements(this.undoSnapshots.pop());
    }

    /** Redoes the last undone change. */
    public void stepForward() {
        if (this.redoSnapshots.isEmpty()) return;
        this.undoSnapshots.push(this.editor.serializeElements());
        this.editor.buildEditorElements(this.redoSnapshots.pop());
    }

}
