package de.ixlevia.fancymenu.customization.layout.editor;

import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.util.rendering.ui.FancyMenuUiComponent;

import net.minecraft.class_364;
import net.minecraft.class_6379;
import net.minecraft.class_6382;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forwards screen input events to the {@link AbstractEditorElement#getEditorInputListeners} of the editor's
 * normal {@link AbstractEditorElement AbstractEditorElements}, topmost element first.
 */
public class EditorElementInputRouter implements class_364, class_6379, FancyMenuUiComponent {

    @NotNull
    protected final LayoutEditorScreen editor;

    @Nullable
    protected class_364 clicked;

    public EditorElementInputRouter(@NotNull LayoutEditorScreen editor) {
        this.editor = editor;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {

        // Cleared first so isHoldingMouse reflects only the latest method_25402 call.
        this.clicked = null;

        // Iterate back-to-front so topmost element receives the click first
        for (int i = this.editor.normalEditorElements.size() - 1; i >= 0; i--) {
            AbstractEditorElement<?,?> element = this.editor.normalEditorElements.get(i);
            if (!takesInput(element)) continue;
            for (class_364 listener : element.getEditorInputListeners()) {
                // The first listener that returns true consumes the event, and no lower element
                // receives it.
                if (listener.method_25402(mouseX, mouseY, button)) {
                    this.clicked = listener;
                    return true;
                }
            }
        }

        return false;

    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {

        // Clears the capture made by method_25402.
        this.clicked = null;

        // Notify the listeners of all elements, topmost element first
        for (int i = this.editor.normalEditorElements.size() - 1; i >= 0; i--) {
            // This skips the takesInput check, so every listener is notified, including those of
            // elements that became hidden since the press.
            AbstractEditorElement<?,?> element = this.editor.normalEditorElements.get(i);
            for (class_364 listener : element.getEditorInputListeners()) {
                listener.method_25406(mouseX, mouseY, button);
            }
        }

        // Always false, so the screen keeps handling the release as well.
        return false;

    }

    /** True if an element listener captured the last {@link #method_25402(double, double, int)}. */
    public boolean isHoldingMouse() {
        return this.clicked != null;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollY) {

        // Iterate back-to-front so topmost element receives the scroll first
        for (int i = this.editor.normalEditorElements.size() - 1; i >= 0; i--) {
            AbstractEditorElement<?,?> element = this.editor.normalEditorElements.get(i);
            if (!takesInput(element)) continue;
            for (class_364 listener : element.getEditorInputListeners()) {
                // The first listener that handles the scroll stops the loop.
                if (listener.method_25401(mouseX, mouseY, scrollY)) {
                    return true;
                }
            }
        }

        return false;

    }

    protected boolean takesInput(@NotNull AbstractEditorElement<?,?> e) {
        // Elements on hidden layers or not shown by their container receive no input from
        // method_25402 or method_25401.
        return !e.element.layerHiddenInEditor
                && e.element.isShownByContainer();
    }

    // The router itself never reports the mouse as over it
    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    @Override
    public @NotNull class_6380 method_37018() {
        return class_6380.field_33784;
    }

    @Override
    public void method_37020(@NotNull class_6382 output) {
    }

}
