/*
 * Forwards mouse clicks, releases and scrolls from the layout editor screen to each normal editor
 * element's own input listeners, walking the editor's element list from its last entry to its
 * first. The listener that consumed the latest click is kept until the next click or release,
 * which is what isHoldingMouse reports. Clicks and scrolls go only to elements that pass
 * takesInput.
 */
package de.ixlevia.fancymenu.customization.layout.editor;

import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.util.rendering.ui.FancyMenuUiComponent;

import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Routes mouse input to the editor input listeners of the normal editor elements, iterating the elements from the top layer to the bottom, so the element on top receives the input
 * first. Clicks and scrolls stop at the first listener that consumes them; releases are passed to all listeners.
 */
public class EditorElementInputRouter implements GuiEventListener, NarratableEntry, FancyMenuUiComponent {

    @NotNull
    protected final LayoutEditorScreen editor;

    /**
     * Listener that consumed the most recent click; null if no listener consumed it, and after any
     * release.
     */
    @Nullable
    protected GuiEventListener clicked;

    public EditorElementInputRouter(@NotNull LayoutEditorScreen editor) {
        this.editor = editor;
    }

    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean isDoubleClick) {
        // Cleared before searching, so a click that no listener consumes leaves isHoldingMouse
        // false.
        this.clicked = null;
        List<AbstractEditorElement<?, ?>> elements = this.editor.normalEditorElements;
        for (int i = elements.size() - 1; i >= 0; i--) {
            AbstractEditorElement<?, ?> element = elements.get(i);
            if (this.takesInput(element)) {
                for (GuiEventListener listener : element.getEditorInputListeners()) {
                    if (listener.mouseClicked(event, isDoubleClick)) {
                        this.clicked = listener;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(@NotNull MouseButtonEvent event) {
        // Unlike clicks and scrolls, releases skip the takesInput filter, so listeners of hidden
        // elements receive them too.
        this.clicked = null;
        List<AbstractEditorElement<?, ?>> elements = this.editor.normalEditorElements;
        for (int i = elements.size() - 1; i >= 0; i--) {
            for (GuiEventListener listener : elements.get(i).getEditorInputListeners()) {
                listener.mouseReleased(event);
            }
        }
        // Always false, so a release is never reported as consumed.
        return false;
    }

    public boolean isHoldingMouse() {
        // True only between a consumed click and the next release or unconsumed click.
        return this.clicked != null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        List<AbstractEditorElement<?, ?>> elements = this.editor.normalEditorElements;
        for (int i = elements.size() - 1; i >= 0; i--) {
            AbstractEditorElement<?, ?> element = elements.get(i);
            if (this.takesInput(element)) {
                for (GuiEventListener listener : element.getEditorInputListeners()) {
                    if (listener.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected boolean takesInput(@NotNull AbstractEditorElement<?, ?> element) {
        // An element takes input only if it isn't hidden in the editor and its container shows it;
        // either condition failing excludes it.
        return !element.element.layerHiddenInEditor && element.element.isShownByContainer();
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // The router covers no area of its own, so it never reports the mouse as over it.
        return false;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return false;
    }

    @Override
    public NarratableEntry.@NotNull NarrationPriority narrationPriority() {
        // The router has nothing to narrate, matching the empty updateNarration below.
        return NarratableEntry.NarrationPriority.NONE;
    }

    @Override
    public void updateNarration(@NotNull NarrationElementOutput output) {
    }

}
