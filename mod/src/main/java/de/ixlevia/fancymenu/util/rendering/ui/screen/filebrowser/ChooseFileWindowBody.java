/*
 * Hands on the clicked file when Choose is pressed, provided it still is a file and may be chosen.
 */
package de.ixlevia.fancymenu.util.rendering.ui.screen.filebrowser;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.function.Consumer;

/**
 * A file browser to choose an existing file: a file is selected by a click and chosen with
 * "Choose".
 */
public class ChooseFileWindowBody extends AbstractFileBrowserWindowBody {

    public ChooseFileWindowBody(@Nullable File rootDirectory, @NotNull File startDirectory, @NotNull Consumer<File> callback) {
        super(Component.translatable("fancymenu.ui.filechooser.choose.file"), rootDirectory, startDirectory, callback);
    }

    @Override
    @NotNull
    protected Component getConfirmLabel() {
        return Component.translatable("fancymenu.ui.filechooser.choose");
    }

    @Override
    @Nullable
    protected File getFileToConfirm() {
        // Checked again at confirm time, since the file may have gone or turned into a folder
        // since the click.
        return ((this.selectedFile != null) && this.selectedFile.isFile() && this.isChoosable(this.selectedFile)) ? this.selectedFile : null;
    }

}
