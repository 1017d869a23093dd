/*
 * Edits a copy of one profile's metadata in a picture-in-picture window and writes it back only
 * when Done passes validation. The constructor copies the metadata and seeds plain fields (authors
 * text, issue tracker text, link drafts). Cell edit listeners update those fields, and initCells
 * reads from them, so a rebuild keeps what was typed. onDone checks the title, the issue tracker
 * URL and the links, saves the metadata, applies an icon removal, then hands a pending icon to an
 * icon task. The finished flag keeps Cancel, Done and an external close from firing the callback
 * twice; once an icon task starts, that task fires the callback instead.
 */
package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.customization.profile.Profile;
import de.ixlevia.fancymenu.customization.profile.ProfileHandler;
import de.ixlevia.fancymenu.customization.profile.ProfileLinkType;
import de.ixlevia.fancymenu.customization.profile.ProfileMetadata;
import de.ixlevia.fancymenu.customization.profile.ProfileTask;
import de.ixlevia.fancymenu.customization.profile.ProfileTasks;
import de.ixlevia.fancymenu.util.LocalizationUtils;
import de.ixlevia.fancymenu.util.file.type.groups.FileTypeGroup;
import de.ixlevia.fancymenu.util.file.type.types.FileTypes;
import de.ixlevia.fancymenu.util.input.CharacterFilter;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuHandler;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.Dialogs;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.message.MessageDialogStyle;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPCellWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.rendering.ui.screen.CellScreen;
import de.ixlevia.fancymenu.util.rendering.ui.screen.filebrowser.ChooseFileWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.UIIconButton;
import de.ixlevia.fancymenu.util.rendering.ui.widget.editbox.ExtendedEditBox;
import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor window for the metadata of one profile.
 *
 * <p>A newly chosen icon is applied through the {@link ProfileTasks task system} after the
 * metadata was saved.</p>
 */
public class EditProfileWindowBody extends PiPCellWindowBody {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used as both the minimum and the initial window size, so the window can only grow beyond
     * this layout.
     */
    public static final int PIP_WINDOW_WIDTH = 580;
    public static final int PIP_WINDOW_HEIGHT = 500;

    /**
     * Side length of the icon preview in pixels; also the icon cell's height, and it decides where
     * the remove button sits.
     */
    private static final int ICON_PREVIEW_SIZE = 48;

    @NotNull private final Profile profile;
    /**
     * A copy, so Cancel leaves the profile untouched. Title, version and description are written
     * here on every keystroke; authors, issue tracker and links are written only in onDone after
     * validation.
     */
    @NotNull private final ProfileMetadata draft;
    /**
     * Link rows in display order, capped at 16 by the add button. Rows with a blank URL are
     * dropped when saving.
     */
    @NotNull private final List<LinkDraft> links = new ArrayList<>();
    /**
     * Receives true when something was saved and false on cancel or external close.
     */
    @NotNull private final Consumer<Boolean> callback;
    /**
     * Holds preview textures for the installed and the pending icon; cleared in onScreenClosed.
     */
    @NotNull private final ProfileIconCache previewCache = new ProfileIconCache();

    @NotNull private String authorsText = "";
    @NotNull private String issueTrackerText = "";

    /** Chosen, not yet installed icon - applied when the edits are saved. */
    @Nullable private Path pendingIconSource;
    /** The existing icon was removed, not yet applied. */
    private boolean removeIcon = false;
    /**
     * Set once the callback has been fired or handed to the icon task; later finish and
     * external-close calls then do nothing.
     */
    private boolean finished = false;

