package de.ixlevia.fancymenu.customization.layout.editor.widget;

import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import org.jetbrains.annotations.NotNull;

/**
 * A tool widget of the layout editor that shows a view of the edited layout (its elements, their
 * layers and containers).
 */
public abstract class AbstractLayoutEditorWidget {

    @NotNull
    protected final LayoutEditorScreen editor;

    public AbstractLayoutEditorWidget(@NotNull LayoutEditorScreen editor) {
        this.editor = editor;
    }

    /** Rebuilds the widget's view after the editor's elements or their hierarchy changed. */
    public abstract void refresh();

}
