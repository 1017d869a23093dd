/*
 * Lists a real folder in a scroll area and lets the user move between folders and pick a file;
 * subclasses decide which file confirming hands on and can add widgets below the list. The current
 * folder is the shared state: openDirectory changes it and rebuilds the list through
 * updateFileList, and a click on a row calls openDirectory or onFileSelected. isInRoot keeps every
 * folder that can be shown inside the root. answer runs the callback once and closes the window,
 * whether it is reached from a button or from an outside close.
 */
package de.ixlevia.fancymenu.util.rendering.ui.screen.filebrowser;

import de.ixlevia.fancymenu.util.file.type.groups.FileTypeGroup;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * A file browser in a window over a real folder: the folder's sub folders (and "..") and the files
 * of the chosen types, one per row. A double click opens a folder; the browser never leaves its
 * root folder (if it has one). Confirming hands the file to the callback, cancelling or closing
 * hands null.
 */
public abstract class AbstractFileBrowserWindowBody extends PiPWindowBody {

    public static final int PIP_WINDOW_WIDTH = 560;
    public static final int PIP_WINDOW_HEIGHT = 380;

    protected static final int MARGIN = 20;
    protected static final int BUTTON_HEIGHT = 20;
    private static final int ENTRY_HEIGHT = 18;
    /**
     * Two clicks on the same row less than this far apart count as a double click.
     */
    private static final long DOUBLE_CLICK_MS = 400L;

    @Nullable
    protected final File rootDirectory;
    @NotNull
    protected File currentDirectory;
    @NotNull
    protected final Consumer<File> callback;
    @Nullable
    protected FileTypeGroup<?> fileTypes;
    protected boolean blockResourceUnfriendlyFileNames = true;
    @Nullable
    protected File selectedFile;
    protected ScrollArea fileListArea;
    protected ExtendedButton confirmButton;
    /**
     * Set on the first answer, so the callback runs only once.
     */
    private boolean answered = false;

    protected AbstractFileBrowserWindowBody(@NotNull Component title, @Nullable File rootDirectory, @NotNull File startDirectory, @NotNull Consumer<File> callback) {
        super(title);
        // Made absolute so that isInRoot compares full paths.
        this.rootDirectory = (rootDirectory != null) ? rootDirectory.getAbsoluteFile() : null;
        File start = startDirectory.getAbsoluteFile();
        // The start is used only if it is a folder inside the root; otherwise the root is used,
        // or, with no root, the start as given. Example: root /a with an existing start folder /b
        // opens /a.
        this.currentDirectory = (start.isDirectory() && this.isInRoot(start)) ? start : ((this.rootDirectory != null) ? this.rootDirectory : start);
        this.callback = callback;
    }

    /** Only files of these types are shown (null: all files). */
    public void setFileTypes(@Nullable FileTypeGroup<?> fileTypes) {
        this.fileTypes = fileTypes;
    }

    /** If files whose names don't fit a resource path ([a-z0-9_.-]) can't be chosen. */
    public void setBlockResourceUnfriendlyFileNames(boolean block) {
        this.blockResourceUnfriendlyFileNames = block;
    }

