/*
 * Builds and runs the profile-management window: a scrollable list of profiles on the left, a
 * details header and markdown description box on the right, and a toolbar along the bottom.
 * Selection is kept as a profile id (selectedId), so it survives reloads of the profiles list. The
 * tick method reloads that list whenever ProfileHandler's revision changes. The render pass places
 * the toolbar, asks for per-profile stats once per id and keeps the description renderer's bounds
 * and text in step with the selection. Clicks, keys, scrolling and file drops call the
 * ProfileActions helper and are blocked while ProfileHandler reports it is busy.
 */
package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.customization.profile.Profile;
import de.ixlevia.fancymenu.customization.profile.ProfileArchive;
import de.ixlevia.fancymenu.customization.profile.ProfileHandler;
import de.ixlevia.fancymenu.customization.profile.ProfileMetadata;
import de.ixlevia.fancymenu.customization.profile.ProfileTasks;
import de.ixlevia.fancymenu.util.LocalizationUtils;
import de.ixlevia.fancymenu.util.input.FileDragTracker;
import de.ixlevia.fancymenu.util.rendering.gui.GuiGraphics;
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

import net.minecraft.class_1074;
import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "Manage profiles" window. Opened via {@link #openInWindow()} which brings the existing instance to front
 * instead of opening a second one.
 */
public class ManageProfilesWindowBody extends PiPWindowBody {

    /**
     * Default window size; the MIN_ values below are the smallest size the window can be resized
     * to.
     */
    public static final int PIP_WINDOW_WIDTH = 760;
    public static final int PIP_WINDOW_HEIGHT = 480;
    private static final int MIN_WINDOW_WIDTH = 640;
    private static final int MIN_WINDOW_HEIGHT = 420;

    /**
     * Layout in body pixels: the list column starts at MARGIN and is LIST_WIDTH wide, and the
     * details panel begins COLUMN_GAP after it, at 20 + 236 + 16 = 272.
     */
    private static final int MARGIN = 20;
    private static final int COLUMN_GAP = 16;
    private static final int LIST_WIDTH = 236;
    private static final int BUTTON_HEIGHT = 20;
    private static final int TOOLBAR_GAP = 8;
    private static final int ICON_BUTTON_GAP = 2;
    private static final int DESTRUCTIVE_ACTION_GAP = 8;
    private static final int DESCRIPTION_PADDING = 8;

    /**
     * Tracks the single window instance so openInWindow can reuse it; onScreenClosed clears it
     * again.
     */
    @Nullable
    private static ManageProfilesWindowBody openInstance;

    /**
     * Profile icon textures keyed by icon file; cleared on close and by clearCaches.
     */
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
     * Computed stats per profile id, filled asynchronously by ProfileTasks.computeStats callbacks.
     */
    @NotNull
    private final Map<String, ProfileTasks.ProfileStats> stats = new HashMap<>();
    /**
     * Ids whose stats computation has already started, so each id is requested only once until a
     * failure or invalidation removes it.
     */
    @NotNull
    private final Set<String> statsRequested = new HashSet<>();

    /**
     * Snapshot taken from ProfileHandler by refreshProfiles; listedRevision records which revision
     * it came from.
     */
    @NotNull
    private List<Profile> profiles = new ArrayList<>();
    @Nullable
    private String selectedId;
    private long listedRevision;

    private ScrollArea listArea;

    /**
     * Created with zero bounds and sized later by updateDescription through rebuild.
     */
    private final ScrollableMarkdownRenderer descriptionRenderer = new ScrollableMarkdownRenderer(0, 0, 0, 0);
    /**
     * Text currently set on the description renderer; null means the renderer is not added as a
     * widget.
     */
    @Nullable
    private String shownDescription;
    /**
     * Last bounds passed to rebuild, compared with Arrays.equals so the renderer is rebuilt only
     * when the box moves or resizes.
     */
    private float[] descriptionBounds = new float[4];
    /**
     * Top of the description box from the last render, used to send scroll events to the
     * description instead of the list.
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
     * Opens (or brings to front) the Manage Profiles window.
     */
    public static void openInWindow() {
        // A stale openInstance whose window is no longer in the open-window list is ignored, and a
        // fresh body is created instead.
        ManageProfilesWindowBody existing = openInstance;
        if ((existing != null) && (existing.getWindow() != null)
                && PiPWindowHandler.INSTANCE.getOpenWindows().contains(existing.getWindow())) {
            PiPWindowHandler.INSTANCE.bringToFront(existing.getWindow());
            return;
        }
        ManageProfilesWindowBody body = new ManageProfilesWindowBody();
        PiPWindow window = new PiPWindow(class_2561.method_43471("fancymenu.profiles.manage"))
                .setScreen(body)
                .setIcon(MaterialIcons.STACKS)
                .setForceFancyMenuUiScale(true)
                .setBlockMinecraftScreenInputs(false)
                .setMinSize(MIN_WINDOW_WIDTH, MIN_WINDOW_HEIGHT)
                .setSize(PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT);
        PiPWindowHandler.INSTANCE.openWindowCentered(window, null);
        // Set only after the window is opened, so the next call finds this body and brings its
        // window to front.
        openInstance = body;
    }

    private ManageProfilesWindowBody() {
        super(class_2561.method_43471("fancymenu.profiles.manage"));
        // Loads the profiles and initial selection before any widgets exist; refreshProfiles skips
        // the list rebuild while listArea is null.
        this.refreshProfiles(null);
    }

    @Override
    protected void method_25426() {

        boolean blur = UIBase.shouldBlur();
        float oldScroll = (this.listArea != null) ? this.listArea.verticalScrollBar.getScroll() : 0;
        // The list fills the column from MARGIN down to getPanelBottom; with field_22790 = 480
        // that is 480 - 20 - 20 - 8 = 432, so the area is 412 tall.
        this.listArea = new ScrollArea(MARGIN, MARGIN, LIST_WIDTH, this.getPanelBottom() - MARGIN);
        this.listArea.setSetupForBlurInterface(blur);
        this.listArea.makeEntriesWidthOfArea = true;
        this.listArea.horizontalScrollBar.active = false;
        this.rebuildListEntries();
        // The scroll is restored after the entries are rebuilt, so the scroll bar applies it to
        // the full content height.
        this.listArea.verticalScrollBar.setScroll(oldScroll);
        this.method_37063(this.listArea);

        int bottomY = this.getToolbarY();

        this.newButton = this.addIconButton(MaterialIcons.ADD, "fancymenu.profiles.new", b -> this.actions.createEmpty())
                .setIsActiveSupplier(w -> !ProfileHandler.isBusy());
        this.importButton = this.addIconButton(MaterialIcons.DOWNLOAD, "fancymenu.profiles.import", b -> this.actions.chooseArchiveToImport())
                .setIsActiveSupplier(w -> !ProfileHandler.isBusy());
        this.editButton = this.addIconButton(MaterialIcons.EDIT, "fancymenu.profiles.edit", b -> {
            Profile selected = this.getSelectedProfile();
            if (selected != null) this.actions.edit(selected);
        }).setIsActiveSupplier(w -> this.canUseSelectedProfile());
        this.exportButton = this.addIconButton(MaterialIcons.IOS_SHARE, "fancymenu.profiles.export", b -> {
            Profile selected = this.getSelectedProfile();
            if (selected != null) this.actions.export(selected);
        }).setIsActiveSupplier(w -> this.canUseSelectedProfile());
        this.duplicateButton = this.addIconButton(MaterialIcons.CONTENT_COPY, "fancymenu.profiles.duplicate", b -> {
            Profile selected = this.getSelectedProfile();
            if (selected != null) this.actions.duplicate(selected);
        }).setIsActiveSupplier(w -> this.canUseSelectedProfile());
        this.openFolderButton = this.addIconButton(MaterialIcons.FOLDER_OPEN, "fancymenu.profiles.open_folder", b -> {
            Profile selected = this.getSelectedProfile();
            if (selected != null) this.actions.openFolder(selected);
        }).setIsActiveSupplier(w -> this.canUseSelectedProfile());
        this.deleteButton = this.addIconButton(MaterialIcons.DELETE, "fancymenu.profiles.delete", b -> {
            Profile selected = this.getSelectedProfile();
            if (selected != null) this.actions.delete(selected);
        }).setIsActiveSupplier(w -> {
            Profile selected = this.getSelectedProfile();
            return !ProfileHandler.isBusy() && (selected != null) && !selected.active();
        });

        // The x is set on each frame by renderBody so the button stays right-aligned with the
        // details panel.
        this.loadButton = this.addButton(new ExtendedButton(0, bottomY, 130, BUTTON_HEIGHT,
                class_2561.method_43471("fancymenu.profiles.load"), b -> {
            Profile selected = this.getSelectedProfile();
            if (selected != null) this.loadProfile(selected);
        }));
        this.loadButton.setIsActiveSupplier(w -> {
            Profile selected = this.getSelectedProfile();
            return (selected != null) && !selected.active() && !ProfileHandler.isBusy();
        });
        // Label and tooltip switch to the ".active" keys when the selected profile is already
        // loaded, where the button is also inactive.
        this.loadButton.setLabelSupplier(w -> {
            Profile selected = this.getSelectedProfile();
            return class_2561.method_43471((selected != null && selected.active())
                    ? "fancymenu.profiles.load.active" : "fancymenu.profiles.load");
        });
        this.loadButton.setUITooltipSupplier(w -> {
            Profile selected = this.getSelectedProfile();
            return UITooltip.of(LocalizationUtils.splitLocalizedLines((selected != null && selected.active())
                    ? "fancymenu.profiles.load.active.desc" : "fancymenu.profiles.load.desc"));
        });

        // Resetting these makes the next updateDescription call add the renderer again and rebuild
        // it, because method_25426 has just recreated every widget.
        this.descriptionBounds = new float[4];
        this.shownDescription = null;
    }

    @NotNull
    private ExtendedButton addButton(@NotNull ExtendedButton button) {
        UIBase.applyDefaultWidgetSkinTo(button, UIBase.shouldBlur());
        return this.method_37063(button);
    }

    @NotNull
    private UIIconButton addIconButton(@NotNull MaterialIcon icon, @NotNull String nameKey, @NotNull Consumer<UIIconButton> clickAction) {
        // Icon buttons are square, BUTTON_HEIGHT on each side, which the toolbar layout arithmetic
        // in renderBody relies on.
        UIIconButton button = new UIIconButton(0, 0, BUTTON_HEIGHT, BUTTON_HEIGHT, icon, clickAction)
                .setTooltip(UITooltip.of(class_2561.method_43471(nameKey)));
        return this.method_37063(button);
    }

    private boolean canUseSelectedProfile() {
        return !ProfileHandler.isBusy() && (this.getSelectedProfile() != null);
    }

    private int getToolbarY() {
        // The toolbar sits MARGIN above the bottom edge; with field_22790 = 480 it is at y = 480 -
        // 20 - 20 = 440.
        return this.field_22790 - MARGIN - BUTTON_HEIGHT;
    }

    private int getPanelBottom() {
        return this.getToolbarY() - TOOLBAR_GAP;
    }

    @Override
    public void renderBody(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partial) {

        float panelX = MARGIN + LIST_WIDTH + COLUMN_GAP;
        // With field_22789 = 760 the panel is 760 - 272 - 20 = 468 wide.
        float panelWidth = this.field_22789 - panelX - MARGIN;
        int bottomY = this.getToolbarY();
        Profile selected = this.getSelectedProfile();

        // With 20-wide buttons and a 2-pixel gap, new and import sit at x 20 and 42, and edit,
        // export, duplicate and open-folder sit at 272, 294, 316 and 338. The returned 360 puts
        // delete at 368, set apart by DESTRUCTIVE_ACTION_GAP.
        this.layoutToolbar(MARGIN, bottomY, this.newButton, this.importButton);
        float freeGroupX = this.layoutToolbar(panelX, bottomY, this.editButton, this.exportButton, this.duplicateButton, this.openFolderButton);
        this.layoutToolbar(freeGroupX + DESTRUCTIVE_ACTION_GAP, bottomY, this.deleteButton);
        this.loadButton.setX((int)(panelX + panelWidth - this.loadButton.method_25368()));

        if (selected == null) {
            this.updateDescription(null, 0, 0, 0, 0);
            return;
        }

        // Set.add returns false for an id already requested, so computeStats runs once per id. A
        // null result removes the id again so the next frame retries, and the id is captured first
        // so the callback files the result under the profile it was computed for.
        if (!ProfileHandler.isBusy() && this.statsRequested.add(selected.getId())) {
            String id = selected.getId();
            ProfileTasks.computeStats(selected, result -> {
                if (result != null) {
                    this.stats.put(id, result);
                } else {
                    this.statsRequested.remove(id);
                }
            });
        }

        // The panel's render returns the bottom of its header; the description box starts 14
        // pixels below it and is at least 24 tall even when little room is left.
        float headerBottom = this.detailsPanel.render(graphics, selected, this.stats.get(selected.getId()),
                panelX, MARGIN, panelWidth, mouseX, mouseY);

        float boxY = headerBottom + 14;
        float boxBottom = this.getPanelBottom();
        float boxHeight = Math.max(24, boxBottom - boxY);
        float radius = UIBase.getInterfaceCornerRoundingRadius();
        UIBase.renderRoundedRect(graphics, panelX, boxY, panelWidth, boxHeight, radius, radius, radius, radius,
                ProfileUiRendering.getAreaColor());
        UIBase.renderRoundedBorder(graphics, panelX, boxY, panelX + panelWidth, boxY + boxHeight, 1, radius, radius, radius, radius,
                ProfileUiRendering.getBorderColor());
        this.descriptionBoxY = boxY;

        String description = selected.metadata().getDescription();
        // An empty description removes the markdown renderer and draws a centered placeholder line
        // inside the box.
        if (description.isEmpty()) {
            this.updateDescription(null, 0, 0, 0, 0);
            class_2561 placeholder = class_2561.method_43471("fancymenu.profiles.no_description");
            float textSize = UIBase.getUITextSizeNormal();
            float textWidth = UIBase.getUITextWidth(placeholder, textSize);
            UIBase.renderText(graphics, placeholder, panelX + (panelWidth - textWidth) / 2, boxY + (boxHeight - UIBase.getUITextHeight(textSize)) / 2,
                    ProfileUiRendering.getDimTextColor(), textSize);
        } else {
            // Extra 6 pixels leave room for the description's scroll bar
            this.updateDescription(description, panelX + DESCRIPTION_PADDING, boxY + DESCRIPTION_PADDING,
                    panelWidth - 2 * DESCRIPTION_PADDING - 6,
                    boxHeight - 2 * DESCRIPTION_PADDING);
        }
    }

    /**
     * Places the buttons left to right with ICON_BUTTON_GAP between them and returns the x just
     * after the last gap, where the next group can start.
     */
    private float layoutToolbar(float x, float y, @NotNull UIIconButton... buttons) {
        for (UIIconButton button : buttons) {
            button.setX(x).setY(y);
            x += button.getWidth() + ICON_BUTTON_GAP;
        }
        return x;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        if (!ProfileHandler.isBusy() && (ProfileHandler.getRevision() != this.listedRevision)) {
            this.refreshProfiles(null);
        }
    }

    @Override
    public void renderLateBody(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        this.dropIndicator.renderOverlay(graphics, this.field_22789, this.field_22790, this.isFileDraggedOver());
        this.taskOverlay.render(graphics, mouseX, mouseY, partial, this.field_22789, this.field_22790,
                ProfileTasks.getCurrentTask(), ProfileHandler.isSwitching());
    }

    private boolean isFileDraggedOver() {
        // Returns false during a running task, so no drop overlay is shown while a drop could not
        // be handled; it also needs the last drag position to be over this window.
        if (!FileDragTracker.isDragging() || ProfileHandler.isBusy()) return false;
        PiPWindow window = this.getWindow();
        FileDragTracker.Position position = FileDragTracker.getLastGuiPosition();
        return (window != null) && (position != null)
                && PiPWindowHandler.INSTANCE.canMouseReachWindow(window, position.x(), position.y());
    }

    /**
     * Passing null hides the renderer. Otherwise it adds the renderer once, rebuilds and restyles
     * it only when the bounds change, and sets the text again (scrolling to the top) on a rebuild
     * or a text change. Unchanged frames therefore keep the reader's scroll position.
     */
    private void updateDescription(@Nullable String text, float x, float y, float width, float height) {
        if (text == null) {
            if (this.shownDescription != null) {
                this.method_37066(this.descriptionRenderer);
                this.shownDescription = null;
            }
            return;
        }

        if (this.shownDescription == null) {
            this.method_37063(this.descriptionRenderer);
        }

        float[] bounds = new float[]{x, y, width, height};
        boolean rebuilt = !Arrays.equals(bounds, this.descriptionBounds);
        if (rebuilt) {
            this.descriptionBounds = bounds;
            this.descriptionRenderer.rebuild(x, y, width, height);
            // Styling is applied again after each rebuild.
            this.styleDescriptionRenderer();
        }

        if (rebuilt || !text.equals(this.shownDescription)) {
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
        // Only links that ProfileMetadata.parseWebUri turns into a non-null value are kept as
        // hyperlinks.
        this.descriptionRenderer.getMarkdownRenderer().setHyperlinkFilter(link -> ProfileMetadata.parseWebUri(link) != null);
    }

    private void rebuildListEntries() {
        // One entry per profile in list order, with the previous selection marked, and a drop-hint
        // entry always added last.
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

    void refreshProfiles(@Nullable String selectId) {
        // The previous stats requests are forgotten so stats are requested again, while already
        // stored results stay in the map.
        this.profiles = ProfileHandler.getProfiles();
        this.listedRevision = ProfileHandler.getRevision();
        this.statsRequested.clear();

        // Selection order: the requested id if it still exists, otherwise the previous selection
        // if it still exists, otherwise the first profile, otherwise nothing when the list is
        // empty.
        String targetId = (selectId != null) ? selectId : this.selectedId;
        this.selectedId = null;
        for (Profile profile : this.profiles) {
            if (profile.getId().equals(targetId)) {
                this.selectedId = targetId;
            }
        }
        if ((this.selectedId == null) && !this.profiles.isEmpty()) {
            this.selectedId = this.profiles.get(0).getId();
        }

        // listArea is null only when this runs from the constructor, before method_25426 has
        // created the list.
        if (this.listArea != null) {
            float scroll = this.listArea.verticalScrollBar.getScroll();
            this.rebuildListEntries();
            this.listArea.verticalScrollBar.setScroll(scroll);
            // Only an explicitly requested selection is scrolled into view; a plain reload keeps
            // the user's scroll position.
            if (selectId != null) {
                this.scrollToSelected();
            }
        }
    }

    /**
     * Drops all icon textures and stats, so both are loaded again on demand.
     */
    void clearCaches() {
        this.iconCache.clear();
        this.stats.clear();
        this.statsRequested.clear();
    }

    void invalidateIcon(@NotNull Profile profile) {
        this.iconCache.invalidate(profile.getIconFile());
    }

    /**
     * Removing the id from both collections lets the next render start a new computation for that
     * profile.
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
        // An empty metadata title falls back to the localized "fancymenu.profiles.untitled" text.
        String title = profile.metadata().getTitle();
        return title.isEmpty() ? class_1074.method_4662("fancymenu.profiles.untitled") : title;
    }

    @Nullable
    Profile getSelectedProfile() {
        if (this.selectedId == null) return null;
        for (Profile profile : this.profiles) {
            if (profile.getId().equals(this.selectedId)) return profile;
        }
        return null;
    }

    void onEntrySelected(@NotNull Profile profile) {
        this.selectedId = profile.getId();
    }

    /**
     * Shared guard for the button, the context menu and the keyboard: no loading during a running
     * task or of the profile that is already active.
     */
    void loadProfile(@NotNull Profile profile) {
        if (ProfileHandler.isBusy() || profile.active()) return;
        this.actions.load(profile);
    }

    void openProfileContextMenu(@NotNull Profile profile) {
        // No context menu opens while a task is running.
        if (ProfileHandler.isBusy()) return;
        ContextMenuHandler.INSTANCE.setAndOpenAtMouse(this.buildProfileMenu(profile));
    }

    @NotNull
    private ContextMenu buildProfileMenu(@NotNull Profile profile) {
        ContextMenu menu = new ContextMenu();
        menu.addClickableEntry("load", class_2561.method_43471("fancymenu.profiles.load"), (cm, e) -> {
            cm.closeMenu();
            this.loadProfile(profile);
        }).setIsActiveSupplier((cm, e) -> !profile.active() && !ProfileHandler.isBusy()).setIcon(MaterialIcons.PLAY_ARROW);
        menu.addClickableEntry("edit", class_2561.method_43471("fancymenu.profiles.edit"), (cm, e) -> {
            cm.closeMenu();
            this.actions.edit(profile);
        }).setIcon(MaterialIcons.EDIT);
        menu.addClickableEntry("export", class_2561.method_43471("fancymenu.profiles.export"), (cm, e) -> {
            cm.closeMenu();
            this.actions.export(profile);
        }).setIcon(MaterialIcons.IOS_SHARE);
        menu.addSeparatorEntry("separator_after_main_actions");
        menu.addClickableEntry("duplicate", class_2561.method_43471("fancymenu.profiles.duplicate"), (cm, e) -> {
            cm.closeMenu();
            this.actions.duplicate(profile);
        }).setTooltipSupplier((cm, e) -> UITooltip.of(class_2561.method_43471("fancymenu.profiles.duplicate.desc")))
                .setIcon(MaterialIcons.CONTENT_COPY);
        menu.addClickableEntry("open_folder", class_2561.method_43471("fancymenu.profiles.open_folder"), (cm, e) -> {
            cm.closeMenu();
            this.actions.openFolder(profile);
        }).setIcon(MaterialIcons.FOLDER_OPEN);
        menu.addSeparatorEntry("separator_before_delete");
        menu.addClickableEntry("delete", class_2561.method_43471("fancymenu.profiles.delete"), (cm, e) -> {
            cm.closeMenu();
            this.actions.delete(profile);
        }).setIsActiveSupplier((cm, e) -> !profile.active()).setTooltipSupplier((cm, e) -> profile.active()
                ? UITooltip.of(class_2561.method_43471("fancymenu.profiles.delete.active")) : null)
                .setIcon(MaterialIcons.DELETE);
        return menu;
    }

    /**
     * Scrolls the list so the selected entry is fully visible, assuming each entry is 40 tall.
     * Example: total scroll height 400, scroll 0.5 and inner height 160 give a visible range of
     * 200 to 360. Entry 2 (top 80) scrolls to 80 / 400 = 0.2, entry 9 (bottom 400) scrolls to (400
     * - 160) / 400 = 0.6, and entries already in range leave the scroll unchanged.
     */
    private void scrollToSelected() {
        List<ScrollAreaEntry> entries = this.listArea.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            if (!(entries.get(i) instanceof ProfileListEntry entry) || !entry.profile.getId().equals(this.selectedId)) continue;
            float totalScroll = this.listArea.getTotalScrollHeight();
            // A list that does not scroll has nothing to adjust, which also prevents division by
            // zero below.
            if (totalScroll <= 0) return;
            float entryTop = i * 40;
            float visibleTop = totalScroll * this.listArea.verticalScrollBar.getScroll();
            float visibleBottom = visibleTop + this.listArea.getInnerHeight();
            if (entryTop < visibleTop) {
                this.listArea.verticalScrollBar.setScroll(entryTop / totalScroll);
            } else if (entryTop + 40 > visibleBottom) {
                this.listArea.verticalScrollBar.setScroll(Math.min(1, (entryTop + 40 - this.listArea.getInnerHeight()) / totalScroll));
            }
            return;
        }
    }

    /**
     * Moves the selection by direction and clamps it to the first and last profile. If the current
     * id is not found the index counts as 0, so moving down then selects the second profile.
     */
    private void moveSelection(int direction) {
        if (this.profiles.isEmpty()) return;
        int index = 0;
        for (int i = 0; i < this.profiles.size(); i++) {
            if (this.profiles.get(i).getId().equals(this.selectedId)) index = i;
        }
        index = Math.max(0, Math.min(this.profiles.size() - 1, index + direction));
        this.selectedId = this.profiles.get(index).getId();
        for (ScrollAreaEntry entry : this.listArea.getEntries()) {
            if (entry instanceof ProfileListEntry profileEntry && profileEntry.profile.getId().equals(this.selectedId)) {
                entry.setSelected(true);
            }
        }
        this.scrollToSelected();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Any click dismisses a rejected-drop hint.
        this.dropIndicator.dismissRejected();
        if (this.taskOverlay.mouseClicked(mouseX, mouseY, button, ProfileHandler.isBusy())) return true;
        if (this.detailsPanel.mouseClicked(mouseX, mouseY, button)) return true;
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        this.dropIndicator.dismissRejected();
        // Navigation and shortcut keys are ignored during a running task and fall through to the
        // default key handling.
        if (!ProfileHandler.isBusy()) {
            if (keyCode == 265) { // up
                this.moveSelection(-1);
                return true;
            }
            if (keyCode == 264) { // down
                this.moveSelection(1);
                return true;
            }
            Profile selected = this.getSelectedProfile();
            // Either of these two key codes loads the selection; loadProfile itself ignores an
            // already active profile.
            if ((selected != null) && ((keyCode == 257) || (keyCode == 335))) {
                this.loadProfile(selected);
                return true;
            }
            // This key deletes the selection only when it is not the active profile, as the delete
            // button does.
            if ((selected != null) && (keyCode == 261) && !selected.active()) {
                this.actions.delete(selected);
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDeltaY) {
        // Scroll events are consumed but ignored during a running task.
        if (ProfileHandler.isBusy()) return true;
        // Events right of the list column and at or below the description box scroll the
        // description; all others scroll the list.
        if ((this.shownDescription != null) && (mouseY >= this.descriptionBoxY) && (mouseX > MARGIN + LIST_WIDTH)) {
            return this.descriptionRenderer.method_25401(mouseX, mouseY, scrollDeltaY);
        }
        return this.listArea.method_25401(mouseX, mouseY, scrollDeltaY);
    }

    @Override
    public void method_29638(@NotNull List<Path> paths) {
        for (Path path : paths) {
            if (ProfileArchive.hasArchiveExtension(path)) {
                this.actions.importArchive(path);
                return;
            }
        }
        if (!paths.isEmpty()) {
            this.dropIndicator.showRejected();
            UISounds.playDefaultBeep();
        }
    }

    @Override
    public void onScreenClosed() {
        this.iconCache.clear();
        // openInstance is cleared only if it still refers to this body.
        if (openInstance == this) openInstance = null;
    }

    @Override
    public void onWindowClosedExternally() {
        this.onScreenClosed();
    }

    @NotNull
    List<Profile> getProfiles() {
        // Returns the current snapshot itself, not a copy.
        return this.profiles;
    }

    boolean isOpen() {
        // True only while this body's window is still in PiPWindowHandler's list of open windows.
        PiPWindow window = this.getWindow();
        return (window != null) && PiPWindowHandler.INSTANCE.getOpenWindows().contains(Objects.requireNonNull(window));
    }
}
