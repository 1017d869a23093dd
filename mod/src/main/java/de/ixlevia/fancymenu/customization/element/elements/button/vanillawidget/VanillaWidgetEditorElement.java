/*
 * Wraps a vanilla widget's customization for the layout editor without adding anything to the base
 * editor element. VanillaWidgetElementBuilder.wrapIntoEditorElement is what creates it.
 */
package de.ixlevia.fancymenu.customization.element.elements.button.vanillawidget;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import org.jetbrains.annotations.NotNull;

/**
 * The editor element of a widget of the edited screen itself (a vanilla widget). Such widgets stay
 * on their screen: they never become children of a container.
 */
public class VanillaWidgetEditorElement extends AbstractEditorElement<VanillaWidgetEditorElement, AbstractElement> {

    /**
     * Takes any AbstractElement, not only a VanillaWidgetElement, and hands both arguments
     * unchanged to the base class.
     */
    public VanillaWidgetEditorElement(@NotNull AbstractElement element, @NotNull LayoutEditorScreen editor) {
        super(element, editor);
    }

}