    /** Opens the browser in a window in front of the parent window. */
    public void openInWindow(@Nullable PiPWindow parentWindow) {
        PiPWindow window = new PiPWindow(this.getTitle())
                .setIcon(MaterialIcons.FOLDER_OPEN)
                .setScreen(this)
                .setForceFancyMenuUiScale(true)
                .setMinSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT)
                .setSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT);
        PiPWindowHandler.INSTANCE.openWindowCentered(window, parentWindow);
    }

    public static boolean isResourceFriendlyFileName(@NotNull String fileName) {
        // The whole name must match: "icon.png" passes, while "Icon.png" and an empty name fail.
        return fileName.matches("[a-z0-9_.-]+");
    }

    protected boolean isInRoot(@NotNull File file) {
        // Both paths are normalized and compared by name elements, so /a/b/../c counts as /a/c,
        // and /a/bc is not inside /a/b.
        return (this.rootDirectory == null) || file.getAbsoluteFile().toPath().normalize().startsWith(this.rootDirectory.toPath().normalize());
    }

    /** The confirm button's label. */
    @NotNull
    protected abstract Component getConfirmLabel();

    /** The file to hand on when confirming, or null if none can be handed on now. */
    @Nullable
    protected abstract File getFileToConfirm();

    /** Hook for the body's own widgets below the list. */
    protected void initExtraWidgets(int listBottom) {
    }

    /** How much of the body's height is left for the body's own widgets below the list. */
    protected int getExtraHeight() {
        return 0;
    }

    @Override
    protected void init() {
        // Example: a height of 300 puts the list's bottom at 240 (216 with 24 of extra height),
        // leaving room for the buttons below it.
        int listBottom = this.height - MARGIN * 2 - BUTTON_HEIGHT - this.getExtraHeight();
        // The list starts 14 below the margin, which leaves a line for the current path drawn by
        // renderBody.
        this.fileListArea = new ScrollArea(MARGIN, MARGIN + 14, this.width - MARGIN * 2, listBottom - MARGIN - 14);
        this.fileListArea.setSetupForBlurInterface(UIBase.shouldBlur());
        this.fileListArea.makeEntriesWidthOfArea = true;
        this.fileListArea.horizontalScrollBar.active = false;
        // Needs the area made just above, so it must come after it.
        this.updateFileList();
        this.addRenderableWidget(this.fileListArea);
        this.initExtraWidgets(listBottom);
        // Cancel hands null; confirming asks the subclass for the file at the moment of the click.
        this.confirmButton = this.addCancelAndConfirmButtons(this.getConfirmLabel(), () -> this.answer(null), () -> this.answer(this.getFileToConfirm()));
        // Asked again as the state changes, so the button is disabled while no file can be handed
        // on.
        this.confirmButton.setIsActiveSupplier(button -> this.getFileToConfirm() != null);
    }

    /** Lists the current folder: "..", the sub folders, then the files, each by name. */
    protected void updateFileList() {
        this.fileListArea.clearEntries();
        File parent = this.currentDirectory.getParentFile();
        // ".." is offered only while the parent is inside the root, so the browser can't climb
        // above the root.
        if ((parent != null) && this.isInRoot(parent) && !parent.equals(this.currentDirectory)) {
            this.fileListArea.addEntry(new FileEntry(this.fileListArea, parent, ".."));
        }
        File[] files = this.currentDirectory.listFiles();
        // listFiles gives null when the folder can't be read; the list then holds at most "..".
        if (files == null) return;
        // Folders come first (false sorts before true), then names ignoring case: a folder "b"
        // with files "C.txt" and "a.txt" gives b/, a.txt, C.txt.
        Arrays.sort(files, Comparator.comparing((File file) -> !file.isDirectory()).thenComparing(file -> file.getName().toLowerCase(Locale.ROOT)));
        for (File file : files) {
            // Folders are always shown so the user can move through them; files are shown only
            // with no type filter or when they fit it.
            if (file.isDirectory() || (this.fileTypes == null) || this.fileTypes.isFileTypeLocal(file)) {
                this.fileListArea.addEntry(new FileEntry(this.fileListArea, file, file.getName()));
            }
        }
    }

    protected void openDirectory(@NotNull File directory) {
        // Files and folders outside the root are ignored.
        if (!directory.isDirectory() || !this.isInRoot(directory)) return;
        this.currentDirectory = directory.getAbsoluteFile();
        // The selection belonged to the old folder, so it is cleared.
        this.selectedFile = null;
        this.updateFileList();
    }

    /** Called when a file (not a folder) is clicked. */
    protected void onFileSelected(@NotNull File file) {
        this.selectedFile = file;
    }

    protected boolean isChoosable(@NotNull File file) {
        // With blocking off, every file can be chosen.
        return !this.blockResourceUnfriendlyFileNames || isResourceFriendlyFileName(file.getName());
    }

    @Override
    public void renderBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        UIBase.renderText(graphics, Component.literal(this.currentDirectory.getPath()), MARGIN, MARGIN, UIBase.getUITheme().ui_interface_generic_text_color.getColorInt());
    }

    protected void answer(@Nullable File file) {
        if (this.answered) return;
        this.answered = true;
        this.callback.accept(file);
        this.closeWindow();
    }

    @Override
    public void onWindowClosedExternally() {
        this.answer(null);
    }

    /**
     * A row of the list: a folder or a file.
     */
    protected class FileEntry extends ScrollAreaEntry {

        @NotNull
        protected final File file;
        @NotNull
        protected final String name;
        private long lastClickTime = 0L;

        protected FileEntry(@NotNull ScrollArea parent, @NotNull File file, @NotNull String name) {
            super(parent, 0, ENTRY_HEIGHT);
            this.file = file;
            // Folders get a trailing slash, ".." too, which shows as "../".
            this.name = file.isDirectory() ? name + "/" : name;
            // Only files that can be chosen show as selectable; folders are opened, not selected.
            this.setSelectable(!file.isDirectory() && AbstractFileBrowserWindowBody.this.isChoosable(file));
        }

        @Override
        public void renderEntry(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            // Files that can't be chosen are drawn in the inactive colour.
            boolean usable = this.file.isDirectory() || AbstractFileBrowserWindowBody.this.isChoosable(this.file);
            int color = usable ? UIBase.getUITheme().ui_interface_generic_text_color.getColorInt() : UIBase.getUITheme().ui_interface_widget_label_color_inactive.getColorInt();
            UIBase.renderText(graphics, Component.literal(this.name), this.x + 5, this.y + (this.height - UIBase.getUITextHeight(UIBase.getUITextSizeNormal())) / 2.0F, color);
        }

        /** A double click opens a folder; a click on a file selects it. */
        @Override
        public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button) {
            // Only the left button counts.
            if (button != 0) return;
            long now = System.currentTimeMillis();
            // The time is kept per row, so a click on another row in between doesn't count.
            // Example: clicks at 1000 and 1300 ms differ by 300 < 400, a double click; the first
            // click compares against 0 and never counts.
            boolean doubleClick = (now - this.lastClickTime) < DOUBLE_CLICK_MS;
            this.lastClickTime = now;
            if (this.file.isDirectory()) {
                if (doubleClick) AbstractFileBrowserWindowBody.this.openDirectory(this.file);
            } else if (AbstractFileBrowserWindowBody.this.isChoosable(this.file)) {
                AbstractFileBrowserWindowBody.this.onFileSelected(this.file);
            }
        }

    }

}
