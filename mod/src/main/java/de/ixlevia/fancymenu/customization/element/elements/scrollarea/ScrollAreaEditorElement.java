package de.ixlevia.fancymenu.customization.element.elements.scrollarea;

import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import org.jetbrains.annotations.NotNull;

/**
 * The scroll area in the layout editor. Only the part its builder needs so far; the editor's
 * version of this class replaces it.
 */
public class ScrollAreaEditorElement extends AbstractEditorElement<ScrollAreaEditorElement, ScrollAreaElement> {

    public ScrollAreaEditorElement(@NotNull ScrollAreaElement element, @NotNull LayoutEditorScreen editor) {
        super(element, editor);
    }

}
