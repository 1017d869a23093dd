/*
 * Keeps a static list of listeners; the game's reload hook calls onReload, which hands the action
 * to each one.
 */
package de.ixlevia.fancymenu.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** Tells listeners when the game finishes reloading its resources. */
public final class MinecraftResourceReloadObserver {

    /**
     * A copy-on-write list lets a listener add listeners while onReload runs; new ones are first
     * called on the next reload.
     */
    private static final List<Consumer<ReloadAction>> LISTENERS = new CopyOnWriteArrayList<>();

    private MinecraftResourceReloadObserver() {
    }

    public static void addReloadListener(@NotNull Consumer<ReloadAction> listener) {
        LISTENERS.add(listener);
    }

    /** Called by the game's reload hook. */
    public static void onReload(@NotNull ReloadAction action) {
        for (Consumer<ReloadAction> listener : LISTENERS) {
            // Listeners run in the order they were added; one that throws stops the rest.
            listener.accept(action);
        }
    }

    public enum ReloadAction {
        FINISHED
    }

}
