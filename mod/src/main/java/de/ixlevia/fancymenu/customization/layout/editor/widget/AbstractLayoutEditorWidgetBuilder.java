/*
 * Points to the folder under the mod directory where the layout editor's widget builders keep
 * their widget settings.
 */
package de.ixlevia.fancymenu.customization.layout.editor.widget;

import de.ixlevia.fancymenu.FancyMenu;

import java.io.File;

/**
 * Builds the tool widgets of the layout editor; their settings are kept in {@link #WIDGET_SETTINGS_DIR}.
 */
public abstract class AbstractLayoutEditorWidgetBuilder {

    public static final File WIDGET_SETTINGS_DIR = new File(FancyMenu.MOD_DIR, "layout_editor/widgets");

}
