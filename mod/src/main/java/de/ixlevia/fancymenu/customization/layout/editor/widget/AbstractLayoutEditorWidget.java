package de.ixlevia.fancymenu.customization.layout.editor.widget;

/**
 * A tool widget of the layout editor that shows a view of the edited layout (its elements, their
 * layers and containers).
 */
public abstract class AbstractLayoutEditorWidget {

    /** Rebuilds the widget's view after the editor's elements or their hierarchy changed. */
    public abstract void refresh();

}
