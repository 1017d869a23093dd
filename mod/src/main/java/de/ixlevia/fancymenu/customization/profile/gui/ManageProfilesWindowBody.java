/*
 * Runs the profile manager inside a picture-in-picture window, with a scrollable profile list on
 * the left and details, a markdown description and a toolbar for the selected profile on the
 * right. The body keeps a snapshot of ProfileHandler's profiles together with the revision it was
 * taken at, and tick reloads the snapshot whenever that revision changes while the handler is
 * idle. Selection is stored as a profile id and resolved against the snapshot each time it is
 * needed, so it survives reloads that replace the Profile objects. Stats are requested lazily from
 * ProfileTasks while rendering and cached per id, and every user action is handed to
 * ProfileActions. A static reference lets only one instance be opened through openInWindow at a
 * time.
 */
package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.customization.profile.Profile;
import de.ixlevia.fancymenu.customization.profile.ProfileArchive;
import de.ixlevia.fancymenu.customization.profile.ProfileHandler;
import de.ixlevia.fancymenu.customization.profile.ProfileMetadata;
import de.ixlevia.fancymenu.customization.profile.ProfileTasks;
import de.ixlevia.fancymenu.util.LocalizationUtils;
import de.ixlevia.fancymenu.util.input.FileDragTracker;
import de.ixlevia.fancymenu.util.rendering.text.markdown.ScrollableMarkdownRenderer;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownLook;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.UISounds;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuHandler;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.UIIconButton;
import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The "Manage Profiles" tool, shown inside a PiP window.
 */
public class ManageProfilesWindowBody extends PiPWindowBody {

    /**
     * Default size of the tool window.
     */
    public static final int PIP_WINDOW_WIDTH = 760;
    public static final int PIP_WINDOW_HEIGHT = 480;

    /**
     * Passed to setMinSize so the window cannot shrink below the space that the two columns and
     * the toolbar row need.
     */
    private static final int MIN_WINDOW_WIDTH = 640;
    private static final int MIN_WINDOW_HEIGHT = 420;

    /**
     * Layout in GUI pixels: the list column starts at MARGIN and the details column at MARGIN +
     * LIST_WIDTH + COLUMN_GAP = 20 + 236 + 16 = 272.
     */
    private static final int MARGIN = 20;
    private static final int COLUMN_GAP = 16;
    private static final int LIST_WIDTH = 236;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ICON_BUTTON_GAP = 2;
    /**
     * Used twice: as the extra space before the delete button and as the space between the bottom
     * of the list and the toolbar row.
     */
    private static final int DESTRUCTIVE_ACTION_GAP = 8;
    private static final int DESCRIPTION_PADDING = 8;

    /**
     * Set by openInWindow and cleared in onScreenClosed, but only while it still points at the
     * closing instance.
     */
    @Nullable
    private static ManageProfilesWindowBody openInstance;

    @NotNull
    private final ProfileIconCache iconCache = new ProfileIconCache();
    @NotNull
    private final ProfileDetailsPanel detailsPanel = new ProfileDetailsPanel(this);
    @NotNull
    private final ProfileTaskOverlay taskOverlay = new ProfileTaskOverlay();
    @NotNull
    private final ProfileDropIndicator dropIndicator = new ProfileDropIndicator();
    @NotNull
    private final ProfileActions actions = new ProfileActions(this);
    /**
     * Stats keyed by profile id, filled by the ProfileTasks.computeStats callbacks started in
     * renderBody.
     */
    @NotNull
    private final Map<String, ProfileTasks.ProfileStats> stats = new HashMap<>();
    /**
     * Ids whose stats were already requested; renderBody uses the return value of add so that each
     * id is requested once and not on every frame.
     */
    @NotNull
    private final Set<String> statsRequested = new HashSet<>();
    @NotNull
    private List<Profile> profiles = new ArrayList<>();
    /**
     * Kept as an id instead of a Profile because refreshProfiles replaces every Profile object
     * with a new snapshot.
     */
    @Nullable
    private String selectedId;
    /**
     * Revision of ProfileHandler at the time profiles was loaded; tick compares it with the
     * current revision.
     */
    private long listedRevision;

