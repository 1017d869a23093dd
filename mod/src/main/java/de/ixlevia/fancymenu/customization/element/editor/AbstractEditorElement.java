package de.ixlevia.fancymenu.customization.element.editor;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import org.jetbrains.annotations.NotNull;

/**
 * An element as the layout editor shows and edits it. Only the part the elements need so far.
 *
 * @param <E> The editor element's own type
 * @param <T> The element type
 */
public abstract class AbstractEditorElement<E extends AbstractEditorElement<?, ?>, T extends AbstractElement> {

    @NotNull
    public final T element;
    @NotNull
    public final LayoutEditorScreen editor;

    public AbstractEditorElement(@NotNull T element, @NotNull LayoutEditorScreen editor) {
        this.element = element;
        this.editor = editor;
    }

}
