/*
 * Builds the file to save from the typed name and the current folder. The name box's responder
 * keeps fileName up to date, and clicking a file copies its name into the box. getFileToConfirm
 * tidies the name, adds the forced extension, and returns null when the name can't be used, which
 * also disables Save.
 */
package de.ixlevia.fancymenu.util.rendering.ui.screen.filebrowser;

import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.widget.editbox.ExtendedEditBox;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * A file browser to save a file: the name is typed (or taken from a clicked file) and the file
 * in the current folder is handed on with "Save". A forced extension is added to names without
 * it.
 */
public class SaveFileWindowBody extends AbstractFileBrowserWindowBody {

    @Nullable
    protected final String forcedExtension;
    /**
     * Holds the default name until the box is made, then follows the box's text.
     */
    @NotNull
    protected String fileName;
    protected boolean forceResourceFriendlyFileNames = true;
    protected ExtendedEditBox fileNameBox;

    public SaveFileWindowBody(@Nullable File rootDirectory, @NotNull File startDirectory, @NotNull String defaultFileName, @Nullable String forcedExtension, @NotNull Consumer<File> callback) {
        super(Component.translatable("fancymenu.ui.filechooser.save_file"), rootDirectory, startDirectory, callback);
        this.forcedExtension = forcedExtension;
        this.fileName = defaultFileName;
    }

    /** If typed names are made to fit a resource path (lower case, "_" for spaces). */
    public void setForceResourceFriendlyFileNames(boolean force) {
        this.forceResourceFriendlyFileNames = force;
    }

    @Override
    protected int getExtraHeight() {
        // Room below the list for the 18-high name box, which is placed 5 below the list's bottom.
        return 24;
    }

    @Override
    protected void initExtraWidgets(int listBottom) {
        this.fileNameBox = new ExtendedEditBox(this.font, MARGIN + 1, listBottom + 5, this.width - MARGIN * 2 - 2, 18, Component.empty());
        this.fileNameBox.setMaxLength(255);
        this.fileNameBox.setValue(this.fileName);
        // Keeps fileName in step with typing, so getFileToConfirm reads the current text.
        this.fileNameBox.setResponder(value -> this.fileName = value);
        UIBase.applyDefaultWidgetSkinTo(this.fileNameBox, UIBase.shouldBlur());
        this.addRenderableWidget(this.fileNameBox);
    }

    @Override
    protected void onFileSelected(@NotNull File file) {
        super.onFileSelected(file);
        // Taking the clicked file's name lets the user save over that file.
        this.fileNameBox.setValue(file.getName());
    }

    @Override
    @NotNull
    protected Component getConfirmLabel() {
        return Component.translatable("fancymenu.ui.filechooser.save");
    }

    @Override
    @Nullable
    protected File getFileToConfirm() {
        String name = this.fileName.trim();
        // Example: " My File " becomes "my_file".
        if (this.forceResourceFriendlyFileNames) name = name.toLowerCase(Locale.ROOT).replace(' ', '_');
        // Names with a slash are refused, so the file is always made directly in the current
        // folder.
        if (name.isEmpty() || name.contains("/") || name.contains("\\")) return null;
        // The check ignores case: with extension "png", "a.PNG" keeps its name and "a" becomes
        // "a.png".
        if ((this.forcedExtension != null) && !name.toLowerCase(Locale.ROOT).endsWith("." + this.forcedExtension.toLowerCase(Locale.ROOT))) {
            name = name + "." + this.forcedExtension;
        }
        File file = new File(this.currentDirectory, name);
        // With forcing off and blocking on, a name such as "My File.png" fails here, so Save stays
        // disabled.
        return this.isChoosable(file) ? file : null;
    }

}