    /**
     * Null until the first init; the constructor's refreshProfiles call runs before that and
     * checks for null.
     */
    private ScrollArea listArea;
    private final ScrollableMarkdownRenderer descriptionRenderer = new ScrollableMarkdownRenderer(0, 0, 0, 0);
    /**
     * Text the description renderer currently shows, or null when the renderer is not registered
     * as a widget; updateDescription uses it to decide when to add or remove the renderer.
     */
    private @Nullable String shownDescription;
    /**
     * Last bounds given to the description renderer, compared element by element so the renderer
     * is only rebuilt when the layout actually changes.
     */
    private float[] descriptionBounds = new float[] {0, 0, 0, 0};
    /**
     * Top edge of the description box from the last frame; mouseScrolled uses it to route wheel
     * input.
     */
    private float descriptionBoxY = 0;

    private UIIconButton newButton;
    private UIIconButton importButton;
    private UIIconButton editButton;
    private UIIconButton exportButton;
    private UIIconButton duplicateButton;
    private UIIconButton openFolderButton;
    private UIIconButton deleteButton;
    private ExtendedButton loadButton;

    /**
     * Open the tool as a PiP window, or bring the already open instance to the front.
     */
    public static void openInWindow() {
        // Reuse only counts if the old body still has a window and that window is still in the
        // handler's open list; otherwise a fresh body and window are created.
        ManageProfilesWindowBody existing = openInstance;
        if ((existing != null) && (existing.getWindow() != null) && PiPWindowHandler.INSTANCE.getOpenWindows().contains(existing.getWindow())) {
            PiPWindowHandler.INSTANCE.bringToFront(existing.getWindow());
            return;
        }
        ManageProfilesWindowBody body = new ManageProfilesWindowBody();
        PiPWindow window = new PiPWindow(Component.translatable("fancymenu.profiles.manage"))
                .setScreen(body)
                .setIcon(MaterialIcons.STACKS)
                .setForceFancyMenuUiScale(true)
                .setBlockMinecraftScreenInputs(false)
                .setMinSize(MIN_WINDOW_WIDTH, MIN_WINDOW_HEIGHT)
                .setSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT);
        PiPWindowHandler.INSTANCE.openWindowCentered(window, null);
        openInstance = body;
    }

    private ManageProfilesWindowBody() {
        super(Component.translatable("fancymenu.profiles.manage"));
        // Only loads data here, because listArea does not exist yet.
        this.refreshProfiles(null);
    }

    @Override
    protected void init() {

        boolean blur = UIBase.shouldBlur();

        //Create the profile list
        float oldScroll = (this.listArea != null) ? this.listArea.verticalScrollBar.getScroll() : 0;
        // The list fills the height minus both margins, the toolbar row and the gap above it; a
        // body height of 480 gives 480 - 40 - 20 - 8 = 412.
        this.listArea = new ScrollArea(MARGIN, MARGIN, LIST_WIDTH, this.height - (MARGIN * 2) - BUTTON_HEIGHT - DESTRUCTIVE_ACTION_GAP);
        this.listArea.setSetupForBlurInterface(blur);
        this.listArea.makeEntriesWidthOfArea = true;
        this.listArea.horizontalScrollBar.active = false;
        // Entries are rebuilt before the old scroll value is restored, so the value applies to the
        // new content.
        this.rebuildListEntries();
        this.listArea.verticalScrollBar.setScroll(oldScroll);
        this.addRenderableWidget(this.listArea);

        //Create the toolbar buttons
        int bottomY = this.height - MARGIN - BUTTON_HEIGHT;
        // Creating and importing need no selection, only an idle ProfileHandler.
        this.newButton = this.addIconButton(MaterialIcons.ADD, "fancymenu.profiles.new", button -> this.actions.createEmpty())
                .setIsActiveSupplier(button -> !ProfileHandler.isBusy());
        this.importButton = this.addIconButton(MaterialIcons.DOWNLOAD, "fancymenu.profiles.import", button -> this.actions.chooseArchiveToImport())
                .setIsActiveSupplier(button -> !ProfileHandler.isBusy());
        this.editButton = this.addIconButton(MaterialIcons.EDIT, "fancymenu.profiles.edit", button -> {
            Profile selected = this.getSelectedProfile();
            if (selected != null) this.actions.edit(selected);
        }).setIsActiveSupplier(button -> this.canUseSelectedProfile());
        this.exportButton = this.addIconButton(MaterialIcons.IOS_SHARE, "fancymenu.profiles.export", button -> {
            Profile selected = this.getSelectedProfile();
            if (selected != null) this.actions.export(selected);
        }).setIsActiveSupplier(button -> this.canUseSelectedProfile());
        this.duplicateButton = this.addIconButton(MaterialIcons.CONTENT_COPY, "fancymenu.profiles.duplicate", button -> {
            Profile selected = this.getSelectedProfile();
            if (selected != null) this.actions.duplicate(selected);
        }).setIsActiveSupplier(button -> this.canUseSelectedProfile());
        this.openFolderButton = this.addIconButton(MaterialIcons.FOLDER_OPEN, "fancymenu.profiles.open_folder", button -> {
            Profile selected = this.getSelectedProfile();
            if (selected != null) this.actions.openFolder(selected);
        }).setIsActiveSupplier(button -> this.canUseSelectedProfile());
        // Delete is also disabled for the active profile, matching the Delete key check in
        // keyPressed.
        this.deleteButton = this.addIconButton(MaterialIcons.DELETE, "fancymenu.profiles.delete", button -> {
            Profile selected = this.getSelectedProfile();
            if (selected != null) this.actions.delete(selected);
        }).setIsActiveSupplier(button -> {
            Profile selected = this.getSelectedProfile();
            return !ProfileHandler.isBusy() && (selected != null) && !selected.active();
        });

        this.loadButton = this.addButton(new ExtendedButton(0, bottomY, 130, BUTTON_HEIGHT, Component.translatable("fancymenu.profiles.load"), button -> {
            Profile selected = this.getSelectedProfile();
            if (selected != null) this.loadProfile(selected);
        }));
        this.loadButton.setIsActiveSupplier(button -> {
            Profile selected = this.getSelectedProfile();
            return (selected != null) && !selected.active() && !ProfileHandler.isBusy();
        });
        // When the selected profile is already active, the label and tooltip switch to their
        // ".active" keys, while the active supplier above disables the button.
        this.loadButton.setLabelSupplier(button -> {
            Profile selected = this.getSelectedProfile();
            return Component.translatable((selected != null && selected.active()) ? "fancymenu.profiles.load.active" : "fancymenu.profiles.load");
        });
        this.loadButton.setUITooltipSupplier(button -> {
            Profile selected = this.getSelectedProfile();
            return UITooltip.of(LocalizationUtils.splitLocalizedLines((selected != null && selected.active()) ? "fancymenu.profiles.load.active.desc" : "fancymenu.profiles.load.desc"));
        });

        // Reset so the next updateDescription call registers the renderer again and rebuilds it
        // with fresh bounds.
        this.descriptionBounds = new float[] {0, 0, 0, 0};
        this.shownDescription = null;

    }

    /**
     * Only this helper applies the default widget skin; icon buttons are added without it.
     */
    private @NotNull ExtendedButton addButton(@NotNull ExtendedButton button) {
        UIBase.applyDefaultWidgetSkinTo(button, UIBase.shouldBlur());
        return this.addRenderableWidget(button);
    }

    private @NotNull UIIconButton addIconButton(@NotNull MaterialIcon icon, @NotNull String nameKey, @NotNull Consumer<UIIconButton> clickAction) {
        UIIconButton button = new UIIconButton(0, 0, BUTTON_HEIGHT, BUTTON_HEIGHT, icon, clickAction)
                .setTooltip(UITooltip.of(Component.translatable(nameKey)));
        return this.addRenderableWidget(button);
    }

    private boolean canUseSelectedProfile() {
        return !ProfileHandler.isBusy() && (this.getSelectedProfile() != null);
    }

    @Override
    public void renderBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {

        // With a body width of 760, the details column runs from x 272 with width 760 - 272 - 20 =
        // 468.
        float detailsX = MARGIN + LIST_WIDTH + COLUMN_GAP;
        float detailsWidth = this.width - detailsX - MARGIN;
        int bottomY = this.height - MARGIN - BUTTON_HEIGHT;
        Profile selected = this.getSelectedProfile();

        // layoutToolbar returns the x after the last gap, so the delete button follows the second
        // group with an extra 8 pixels: four 20 wide buttons from 272 end at 360, and delete sits
        // at 368.
        float x = layoutToolbar(MARGIN, bottomY, this.newButton, this.importButton);
        x = layoutToolbar(detailsX, bottomY, this.editButton, this.exportButton, this.duplicateButton, this.openFolderButton);
        layoutToolbar(x + DESTRUCTIVE_ACTION_GAP, bottomY, this.deleteButton);
        // The load button is right-aligned to the edge of the details column.
        this.loadButton.setX((int) (detailsX + detailsWidth - this.loadButton.getWidth()));

        if (selected != null) {
            // Stats are only requested while idle; the callback captures the id rather than
            // reading the selection again, so a result lands under the profile that was requested
            // even if the selection changed meanwhile.
            if (!ProfileHandler.isBusy() && this.statsRequested.add(selected.getId())) {
                String id = selected.getId();
                ProfileTasks.computeStats(selected, result -> {
                    if (result != null) {
                        this.stats.put(id, result);
                    } else {
                        // A null result removes the id from statsRequested, so the next frame
                        // requests the stats again.
                        this.statsRequested.remove(id);
                    }
                });
            }
            // The panel returns the y where its content ends; stats may still be null here until
            // the computation finishes.
            float infoBottom = this.detailsPanel.render(graphics, selected, this.stats.get(selected.getId()), detailsX, MARGIN, detailsWidth, mouseX, mouseY);

            // The description box starts 14 pixels below the details and ends 12 pixels above the
            // toolbar, but is never shorter than 24 pixels.
            float descY = infoBottom + 14F;
            float descHeight = Math.max(24F, (bottomY - 12) - descY);
            float cornerRounding = UIBase.getInterfaceCornerRoundingRadius();
            UIBase.renderRoundedRect(graphics, detailsX, descY, detailsWidth, descHeight, cornerRounding, cornerRounding, cornerRounding, cornerRounding, ProfileUiRendering.getAreaColor());
            UIBase.renderRoundedBorder(graphics, detailsX, descY, detailsX + detailsWidth, descY + descHeight, 1F, cornerRounding, cornerRounding, cornerRounding, cornerRounding, ProfileUiRendering.getBorderColor());
            this.descriptionBoxY = descY;

            String description = selected.metadata().getDescription();
            // With an empty description the markdown widget is removed and a centered placeholder
            // text is drawn in its place.
            if (description.isEmpty()) {
                this.updateDescription(null, 0, 0, 0, 0);
                Component none = Component.translatable("fancymenu.profiles.no_description");
                float noneTextSize = UIBase.getUITextSizeNormal();
                float noneTextWidth = UIBase.getUITextWidth(none, noneTextSize);
                UIBase.renderText(graphics, none, detailsX + ((detailsWidth - noneTextWidth) / 2), descY + ((descHeight - UIBase.getUITextHeight(noneTextSize)) / 2), ProfileUiRendering.getDimTextColor(), noneTextSize);
            } else {
                this.updateDescription(description, detailsX + DESCRIPTION_PADDING, descY + DESCRIPTION_PADDING, detailsWidth - (DESCRIPTION_PADDING * 2) - 6F, descHeight - (DESCRIPTION_PADDING * 2));
            }
        } else {
            // Without a selection no description widget stays registered.
            this.updateDescription(null, 0, 0, 0, 0);
        }

    }

    /**
     * Lays out a group of small square buttons left to right.
     *
     * @return the x coordinate right after the group
     */
    private float layoutToolbar(float startX, float y, @NotNull UIIconButton... buttons) {
        // Each button is placed at the running x, which then moves by the button width plus
        // ICON_BUTTON_GAP.
        float x = startX;
        for (UIIconButton button : buttons) {
            button.setX(x);
            button.setY(y);
            x += button.getWidth() + ICON_BUTTON_GAP;
        }
        return x;
    }

    @Override
    public void tick() {
        super.tick();
        // Reloading waits until the handler is idle, so the list is not rebuilt in the middle of a
        // running operation; passing null keeps the current selection when it still exists.
        if (!ProfileHandler.isBusy() && (ProfileHandler.getRevision() != this.listedRevision)) {
            this.refreshProfiles(null);
        }
    }

    @Override
    public void renderLateBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Drawn in the late pass so the drop hint and the task overlay appear above all body
        // widgets.
        this.dropIndicator.renderOverlay(graphics, this.width, this.height, this.isFileDraggedOver());
        this.taskOverlay.render(graphics, mouseX, mouseY, partial, this.width, this.height, ProfileTasks.getCurrentTask(), ProfileHandler.isSwitching());
    }

    private boolean isFileDraggedOver() {
        // The drop hint is only shown when idle and when the last drag position can reach this
        // window in the PiP handler.
        if (!FileDragTracker.isDragging() || ProfileHandler.isBusy()) return false;
        PiPWindow window = this.getWindow();
        FileDragTracker.Position position = FileDragTracker.getLastGuiPosition();
        return (window != null) && (position != null) && PiPWindowHandler.INSTANCE.canMouseReachWindow(window, position.x(), position.y());
    }

    /**
     * Shows/updates the scrollable markdown description box.
     */
    private void updateDescription(@Nullable String text, float x, float y, float width, float height) {
        // The renderer is removed only once, on the change from shown to hidden.
        if (text == null) {
            if (this.shownDescription != null) {
                this.removeWidget(this.descriptionRenderer);
                this.shownDescription = null;
            }
            return;
        }
        // Registers the renderer on the change from hidden to shown.
        if (this.shownDescription == null) {
            this.addRenderableWidget(this.descriptionRenderer);
        }
        float[] bounds = new float[] {x, y, width, height};
        boolean boundsChanged = !Arrays.equals(bounds, this.descriptionBounds);
        if (boundsChanged) {
            this.descriptionBounds = bounds;
            // Styling is applied again after each rebuild.
            this.descriptionRenderer.rebuild(x, y, width, height);
            this.styleDescriptionRenderer();
        }
        // The text is reset and scrolled to the top only when the bounds or the text change, so an
        // unchanged description keeps its scroll position from frame to frame.
        if (boundsChanged || !text.equals(this.shownDescription)) {
            this.descriptionRenderer.setText(text);
            this.descriptionRenderer.getScrollArea().verticalScrollBar.setScroll(0);
        }
        this.shownDescription = text;
    }

    private void styleDescriptionRenderer() {
        this.descriptionRenderer.getMarkdownRenderer().setAutoLineBreakingEnabled(true);
        this.descriptionRenderer.getMarkdownRenderer().getStyle().applyLook(MarkdownLook.NEUTRAL);
        this.descriptionRenderer.getMarkdownRenderer().getStyle().textColor.follow(ProfileUiRendering::getTextColor);
        this.descriptionRenderer.getMarkdownRenderer().setUIFontRenderingEnabled(true);
        // Links are only active when ProfileMetadata.parseWebUri accepts the URI.
        this.descriptionRenderer.getMarkdownRenderer().setHyperlinkFilter(uri -> ProfileMetadata.parseWebUri(uri) != null);
    }

    /**
     * Rebuilds all profile entries of the list. The "drop here" hint entry is always the last entry.
     */
    private void rebuildListEntries() {
        // The hint entry is added after all profile entries, so a profile's entry index equals its
        // index in profiles; scrollToSelected relies on this.
        this.listArea.clearEntries();
        for (Profile profile : this.profiles) {
            ProfileListEntry entry = new ProfileListEntry(this.listArea, profile, this);
            this.listArea.addEntry(entry);
            if (profile.getId().equals(this.selectedId)) {
                entry.setSelected(true);
            }
        }
        this.listArea.addEntry(new ProfileDropHintEntry(this.listArea));
    }

    /**
     * Reloads the profile list. Tries to re-select the given profile ID, then falls back to
     * the current selection and finally to the first profile.
     */
    void refreshProfiles(@Nullable String selectId) {
        // Snapshot and revision are taken together, so tick compares against the revision this
        // list belongs to.
        this.profiles = ProfileHandler.getProfiles();
        this.listedRevision = ProfileHandler.getRevision();
        // Stats already cached are kept, but clearing the requested set lets renderBody request
        // fresh stats for the selected profile.
        this.statsRequested.clear();
        String targetId = (selectId != null) ? selectId : this.selectedId;
        this.selectedId = null;
        // The target id is kept only if it is still in the new snapshot; otherwise selection falls
        // back to the first profile, or to null when the list is empty, so a deleted selection
        // moves to the top entry.
        for (Profile profile : this.profiles) {
            if (profile.getId().equals(targetId)) this.selectedId = targetId;
        }
        if ((this.selectedId == null) && !this.profiles.isEmpty()) {
            this.selectedId = this.profiles.get(0).getId();
        }
        if (this.listArea != null) {
            float scroll = this.listArea.verticalScrollBar.getScroll();
            this.rebuildListEntries();
            this.listArea.verticalScrollBar.setScroll(scroll);
            // The list only jumps to the selection when a specific id was requested; a plain
            // reload keeps the user's scroll position.
            if (selectId != null) this.scrollToSelected();
        }
    }

    /**
     * Drops all cached icons and stats.
     */
    void clearCaches() {
        // Empties the icon cache and the stats, and clears the requested set so that stats are
        // computed again on demand.
        this.iconCache.clear();
        this.stats.clear();
        this.statsRequested.clear();
    }

    void invalidateIcon(@NotNull Profile profile) {
        this.iconCache.invalidate(profile.getIconFile());
    }

    /**
     * Removes the id from both maps so the next frame that shows this profile requests new stats.
     */
    void invalidateStats(@NotNull String profileId) {
        this.stats.remove(profileId);
        this.statsRequested.remove(profileId);
    }

    @Nullable
    ITexture getIcon(@NotNull Profile profile) {
        return this.iconCache.get(profile.getIconFile());
    }

    @NotNull
    String getDisplayTitle(@NotNull Profile profile) {
        String title = profile.metadata().getTitle();
        // An empty title is shown as the localized "untitled" text.
        return title.isEmpty() ? I18n.get("fancymenu.profiles.untitled") : title;
    }

    @Nullable
    Profile getSelectedProfile() {
        // Returns null when nothing is selected or the stored id is no longer in the snapshot.
        if (this.selectedId == null) return null;
        for (Profile profile : this.profiles) {
            if (profile.getId().equals(this.selectedId)) return profile;
        }
        return null;
    }

    void onEntrySelected(@NotNull Profile profile) {
        this.selectedId = profile.getId();
    }

    void loadProfile(@NotNull Profile profile) {
        // The guard is repeated here because this is reached from the load button, the context
        // menu and the Enter key.
        if (ProfileHandler.isBusy() || profile.active()) return;
        this.actions.load(profile);
    }

    void openProfileContextMenu(@NotNull Profile profile) {
        // No context menu opens while a profile operation is running.
        if (ProfileHandler.isBusy()) return;
        ContextMenuHandler.INSTANCE.setAndOpenAtMouse(this.buildProfileMenu(profile));
    }

    private @NotNull ContextMenu buildProfileMenu(@NotNull Profile profile) {
        ContextMenu menu = new ContextMenu();
        // Each menu entry acts on the profile that was right-clicked, which may differ from the
        // current selection.
        menu.addClickableEntry("load", Component.translatable("fancymenu.profiles.load"), (contextMenu, entry) -> {
            contextMenu.closeMenu();
            this.loadProfile(profile);
        }).setIsActiveSupplier((c, e) -> !profile.active() && !ProfileHandler.isBusy()).setIcon(MaterialIcons.PLAY_ARROW);
        menu.addClickableEntry("edit", Component.translatable("fancymenu.profiles.edit"), (contextMenu, entry) -> {
            contextMenu.closeMenu();
            this.actions.edit(profile);
        }).setIcon(MaterialIcons.EDIT);
        menu.addClickableEntry("export", Component.translatable("fancymenu.profiles.export"), (contextMenu, entry) -> {
            contextMenu.closeMenu();
            this.actions.export(profile);
        }).setIcon(MaterialIcons.IOS_SHARE);
        menu.addSeparatorEntry("separator_after_main_actions");
        menu.addClickableEntry("duplicate", Component.translatable("fancymenu.profiles.duplicate"), (contextMenu, entry) -> {
            contextMenu.closeMenu();
            this.actions.duplicate(profile);
        }).setTooltipSupplier((contextMenu, entry) -> UITooltip.of(Component.translatable("fancymenu.profiles.duplicate.desc"))).setIcon(MaterialIcons.CONTENT_COPY);
        menu.addClickableEntry("open_folder", Component.translatable("fancymenu.profiles.open_folder"), (contextMenu, entry) -> {
            contextMenu.closeMenu();
            this.actions.openFolder(profile);
        }).setIcon(MaterialIcons.FOLDER_OPEN);
        menu.addSeparatorEntry("separator_before_delete");
        menu.addClickableEntry("delete", Component.translatable("fancymenu.profiles.delete"), (contextMenu, entry) -> {
            contextMenu.closeMenu();
            this.actions.delete(profile);
        }).setIsActiveSupplier((c, e) -> !profile.active())
                .setTooltipSupplier((c, e) -> profile.active() ? UITooltip.of(Component.translatable("fancymenu.profiles.delete.active")) : null)
                .setIcon(MaterialIcons.DELETE);
        return menu;
    }

    private void scrollToSelected() {
        // Scroll values are fractions of the total scroll height, and entry positions are computed
        // as index times ProfileListEntry.HEIGHT.
        List<ScrollAreaEntry> entries = this.listArea.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i) instanceof ProfileListEntry entry && entry.profile.getId().equals(this.selectedId)) {
                float totalHeight = this.listArea.getTotalScrollHeight();
                // Avoids dividing by zero when the list has no height.
                if (totalHeight <= 0) return;
                float entryY = i * ProfileListEntry.HEIGHT;
                float viewTop = totalHeight * this.listArea.verticalScrollBar.getScroll();
                float viewBottom = viewTop + this.listArea.getInnerHeight();
                // With total height 600, inner height 200 and scroll 0 the view covers 0 to 200;
                // an entry spanning 300 to 340 lies below it, so the scroll becomes (340 - 200) /
                // 600 ≈ 0.233 and the entry's bottom meets the view's bottom. An entry above the
                // view is instead moved to its top.
                if (entryY < viewTop) {
                    this.listArea.verticalScrollBar.setScroll(entryY / totalHeight);
                } else if ((entryY + ProfileListEntry.HEIGHT) > viewBottom) {
                    this.listArea.verticalScrollBar.setScroll(Math.min(1F, (entryY + ProfileListEntry.HEIGHT - this.listArea.getInnerHeight()) / totalHeight));
                }
                return;
            }
        }
    }

    private void moveSelection(int direction) {
        if (this.profiles.isEmpty()) return;
        // If the stored id is not found, movement starts from index 0.
        int index = 0;
        for (int i = 0; i < this.profiles.size(); i++) {
            if (this.profiles.get(i).getId().equals(this.selectedId)) index = i;
        }
        // Clamped to the list bounds, so Up on the first profile or Down on the last one keeps the
        // selection where it is.
        index = Math.max(0, Math.min(this.profiles.size() - 1, index + direction));
        this.selectedId = this.profiles.get(index).getId();
        for (ScrollAreaEntry entry : this.listArea.getEntries()) {
            if (entry instanceof ProfileListEntry profileListEntry && profileListEntry.profile.getId().equals(this.selectedId)) entry.setSelected(true);
        }
        this.scrollToSelected();
    }

    @Override
    public boolean mouseClicked(@NotNull MouseButtonEvent event, boolean isDoubleClick) {
        // Any click dismisses a shown "rejected drop" hint; the task overlay gets the click first,
        // then the details panel, then the regular widgets.
        this.dropIndicator.dismissRejected();
        if (this.taskOverlay.mouseClicked(event, isDoubleClick, ProfileHandler.isBusy())) return true;
        if (this.detailsPanel.mouseClicked(event.x(), event.y(), event.button())) return true;
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public boolean keyPressed(@NotNull KeyEvent event) {
        int keyCode = event.key();
        this.dropIndicator.dismissRejected();
        // Keyboard shortcuts only work while idle; otherwise keys go straight to the superclass.
        if (!ProfileHandler.isBusy()) {
            if (keyCode == GLFW.GLFW_KEY_UP) {
                this.moveSelection(-1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_DOWN) {
                this.moveSelection(1);
                return true;
            }
            Profile selected = this.getSelectedProfile();
            if ((selected != null) && ((keyCode == GLFW.GLFW_KEY_ENTER) || (keyCode == GLFW.GLFW_KEY_KP_ENTER))) {
                this.loadProfile(selected);
                return true;
            }
            // Delete is ignored for the active profile, as with the toolbar button.
            if ((selected != null) && (keyCode == GLFW.GLFW_KEY_DELETE) && !selected.active()) {
                this.actions.delete(selected);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        // While busy, wheel input is swallowed completely so nothing scrolls under the task
        // overlay.
        if (ProfileHandler.isBusy()) return true;
        // The description gets the wheel when it is shown and the pointer is below its top edge
        // and right of the list column; all other wheel input goes to the list, wherever the
        // pointer is.
        if ((this.shownDescription != null) && (mouseY >= this.descriptionBoxY) && (mouseX > MARGIN + LIST_WIDTH)) {
            return this.descriptionRenderer.mouseScrolled(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
        }
        return this.listArea.mouseScrolled(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
    }

    @Override
    public void onFilesDrop(@NotNull List<Path> files) {
        // Only the first file with an archive extension is imported, and the remaining files are
        // ignored.
        for (Path file : files) {
            if (ProfileArchive.hasArchiveExtension(file)) {
                this.actions.importArchive(file);
                return;
            }
        }
        // The rejection hint and beep are shown only when files were dropped and none of them was
        // an archive.
        if (!files.isEmpty()) {
            this.dropIndicator.showRejected();
            UISounds.playDefaultBeep();
        }
    }

    @Override
    public void onScreenClosed() {
        this.iconCache.clear();
        // Releasing the static reference lets the next openInWindow call create a new window
        // instead of trying to reuse this one.
        if (openInstance == this) openInstance = null;
    }

    @Override
    public void onWindowClosedExternally() {
        // External closing runs the same cleanup as a normal close.
        this.onScreenClosed();
    }

    @NotNull
    List<Profile> getProfiles() {
        // Returns the field itself, so callers see the snapshot that refreshProfiles last loaded.
        return this.profiles;
    }

    boolean isOpen() {
        PiPWindow window = this.getWindow();
        // True only while this body's window is still in the PiP handler's list of open windows.
        return (window != null) && PiPWindowHandler.INSTANCE.getOpenWindows().contains(Objects.requireNonNull(window));
    }

}
