/*
 * Defers filling a context menu until something first needs its entries. The stored builder runs
 * once against this menu on the first open, add, lookup or listing call. Clearing the entries
 * drops the builder without running it, so a cleared menu stays empty.
 */
package de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LazyContextMenu extends ContextMenu {

    /**
     * Non-null only until the content is built or the entries are cleared.
     */
    @Nullable
    protected Consumer<ContextMenu> contentBuilder;

    public LazyContextMenu(@NotNull Consumer<ContextMenu> contentBuilder) {
        this.contentBuilder = contentBuilder;
    }

    public boolean isWaitingForContent() {
        return this.contentBuilder != null;
    }

    protected void buildContent() {
        Consumer<ContextMenu> builder = this.contentBuilder;
        if (builder == null) return;
        // Cleared before running, so entries added by the builder don't trigger it again
        this.contentBuilder = null;
        builder.accept(this);
    }

    @Override
    public ContextMenu openMenuAt(float x, float y, @Nullable List<String> entryPath) {
        // Builds before opening so the shown menu holds the deferred entries.
        this.buildContent();
        return super.openMenuAt(x, y, entryPath);
    }

    @Override
    public @NotNull <T extends ContextMenuEntry<?>> T addEntry(@NotNull T entry) {
        // Builds first so the builder's entries come before the added one.
        this.buildContent();
        return super.addEntry(entry);
    }

    @Override
    public @NotNull <T extends ContextMenuEntry<?>> T addEntryAt(int index, @NotNull T entry) {
        // The index then counts against the built list, not an empty one.
        this.buildContent();
        return super.addEntryAt(index, entry);
    }

    @Override
    public ContextMenu clearEntries() {
        // Dropping the builder stops later calls from refilling the cleared menu.
        this.contentBuilder = null;
        return super.clearEntries();
    }

    @Override
    public ContextMenu clearEntriesKeepOpen() {
        this.contentBuilder = null;
        return super.clearEntriesKeepOpen();
    }

    @Override
    public @Nullable ContextMenuEntry<?> getEntry(String identifier) {
        this.buildContent();
        return super.getEntry(identifier);
    }

    @Override
    public @NotNull List<ContextMenuEntry<?>> getEntries() {
        this.buildContent();
        return super.getEntries();
    }

    @Override
    protected @NotNull List<ContextMenuEntry<?>> getStackableEntries() {
        this.buildContent();
        return super.getStackableEntries();
    }

}
