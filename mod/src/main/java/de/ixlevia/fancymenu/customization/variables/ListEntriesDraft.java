/*
 * Keeps a working copy of a list variable's entries and records an undo snapshot before each edit
 * that changes them. Mutators check their arguments first, then call pushUndo, then change the
 * list, so a rejected call leaves both the list and the history as they were. undo and redo move
 * snapshots between two stacks, swap in the stored entries and return the snapshot so the caller
 * can restore its selected row.
 */
package de.ixlevia.fancymenu.customization.variables;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable editing model for list-variable entries with a built-in undo/redo history.
 * Every data mutation goes through here so the entry list and its history stay in sync.
 * Snapshots carry the selected row index at the time they were taken.
 */
public final class ListEntriesDraft {

    /**
     * Caps each history stack; once a push goes past 100 snapshots, trimHistory drops the oldest
     * from the tail.
     */
    private static final int HISTORY_LIMIT = 100;

    /**
     * selectedIndex is whatever row the caller passed in; both places in this class that create
     * snapshots pass a List.copyOf copy as entries.
     */
    public record Snapshot(@NotNull List<String> entries, int selectedIndex) {

        @NotNull
        public List<String> entries() {
            return entries;
        }

    }

    @NotNull
    private final List<String> initialEntries;
    @NotNull
    private final ArrayList<String> entries;
    /**
     * Read-only wrapper over entries that reflects later edits, so callers must copy it to keep a
     * fixed state.
     */
    @NotNull
    private final List<String> entriesView;
    private final Deque<Snapshot> undoHistory = new ArrayDeque<>();
    private final Deque<Snapshot> redoHistory = new ArrayDeque<>();

    public ListEntriesDraft(@NotNull List<String> entries) {
        // List.copyOf throws on a null list or null element, so every stored entry is non-null.
        this.initialEntries = List.copyOf(entries);
        this.entries = new ArrayList<>(this.initialEntries);
        this.entriesView = Collections.unmodifiableList(this.entries);
    }

    @NotNull
    public List<String> getEntries() {
        return this.entriesView;
    }

    public int size() {
        return this.entries.size();
    }

    @NotNull
    public String get(int index) {
        return this.entries.get(index);
    }

    /**
     * Compares against the construction state, not the history: undoing back to the start reports
     * false even while canUndo is true.
     */
    public boolean isChanged() {
        return !this.entries.equals(this.initialEntries);
    }

    public void insert(int index, @NotNull String entry, int selectedIndexBefore) {
        Objects.requireNonNull(entry);
        // The bound is size + 1 so that index may equal size and append at the end.
        Objects.checkIndex(index, this.entries.size() + 1);
        this.pushUndo(selectedIndexBefore);
        this.entries.add(index, entry);
    }

    public boolean set(int index, @NotNull String entry, int selectedIndexBefore) {
        Objects.requireNonNull(entry);
        // An equal value returns false and records no history; get also throws on a bad index
        // before anything is pushed.
        if (this.entries.get(index).equals(entry)) return false;
        this.pushUndo(selectedIndexBefore);
        this.entries.set(index, entry);
        return true;
    }

    public void remove(int index, int selectedIndexBefore) {
        Objects.checkIndex(index, this.entries.size());
        this.pushUndo(selectedIndexBefore);
        this.entries.remove(index);
    }

    /**
     * @return the index the duplicate now occupies
     */
    public int duplicate(int index, int selectedIndexBefore) {
        // The copy goes right after the original: duplicating index 1 of [a, b, c] gives [a, b, b,
        // c] and returns 2.
        String entry = this.entries.get(index);
        this.insert(index + 1, entry, selectedIndexBefore);
        return index + 1;
    }

    public boolean move(int from, int to, int selectedIndexBefore) {
        Objects.checkIndex(from, this.entries.size());
        Objects.checkIndex(to, this.entries.size());
        if (from == to) return false;
        this.pushUndo(selectedIndexBefore);
        // remove shifts later entries left, so adding at to leaves the element at final position
        // to: move(0, 2, s) on [a, b, c] yields [b, c, a].
        this.entries.add(to, this.entries.remove(from));
        return true;
    }

    /** Replace the whole list. */
    public boolean replaceAll(@NotNull List<String> newEntries, int selectedIndexBefore) {
        // Every entry is null-checked before any change, so a null leaves the list and history
        // untouched.
        for (String entry : newEntries) {
            Objects.requireNonNull(entry);
        }
        if (this.entries.equals(newEntries)) return false;
        this.pushUndo(selectedIndexBefore);
        this.entries.clear();
        this.entries.addAll(newEntries);
        return true;
    }

    public boolean canUndo() {
        return !this.undoHistory.isEmpty();
    }

    public boolean canRedo() {
        return !this.redoHistory.isEmpty();
    }

    @Nullable
    public Snapshot undo(int selectedIndexNow) {
        return this.restore(this.undoHistory, this.redoHistory, selectedIndexNow);
    }

    @Nullable
    public Snapshot redo(int selectedIndexNow) {
        return this.restore(this.redoHistory, this.undoHistory, selectedIndexNow);
    }

    @Nullable
    private Snapshot restore(@NotNull Deque<Snapshot> from, @NotNull Deque<Snapshot> to, int selectedIndexNow) {
        Snapshot snapshot = from.poll();
        if (snapshot == null) return null;
        // The current state goes on the opposite stack with the caller's current selection, so a
        // following redo or undo can return to it.
        to.push(new Snapshot(List.copyOf(this.entries), selectedIndexNow));
        trimHistory(to);
        this.entries.clear();
        this.entries.addAll(snapshot.entries());
        return snapshot;
    }

    private void pushUndo(int selectedIndexBefore) {
        this.undoHistory.push(new Snapshot(List.copyOf(this.entries), selectedIndexBefore));
        trimHistory(this.undoHistory);
        // A new edit discards redo snapshots, since they no longer follow from the current list.
        this.redoHistory.clear();
    }

    private static void trimHistory(@NotNull Deque<Snapshot> history) {
        while (history.size() > HISTORY_LIMIT) {
            history.removeLast();
        }
    }

    /** @return true when these entries can be edited as free text (no embedded line breaks) */
    public static boolean canEditAsText(@NotNull List<String> entries) {
        // An entry with a line break would not survive toText, which puts one entry per line.
        for (String entry : entries) {
            if (VariableTextUtils.containsLineBreak(entry)) return false;
        }
        return true;
    }

    @NotNull
    public static String toText(@NotNull List<String> entries) {
        // Joins with a single newline: [a, b] becomes a, newline, b.
        return String.join("\n", entries);
    }

    @NotNull
    public static List<String> fromText(@NotNull String text) {
        return VariableLists.split(text, "", false, false);
    }

}