    /**
     * Builds the body and shows it centered over parentWindow; the caller learns the outcome only
     * through callback.
     */
    static void openInWindow(@NotNull Profile profile, @Nullable PiPWindow parentWindow, @NotNull Consumer<Boolean> callback) {
        EditProfileWindowBody body = new EditProfileWindowBody(profile, callback);
        PiPWindow window = new PiPWindow(body.getTitle())
                .setScreen(body)
                .setIcon(MaterialIcons.EDIT)
                .setForceFancyMenuUiScale(true)
                .setBlockMinecraftScreenInputs(false)
                .setMinSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT)
                .setSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT);
        PiPWindowHandler.INSTANCE.openWindowCentered(window, parentWindow);
    }

    private EditProfileWindowBody(@NotNull Profile profile, @NotNull Consumer<Boolean> callback) {
        super(Component.translatable("fancymenu.profiles.edit.title"));
        this.profile = profile;
        this.draft = profile.metadata().copy();
        this.callback = callback;
        // The typed authors and issue tracker are kept here, so they survive a rebuild of the cells.
        this.authorsText = this.draft.getAuthorsAsString();
        // A null URL becomes "", so the text box and the isBlank checks in onDone never deal with
        // null.
        this.issueTrackerText = (this.draft.getIssueTrackerUrl() != null) ? this.draft.getIssueTrackerUrl() : "";
        for (ProfileMetadata.Link link : this.draft.getLinks()) {
            // Existing links count as explicitly typed, so editing their URL later does not
            // re-detect their type.
            this.links.add(new LinkDraft(link.type(), link.label(), link.url(), true));
        }
        // Esc does not close the window; it is left through Done, Cancel or closing the window
        // itself.
        this.setAllowCloseOnEsc(false);
    }

    /**
     * Runs on the first build and on every rebuild (adding or removing a link), so every cell
     * takes its text from draft or the fields, never from old widgets.
     */
    @Override
    protected void initCells() {

        this.addStartEndSpacerCell();

        //Icon picker
        this.addCell(new IconCell());
        this.addCellGroupEndSpacerCell();

        //Title
        this.addLabelCell(Component.translatable("fancymenu.profiles.edit.profile_title"));
        CellScreen.TextInputCell titleCell = this.addTextInputCell(null, false, false).setText(this.draft.getTitle());
        // Caps the title at 64 characters; onDone rejects a blank title.
        titleCell.editBox.setMaxLength(64);
        titleCell.setEditListener(this.draft::setTitle);
        this.addCellGroupEndSpacerCell();

        //Version
        this.addLabelCell(Component.translatable("fancymenu.profiles.edit.version"));
        CellScreen.TextInputCell versionCell = this.addTextInputCell(null, false, false).setText(this.draft.getVersion());
        versionCell.editBox.setMaxLength(32);
        versionCell.editBox.setHintFancyMenu(consumes -> Component.translatable("fancymenu.profiles.edit.version.hint"));
        versionCell.setEditListener(this.draft::setVersion);
        this.addCellGroupEndSpacerCell();

        //Authors - one line, parsed when saved
        this.addLabelCell(Component.translatable("fancymenu.profiles.edit.authors"));
        CellScreen.TextInputCell authorsCell = this.addTextInputCell(null, false, false).setText(this.authorsText);
        authorsCell.editBox.setHintFancyMenu(consumes -> Component.translatable("fancymenu.profiles.edit.authors.hint"));
        authorsCell.setTooltip(() -> UITooltip.of(Component.translatable("fancymenu.profiles.edit.authors.desc")));
        authorsCell.setEditListener(value -> this.authorsText = value);
        this.addCellGroupEndSpacerCell();

        //Description - line breaks are escaped while editing
        this.addLabelCell(Component.translatable("fancymenu.profiles.edit.description"));
        // The description is edited as one escaped line: a text "a", line break, "b" is shown as
        // a\nb with a literal backslash, and the listener turns it back before storing it in
        // draft.
        CellScreen.TextInputCell descriptionCell = this.addTextInputCell(null, true, false).setEditorMultiLineMode(true)
                .setText(escapeLineBreaks(this.draft.getDescription()));
        descriptionCell.editBox.setMaxLength(40000);
        descriptionCell.editBox.setHintFancyMenu(consumes -> Component.translatable("fancymenu.profiles.edit.description.hint"));
        descriptionCell.setTooltip(() -> UITooltip.of(LocalizationUtils.splitLocalizedLines("fancymenu.profiles.edit.description.desc")));
        descriptionCell.setEditListener(value -> this.draft.setDescription(unescapeLineBreaks(value)));
        this.addCellGroupEndSpacerCell();

        //Issue tracker
        this.addLabelCell(Component.translatable("fancymenu.profiles.edit.issue_tracker"));
        // The URL filter limits which characters can be typed; whether the URL is valid is checked
        // only in onDone.
        CellScreen.TextInputCell issueCell = this.addTextInputCell(CharacterFilter.buildUrlFilter(), false, false)
                .setText(this.issueTrackerText);
        issueCell.editBox.setHintFancyMenu(consumes -> Component.translatable("fancymenu.profiles.edit.url.hint"));
        issueCell.setTooltip(() -> UITooltip.of(Component.translatable("fancymenu.profiles.edit.issue_tracker.desc")));
        issueCell.setEditListener(value -> this.issueTrackerText = value);
        this.addCellGroupEndSpacerCell();

        //Links - each with a type, an optional label and the URL
        this.addLabelCell(Component.translatable("fancymenu.profiles.edit.links"));
        for (LinkDraft link : this.links) {
            this.addCell(new LinkCell(link));
        }
        // New rows default to WEBSITE with typeChosen false, so the URL typed later decides their
        // type. rebuild creates the matching LinkCell.
        ExtendedButton addLinkButton = new ExtendedButton(0, 0, 20, 20, Component.translatable("fancymenu.profiles.edit.links.add"), button -> {
            // Repeats the cap of the active supplier below, so a click can never push the list
            // past 16.
            if (this.links.size() >= 16) return;
            this.links.add(new LinkDraft(ProfileLinkType.WEBSITE, "", "", false));
            this.rebuild();
        });
        addLinkButton.setIsActiveSupplier(consumes -> this.links.size() < 16);
        addLinkButton.setUITooltip(UITooltip.of(Component.translatable("fancymenu.profiles.edit.links.add.desc")));
        this.addWidgetCell(addLinkButton, true);

        this.addStartEndSpacerCell();

    }

    @Override
    protected void onCancel() {
        this.finish(false);
    }

    /**
     * Validates first and returns without saving on the first problem, leaving the window open;
     * only then are the deferred fields written and the metadata saved.
     */
    @Override
    protected void onDone() {

        if (this.draft.getTitle().isBlank()) {
            Dialogs.openMessage(Component.translatable("fancymenu.profiles.edit.error.no_title"), MessageDialogStyle.ERROR);
            return;
        }
        // A blank tracker is allowed; a non-blank one must normalize to a web URL.
        if (!this.issueTrackerText.isBlank() && (ProfileMetadata.normalizeWebUrl(this.issueTrackerText) == null)) {
            Dialogs.openMessage(Component.translatable("fancymenu.profiles.edit.error.invalid_url", this.issueTrackerText), MessageDialogStyle.ERROR);
            return;
        }

        //Build and validate the links
        List<ProfileMetadata.Link> validLinks = new ArrayList<>();
        for (LinkDraft link : this.links) {
            // Blank URL rows are skipped silently, so an unused added row does not block saving.
            if (link.url.isBlank()) continue;
            // Link.of returns null for a URL it rejects; the first such link aborts the whole save
            // before any field is written to draft.
            ProfileMetadata.Link valid = ProfileMetadata.Link.of(link.type, link.label, link.url);
            if (valid == null) {
                Dialogs.openMessage(Component.translatable("fancymenu.profiles.edit.error.invalid_url", link.url), MessageDialogStyle.ERROR);
                return;
            }
            validLinks.add(valid);
        }

        //Save the metadata first
        this.draft.setAuthorsFromString(this.authorsText);
        this.draft.setIssueTrackerUrl(this.issueTrackerText);
        this.draft.setLinks(validLinks);
        try {
            ProfileHandler.saveMetadata(this.profile, this.draft);
            // Removal runs after the metadata save in the same try, so an exception from either
            // shows the error dialog and keeps the window open.
            if (this.removeIcon) {
                ProfileTasks.removeIcon(this.profile);
            }
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to save profile metadata!", ex);
            Dialogs.openMessage(Component.translatable("fancymenu.profiles.error.save")
                    .append("\n\n")
                    .append(Component.translatable("fancymenu.profiles.error.reason.generic", String.valueOf(ex.getMessage()))),
                    MessageDialogStyle.ERROR);
            return;
        }

        //A changed icon goes through the task system
        Path iconSource = this.pendingIconSource;
        if (iconSource == null) {
            this.finish(true);
            return;
        }
        // While another profile task runs, the icon cannot be queued: the error is shown and the
        // window stays open with the metadata already saved, so a second Done saves again and
        // retries the icon.
        if (ProfileHandler.isBusy()) {
            Dialogs.openMessage(Component.translatable("fancymenu.profiles.error.busy"), MessageDialogStyle.ERROR);
            return;
        }
        // Reports true even when the icon task failed, because the metadata itself was saved.
        ProfileTasks.setIcon(this.profile, iconSource, task -> {
            if (task.getState() == ProfileTask.State.FAILED) {
                Dialogs.openMessage(Component.translatable("fancymenu.profiles.edit.error.icon"), MessageDialogStyle.ERROR);
            }
            this.callback.accept(true);
        });
        //The callback is fired by the icon task once it is done
        this.finished = true;
        this.closeWindow();
    }

    /**
     * Fires the callback at most once and then closes the window.
     */
    private void finish(boolean changed) {
        if (this.finished) return;
        this.finished = true;
        this.callback.accept(changed);
        this.closeWindow();
    }

    /**
     * A close from outside counts as cancel, unless Done or Cancel already finished.
     */
    @Override
    public void onWindowClosedExternally() {
        if (!this.finished) {
            this.finished = true;
            this.callback.accept(false);
        }
    }

    @Override
    public void onScreenClosed() {
        this.previewCache.clear();
    }

    /**
     * Enter never triggers onDone; saving happens only through Done.
     */
    @Override
    public boolean allowEnterForDone() {
        return false;
    }

    /**
     * Opens in the assets directory and offers only PNG files. A cancelled choice (null) changes
     * nothing; a chosen file replaces any pending removal.
     */
    private void chooseIcon() {
        ChooseFileWindowBody chooser = new ChooseFileWindowBody(null, LayoutHandler.ASSETS_DIR, file -> {
            if (file == null) return;
            this.pendingIconSource = file.toPath();
            this.removeIcon = false;
        });
        chooser.setFileTypes(FileTypeGroup.of(FileTypes.PNG_IMAGE));
        chooser.setBlockResourceUnfriendlyFileNames(false);
        chooser.openInWindow(this.getWindow());
    }

    /**
     * True if an icon is pending, or if none is marked for removal and the installed icon file
     * yields a cached texture; e.g. after Remove with nothing pending this is false, which
     * disables the remove button.
     */
    private boolean hasIcon() {
        return (this.pendingIconSource != null) || (!this.removeIcon && (this.previewCache.get(this.profile.getIconFile()) != null));
    }

    /**
     * Moves the caret and the visible part of the box to the start of its text.
     */
    private static void showStart(@NotNull ExtendedEditBox editBox) {
        // Caret and highlight both at 0 leave no selection.
        editBox.setCursorPosition(0);
        editBox.setHighlightPos(0);
        editBox.setDisplayPosition(0);
    }

    /**
     * Turns every line break into the two characters backslash and n; unescapeLineBreaks reverses
     * it.
     */
    private static @NotNull String escapeLineBreaks(@NotNull String text) {
        return text.replace("\n", "\\n");
    }

    private static @NotNull String unescapeLineBreaks(@NotNull String text) {
        return text.replace("\\n", "\n");
    }

    /**
     * Mutable row state that outlives its LinkCell across rebuilds. typeChosen true means URL
     * edits no longer overwrite type.
     */
    private static final class LinkDraft {
        @NotNull private ProfileLinkType type;
        @NotNull private String label;
        @NotNull private String url;
        private boolean typeChosen;

        private LinkDraft(@NotNull ProfileLinkType type, @NotNull String label, @NotNull String url, boolean typeChosen) {
            this.type = type;
            this.label = label;
            this.url = url;
            this.typeChosen = typeChosen;
        }
    }

    /**
     * Shows the icon preview with a choose button and a remove button beside it.
     */
    private class IconCell extends CellScreen.RenderCell {

        private final ExtendedButton chooseButton;
        private final ExtendedButton removeButton;

        private IconCell() {
            super();
            this.chooseButton = new ExtendedButton(0, 0, 150, 20, Component.translatable("fancymenu.profiles.edit.icon.choose"), button -> EditProfileWindowBody.this.chooseIcon());
            this.chooseButton.setUITooltip(UITooltip.of(Component.translatable("fancymenu.profiles.edit.icon.choose.desc")));
            UIBase.applyDefaultWidgetSkinTo(this.chooseButton, UIBase.shouldBlur());
            // Only marks the change; the icon is removed in onDone after the metadata was saved.
            this.removeButton = new ExtendedButton(0, 0, 150, 20, Component.translatable("fancymenu.profiles.edit.icon.remove"), button -> {
                EditProfileWindowBody.this.pendingIconSource = null;
                EditProfileWindowBody.this.removeIcon = true;
            });
            this.removeButton.setIsActiveSupplier(consumes -> EditProfileWindowBody.this.hasIcon());
            UIBase.applyDefaultWidgetSkinTo(this.removeButton, UIBase.shouldBlur());
            this.children().add(this.chooseButton);
            this.children().add(this.removeButton);
            // The cell cannot be selected as a row; its buttons still take clicks.
            this.setSelectable(false);
        }

        @Override
        public void renderCell(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            EditProfileWindowBody body = EditProfileWindowBody.this;
            float x = this.getX();
            float y = this.getY();
            //Preview - the icon that is waiting to be applied, otherwise the installed one
            if (body.pendingIconSource != null) {
                ITexture texture = body.previewCache.get(body.pendingIconSource);
                if (texture != null) {
                    ProfileUiRendering.renderCenteredSquare(graphics, texture, x, y, ICON_PREVIEW_SIZE);
                }
                //Border around the pending icon
                UIBase.renderRoundedBorder(graphics, x, y, x + ICON_PREVIEW_SIZE, y + ICON_PREVIEW_SIZE, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, ProfileUiRendering.getBorderColor());
            } else {
                // Marked for removal, null is passed instead of the installed icon's texture.
                ITexture icon = body.removeIcon ? null : body.previewCache.get(body.profile.getIconFile());
                ProfileUiRendering.renderProfileIcon(graphics, icon, body.draft.getTitle(), body.profile.getId(), x, y, ICON_PREVIEW_SIZE);
            }
            //Buttons to the right of the preview
            int buttonX = (int) (x + ICON_PREVIEW_SIZE + 12);
            // Clamped to 60..170: a cell 400 wide gives min(170, 340) = 170, one 100 wide gives
            // max(60, 40) = 60.
            int buttonWidth = Math.max(60, Math.min(170, this.getWidth() - 60));
            this.chooseButton.setX(buttonX);
            this.chooseButton.setY((int) y + 2);
            this.chooseButton.setWidth(buttonWidth);
            this.removeButton.setX(buttonX);
            // y + 48 - 22 puts the 20-tall button's bottom 2 pixels above the preview's bottom,
            // mirroring the choose button's 2 pixels at the top.
            this.removeButton.setY((int) y + ICON_PREVIEW_SIZE - 22);
            this.removeButton.setWidth(buttonWidth);
        }

        @Override
        protected void updateSize(@NotNull CellScreen.@NotNull CellScrollEntry scrollEntry) {
            // Height is fixed to the preview size; width follows the scroll area, 40 pixels
            // narrower.
            this.setWidth((int) (EditProfileWindowBody.this.scrollArea.getInnerWidth() - 40));
            this.setHeight(ICON_PREVIEW_SIZE);
        }

    }

    /**
     * One link row: type button, a label box only for OTHER, URL box and a remove button, all laid
     * out again on every render.
     */
    private class LinkCell extends CellScreen.RenderCell {

        private static final int TYPE_BUTTON_WIDTH = 100;
        private static final int LABEL_BOX_WIDTH = 80;
        private static final int GAP = 4;

        @NotNull private final LinkDraft link;
        private final ExtendedButton typeButton;
        private final ExtendedEditBox labelBox;
        private final ExtendedEditBox urlBox;
        private final UIIconButton removeButton;

        private LinkCell(@NotNull LinkDraft link) {
            super();
            this.link = link;
            // The label is read from link.type every frame, so a type detected from the URL shows
            // at once.
            this.typeButton = new ExtendedButton(0, 0, TYPE_BUTTON_WIDTH, 20, Component.empty(), button -> this.openTypeMenu());
            this.typeButton.setLabelSupplier(consumes -> ProfileUiRendering.getLinkTypeName(this.link.type));
            this.typeButton.setUITooltip(UITooltip.of(Component.translatable("fancymenu.profiles.edit.links.type.desc")));
            UIBase.applyDefaultWidgetSkinTo(this.typeButton, UIBase.shouldBlur());
            this.labelBox = new ExtendedEditBox(Minecraft.getInstance().font, 0, 0, LABEL_BOX_WIDTH, 18, Component.empty());
            this.labelBox.setMaxLength(32);
            this.labelBox.setValue(link.label);
            // Called after setValue so a long stored label or URL shows its start instead of its
            // end.
            EditProfileWindowBody.showStart(this.labelBox);
            this.labelBox.setHintFancyMenu(consumes -> Component.translatable("fancymenu.profiles.edit.links.label.hint"));
            // Responders write straight into the LinkDraft, so typed values survive a rebuild.
            this.labelBox.setResponder(value -> this.link.label = value);
            UIBase.applyDefaultWidgetSkinTo(this.labelBox, UIBase.shouldBlur());
            this.urlBox = new ExtendedEditBox(Minecraft.getInstance().font, 0, 0, 100, 18, Component.empty());
            this.urlBox.setMaxLength(2048);
            this.urlBox.setCharacterFilter(CharacterFilter.buildUrlFilter());
            this.urlBox.setValue(link.url);
            EditProfileWindowBody.showStart(this.urlBox);
            this.urlBox.setHintFancyMenu(consumes -> Component.translatable("fancymenu.profiles.edit.url.hint"));
            this.urlBox.setResponder(value -> {
                this.link.url = value;
                //While the type was not picked explicitly, the URL decides the type
                if (!this.link.typeChosen) {
                    this.link.type = ProfileLinkType.detectFromUrl(value);
                }
            });
            UIBase.applyDefaultWidgetSkinTo(this.urlBox, UIBase.shouldBlur());
            // LinkDraft has no equals, so remove drops this exact row even when another row has
            // the same values; rebuild then drops its cell.
            this.removeButton = new UIIconButton(0, 0, 20, 20, MaterialIcons.CLOSE, button -> {
                EditProfileWindowBody.this.links.remove(this.link);
                EditProfileWindowBody.this.rebuild();
            }).setIconPadding(5);
            this.children().add(this.typeButton);
            this.children().add(this.labelBox);
            this.children().add(this.urlBox);
            this.children().add(this.removeButton);
            this.setSearchStringSupplier(() -> this.link.url);
        }

        /**
         * Lists every ProfileLinkType; picking one sets typeChosen, so later URL edits no longer
         * change the type.
         */
        private void openTypeMenu() {
            ContextMenu menu = new ContextMenu();
            for (ProfileLinkType type : ProfileLinkType.values()) {
                menu.addClickableEntry("type_" + type.getSerializedName(), ProfileUiRendering.getLinkTypeName(type), (m, entry) -> {
                    this.link.type = type;
                    this.link.typeChosen = true;
                    m.closeMenu();
                }).setIcon(ProfileUiRendering.getLinkIcon(type));
            }
            ContextMenuHandler.INSTANCE.setAndOpenAtMouse(menu);
        }

        @Override
        public void renderCell(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
            int x = this.getX();
            int y = this.getY();
            //The label field only exists for the free-form type
            boolean showLabel = (this.link.type == ProfileLinkType.OTHER);
            this.typeButton.setX(x);
            this.typeButton.setY(y);
            int urlX = x + TYPE_BUTTON_WIDTH + GAP;
            this.labelBox.visible = showLabel;
            if (showLabel) {
                // The edit boxes are 18 tall against 20 for the buttons, so they are moved down
                // and right by 1 pixel.
                this.labelBox.setX(urlX + 1);
                this.labelBox.setY(y + 1);
                urlX += LABEL_BOX_WIDTH + GAP;
            }
            int removeX = x + this.getWidth() - 20;
            this.urlBox.setX(urlX + 1);
            this.urlBox.setY(y + 1);
            // Fills the space up to the remove button, at least 40: with x 0 and width 400,
            // removeX is 380 and urlX is 104, giving 376 - 104 - 2 = 270; with the label shown
            // urlX is 188, giving 186.
            this.urlBox.setWidth(Math.max(40, (removeX - GAP) - urlX - 2));
            this.removeButton.setX(removeX);
            this.removeButton.setY(y);
        }

    }

}
