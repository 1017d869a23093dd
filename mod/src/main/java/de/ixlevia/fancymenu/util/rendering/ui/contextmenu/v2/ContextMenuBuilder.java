/*
 * Context menus are built for one thing, but when several things of the same kind are selected, an
 * entry acts on all of them. An implementer supplies its own thing through self(), the selected
 * things through stack(), and an undo point through saveSnapshot(). applyStackAppliers hands a
 * chosen value to the entry's stack applier. StackContext carries the things an entry acts on,
 * plus whether this builder is the one that should act.
 */
package de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2;

import de.ixlevia.fancymenu.util.input.CharacterFilter;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Something that builds context menu entries for itself and for the other selected things of its
 * kind (a "stack"): an entry of a stackable menu applies to all of them.
 *
 * @param <O> the type of the things the menu is built for
 */
public interface ContextMenuBuilder<O> {

    /** The thing this builder builds the menu for. */
    @NotNull
    O self();

    /** The selected things the entry applies to, those the filter lets through. */
    @NotNull
    StackContext<O> stack(@NotNull ContextMenu.ContextMenuEntry<?> entry, @NotNull Predicate<O> filter);

    /** Saves the state before a change, so it can be undone. */
    void saveSnapshot();

    /** Runs the stack applier of the entry for each thing of the stack, with the value. */
    default void applyStackAppliers(@NotNull ContextMenu.ContextMenuEntry<?> entry, @Nullable Object value) {
        // Only clickable entries carry a stack applier; any other entry, or one without an
        // applier, is ignored and the call does nothing.
        if ((entry instanceof ContextMenu.ClickableContextMenuEntry<?> clickable) && (clickable.getStackApplier() != null)) {
            clickable.getStackApplier().apply(entry, value);
        }
    }

    /**
     * Adds an entry that opens a text input for a string value of the things the filter lets
     * through.
     */
    @NotNull
    ContextMenu.ClickableContextMenuEntry<?> addGenericStringInputContextMenuEntryTo(@NotNull ContextMenu addTo, @NotNull String entryIdentifier, @NotNull Predicate<O> selectedObjectsFilter, @NotNull Function<O, String> defaultValueGetter, @NotNull BiConsumer<O, String> targetFieldSetter, @Nullable CharacterFilter inputCharacterFilter, boolean multiLineInput, boolean allowPlaceholders, @NotNull Component label, boolean addResetOption, @Nullable String defaultValue, @Nullable Predicate<String> textValidator, @Nullable Function<String, UITooltip> textValidatorUserFeedback);

    /**
     * The things an entry of a stacked menu applies to. Only the primary builder of a stack acts,
     * so a change is applied once for all of them.
     */
    final class StackContext<O> {

        @NotNull
        private final List<O> objects;
        /**
         * False for every builder of the stack but one, which keeps a change from being applied
         * once per selected thing.
         */
        private final boolean primary;

        public StackContext(@NotNull List<O> objects, boolean primary) {
            this.objects = objects;
            this.primary = primary;
        }

        @NotNull
        public List<O> getObjects() {
            return this.objects;
        }

        public boolean isPrimary() {
            return this.primary;
        }

        /**
         * True when the stack holds nothing, for example when the filter rejected every selected
         * thing.
         */
        public boolean isEmpty() {
            return this.objects.isEmpty();
        }

    }

}
