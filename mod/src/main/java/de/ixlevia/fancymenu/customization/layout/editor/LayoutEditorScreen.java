package de.ixlevia.fancymenu.customization.layout.editor;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.Nullable;

/**
 * The layout editor screen. Only the part the elements need so far: which editor is open.
 */
public class LayoutEditorScreen extends Screen {

    @Nullable
    private static LayoutEditorScreen currentInstance = null;

    public LayoutEditorScreen() {
        super(Component.literal("Layout Editor"));
    }

    @Override
    protected void init() {
        currentInstance = this;
    }

    @Override
    public void removed() {
        if (currentInstance == this) currentInstance = null;
    }

    /** The open layout editor, or null. */
    @Nullable
    public static LayoutEditorScreen getCurrentInstance() {
        return currentInstance;
    }

}
