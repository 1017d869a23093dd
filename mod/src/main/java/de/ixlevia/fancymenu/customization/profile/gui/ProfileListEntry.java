/*
 * Draws one profile row in a scroll list and turns mouse clicks on it into calls on the owning
 * manage window body. Rendering places an icon on the left, an optional active badge on the right,
 * and a vertically centred title and subtitle between them, each trimmed to the remaining width.
 * Every left or right click reports the selection to the manager. A right click also opens the
 * context menu, and a quick second left click loads the profile unless it is already active. The
 * click timestamp is the only state that changes after construction.
 */
package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.customization.profile.Profile;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.NotNull;

/** A single profile row in the manage window's list. */
class ProfileListEntry extends ScrollAreaEntry {

    /**
     * Row height passed to the superclass; the icon, the badge and the text block are each centred
     * vertically within it.
     */
    static final int HEIGHT = 40;
    private static final int ICON_SIZE = 28;
    private static final int PADDING = 6;
    /**
     * Largest gap between two left clicks on this entry for the second one to count as a double
     * click.
     */
    private static final long DOUBLE_CLICK_MS = 400L;
    private static final float BADGE_HEIGHT = 12.0F;

    @NotNull
    final Profile profile;
    @NotNull
    private final ManageProfilesWindowBody manager;
    @NotNull
    private final Component activeBadge = Component.translatable("fancymenu.profiles.active");
    /**
     * Time of the last left click. It is reset to 0 after a double click, so a third quick click
     * starts a new pair instead of firing again.
     */
    private long lastClickTime = 0L;

    ProfileListEntry(@NotNull ScrollArea parent, @NotNull Profile profile, @NotNull ManageProfilesWindowBody manager) {
        super(parent, 100, HEIGHT);
        this.profile = profile;
        this.manager = manager;
        this.playClickSound = false;
    }

    @Override
    public void renderEntry(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {

        float iconX = this.x + PADDING;
        // With HEIGHT 40 and ICON_SIZE 28 this gives (40 - 28) / 2 = 6, so the icon sits 6 units
        // below the row top.
        float iconY = this.y + (this.height - ICON_SIZE) / 2.0F;
        ProfileUiRendering.renderProfileIcon(graphics, this.manager.getIcon(this.profile), this.profile.metadata().getTitle(), this.profile.getId(), iconX, iconY, ICON_SIZE);

        float textX = iconX + ICON_SIZE + 8.0F;
        // Right limit for the text. For an active profile the badge width is subtracted first, the
        // badge is drawn at that reduced edge, and PADDING is then subtracted as a gap before the
        // text.
        float rightEdge = this.x + this.width - PADDING - 4.0F;
        if (this.profile.active()) {
            float badgeWidthScaled = ProfileUiRendering.getPillWidth(this.activeBadge, BADGE_HEIGHT);
            rightEdge -= badgeWidthScaled;
            ProfileUiRendering.renderPill(graphics, this.activeBadge, rightEdge, this.y + (this.height - BADGE_HEIGHT) / 2.0F, BADGE_HEIGHT, ProfileUiRendering.getSuccessColor(), ProfileUiRendering.withAlpha(ProfileUiRendering.getSuccessColor(), 0.16F));
            rightEdge -= PADDING;
        }
        // The floor of 10 keeps a positive width for trimming even when the badge leaves almost no
        // room.
        float textWidth = Math.max(10.0F, rightEdge - textX);

        String title = this.manager.getDisplayTitle(this.profile);
        String subtitle = this.getSubtitle();
        float titleSize = UIBase.getUITextSizeNormal();
        float subtitleSize = UIBase.getUITextSizeSmall();
        float titleScaledHeight = UIBase.getUITextHeight(titleSize);
        float subtitleScaledHeight = UIBase.getUITextHeight(subtitleSize);
        // The 2-unit gap is counted only when a subtitle exists, so a title on its own is centred
        // by itself.
        float blockHeight = subtitle.isEmpty() ? titleScaledHeight : titleScaledHeight + 2.0F + subtitleScaledHeight;
        float titleY = this.y + (this.height - blockHeight) / 2.0F;

        // The title is bold only while the profile is active.
        Component titleComponent = Component.literal(ProfileUiRendering.trimToWidth(title, textWidth, titleSize)).withStyle(Style.EMPTY.withBold(this.profile.active()));
        UIBase.renderText(graphics, titleComponent, textX, titleY, ProfileUiRendering.getTextColor(), titleSize);
        if (!subtitle.isEmpty()) {
            UIBase.renderText(graphics, Component.literal(ProfileUiRendering.trimToWidth(subtitle, textWidth, subtitleSize)), textX, titleY + titleScaledHeight + 2.0F, ProfileUiRendering.getDimTextColor(), subtitleSize);
        }

    }

    /** Returns the "by AUTHORS" line, falls back to the version, or an empty line. */
    @NotNull
    private String getSubtitle() {
        String authors = this.profile.metadata().getAuthorsAsString();
        if (!authors.isEmpty()) {
            return I18n.get("fancymenu.profiles.by_authors", authors);
        }
        String version = this.profile.metadata().getVersion();
        if (!version.isEmpty()) {
            return I18n.get("fancymenu.profiles.version", version);
        }
        return "";
    }

    @Override
    public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int buttonCode) {

        // A right click (button 1) selects the row and opens the context menu without touching the
        // double-click timer.
        if (buttonCode == 1) {
            this.setSelected(true);
            this.manager.onEntrySelected(this.profile);
            this.manager.openProfileContextMenu(this.profile);
            return;
        }

        // Buttons other than left and right are ignored.
        if (buttonCode != 0) {
            return;
        }

        long now = System.currentTimeMillis();
        // Example: clicks at 1000 and 1300 ms are 300 ms apart, which is less than 400, so the
        // second is a double click and lastClickTime goes back to 0.
        boolean doubleClick = now - this.lastClickTime < DOUBLE_CLICK_MS;
        this.lastClickTime = doubleClick ? 0L : now;
        this.manager.onEntrySelected(this.profile);
        // Selection is reported on every left click. Loading happens only on a double click, and
        // never for the profile that is already active.
        if (doubleClick && !this.profile.active()) {
            this.manager.loadProfile(this.profile);
        }

    }

}
