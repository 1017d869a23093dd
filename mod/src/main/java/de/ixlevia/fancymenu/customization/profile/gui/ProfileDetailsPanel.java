/*
 * Draws a profile's detail block and returns its bottom Y so the caller can place content below
 * it. The block has the icon on the left and, to its right, a bold title with an optional version
 * pill, an author line and a stats line, with wrapping link chips underneath. Each render call
 * lays out the chips list again, and mouseClicked hit-tests that same list, so clicks only reach
 * chips placed by the most recent render. Hovering a chip shows a pointing-hand cursor and its URL
 * as a tooltip, and a left click opens the URL.
 */
package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.customization.profile.Profile;
import de.ixlevia.fancymenu.customization.profile.ProfileMetadata;
import de.ixlevia.fancymenu.customization.profile.ProfileTasks;
import de.ixlevia.fancymenu.util.WebUtils;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.cursor.CursorHandler;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.TooltipHandler;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Details panel of the Profile Manager: large icon, title plus version badge, author line,
 * the stats line and the clickable link chips. Also handles opening links on click.
 */
final class ProfileDetailsPanel {

    /**
     * Edge length of the square icon, which also sets the block's minimum height, since the bottom
     * is y + ICON_SIZE when no chips are laid out.
     */
    static final int ICON_SIZE = 64;

    private static final float CHIP_HEIGHT = 18.0F;
    private static final float CHIP_GAP = 5.0F;
    private static final float CHIP_ICON_SIZE = 11.0F;
    /**
     * Chips that would need a fourth row are dropped rather than drawn.
     */
    private static final int MAX_CHIP_ROWS = 3;

    private final @NotNull ManageProfilesWindowBody manager;
    /**
     * Rebuilt on each layoutChips call and holds only the chips that fit, with the positions later
     * used for hover and click tests.
     */
    private final @NotNull List<Chip> chips = new ArrayList<>();

    ProfileDetailsPanel(@NotNull ManageProfilesWindowBody manager) {
        this.manager = manager;
    }

    /**
     * Renders the details of the given profile starting at the given top position.
     *
     * @return the Y position right below the rendered content.
     */
    float render(@NotNull GuiGraphicsExtractor graphics, @NotNull Profile profile, @Nullable ProfileTasks.ProfileStats stats,
                 float x, float y, float width, int mouseX, int mouseY) {

        ProfileMetadata metadata = profile.metadata();

        // Icon
        ProfileUiRendering.renderProfileIcon(graphics, this.manager.getIcon(profile), metadata.getTitle(), profile.getId(),
                x, y, ICON_SIZE);

        float textX = x + ICON_SIZE + 12.0F;
        // The text column starts 12 px right of the icon, and its width is floored at 20 so
        // trimming still gets a positive budget when the panel is narrower than the icon.
        float textWidth = Math.max(20.0F, (x + width) - textX);

        float titleSize = UIBase.getUITextSizeLarge();
        float textSize = UIBase.getUITextSizeNormal();
        float smallSize = UIBase.getUITextSizeSmall();

        float titleHeight = UIBase.getUITextHeight(titleSize);
        // Measured at the normal text size, matching the author line that this height spaces.
        float smallHeight = UIBase.getUITextHeight(textSize);
        float versionHeight = UIBase.getUITextHeight(smallSize);

        // Title + version badge
        Component versionText = metadata.getVersion().isEmpty()
                ? null
                : Component.literal(I18n.get("fancymenu.profiles.version", metadata.getVersion()));
        float pillHeight = versionHeight + 4.0F;
        // The badge width includes an 8 px gap and is taken out of the title's budget so the two
        // share one line; for example, textWidth 200 and a 40 px pill reserve 48, leaving 152 for
        // the title, never less than 10.
        float badgeWidth = (versionText != null) ? (ProfileUiRendering.getPillWidth(versionText, pillHeight) + 8.0F) : 0.0F;
        String title = ProfileUiRendering.trimToWidth(this.manager.getDisplayTitle(profile), Math.max(10.0F, textWidth - badgeWidth), titleSize);
        Component titleComponent = Component.literal(title).withStyle(Style.EMPTY.withBold(true));
        float lineY = y + 2.0F;
        UIBase.renderText(graphics, titleComponent, textX, lineY, ProfileUiRendering.getTextColor(), titleSize);

        if (versionText != null) {
            // The badge follows the trimmed title's real width, not the reserved space, so a short
            // title pulls the badge left.
            float badgeX = textX + UIBase.getUITextWidth(titleComponent, titleSize) + 8.0F;
            float badgeY = lineY + (titleHeight - pillHeight) / 2.0F; // Center on the resolved title text
            ProfileUiRendering.renderPill(graphics, versionText, badgeX, badgeY, pillHeight, ProfileUiRendering.getDimTextColor(),
                    ProfileUiRendering.getSecondaryAreaColor());
        }

        lineY += titleHeight + 5.0F;

        // Authors
        String authors = metadata.getAuthorsAsString();
        // With no authors the line is skipped and lineY does not advance, so the stats line moves
        // up into its place.
        if (!authors.isEmpty()) {
            String byAuthors = ProfileUiRendering.trimToWidth(I18n.get("fancymenu.profiles.by_authors", authors), textWidth, textSize);
            UIBase.renderText(graphics, Component.literal(byAuthors), textX, lineY, ProfileUiRendering.getDimTextColor(), textSize);
            lineY += smallHeight + 4.0F;
        }

        // Stats line
        if (stats != null) {
            // The stats line does not advance lineY, because nothing after it is placed by lineY.
            String statsText = I18n.get("fancymenu.profiles.stats", stats.layoutCount(), ProfileUiRendering.formatBytes(stats.sizeBytes()));
            UIBase.renderText(graphics, Component.literal(ProfileUiRendering.trimToWidth(statsText, textWidth, smallSize)),
                    textX, lineY, ProfileUiRendering.getDimTextColor(), smallSize);
        }

        // Chips are placed 12 px below the icon's bottom, whatever the height of the text lines.
        float contentBottom = y + ICON_SIZE;

        // Link chips
        this.layoutChips(metadata, x, contentBottom + 12.0F, width);
        boolean hasChips = !this.chips.isEmpty();
        for (Chip chip : this.chips) {
            this.renderChip(graphics, chip, mouseX, mouseY);
        }
        if (hasChips) {
            // Rows are filled in order, so the last chip sits on the lowest row and its y plus
            // CHIP_HEIGHT is the block bottom.
            Chip last = this.chips.get(this.chips.size() - 1);
            contentBottom = last.y + CHIP_HEIGHT;
        }

        return contentBottom;

    }

    private void layoutChips(@NotNull ProfileMetadata metadata, float startX, float startY, float maxWidth) {

        // Clearing first keeps chips from the previous layout out of rendering and click tests.
        this.chips.clear();

        // Build chip candidates in display order
        List<Chip> candidates = new ArrayList<>();
        for (ProfileMetadata.Link link : metadata.getLinks()) {
            Component label = link.label().isEmpty() ? ProfileUiRendering.getLinkTypeName(link.type()) : Component.literal(link.label());
            candidates.add(new Chip(ProfileUiRendering.getLinkIcon(link.type()), label, link.url()));
        }
        // The issue tracker chip always comes after every metadata link.
        if (metadata.getIssueTrackerUrl() != null) {
            candidates.add(new Chip(MaterialIcons.BUG_REPORT, Component.translatable("fancymenu.profiles.links.report_issue"), metadata.getIssueTrackerUrl()));
        }

        float x = startX;
        float y = startY;
        int row = 0;
        float fontSize = UIBase.getUITextSizeSmall();

        for (Chip chip : candidates) {
            // Trim over-long labels before measuring the chip width
            chip.displayLabel = ProfileUiRendering.trimToWidth(chip.label.getString(), maxWidth - 40.0F, fontSize);

            float labelWidth = UIBase.getUITextWidth(chip.displayLabel, fontSize);
            // Chip width is label plus 33: an 8 px left pad, an 11 px icon, a 5 px gap and a 9 px
            // right pad. A 60 px label gives 93, and trimming to maxWidth - 40 keeps a single chip
            // narrower than the row.
            chip.width = 8.0F + CHIP_ICON_SIZE + 5.0F + labelWidth + 9.0F;

            // A chip wraps only when it is not first in its row. With maxWidth 200 and 93 px
            // chips, the second sits at 98 and ends at 191, while the third would end at 289 and
            // moves to a new row.
            if (x > startX && (x + chip.width) > (startX + maxWidth)) {
                // Wrap to next row
                x = startX;
                y += CHIP_HEIGHT + CHIP_GAP;
                row++;
                // Rows are counted from zero, so reaching 3 means a fourth row, and the loop
                // stops, discarding the remaining candidates.
                if (row >= MAX_CHIP_ROWS) {
                    break;
                }
            }

            chip.x = x;
            chip.y = y;
            this.chips.add(chip);

            x += chip.width + CHIP_GAP;
        }

    }

    private void renderChip(@NotNull GuiGraphicsExtractor graphics, @NotNull Chip chip, int mouseX, int mouseY) {

        boolean hovered = chip.isHovered(mouseX, mouseY);

        // A radius of half the height gives fully rounded ends.
        float rounding = CHIP_HEIGHT / 2.0F; // Pill shape
        UIBase.renderRoundedRect(graphics, chip.x, chip.y, chip.width, CHIP_HEIGHT,
                rounding, rounding, rounding, rounding,
                hovered ? ProfileUiRendering.getHoverColor() : ProfileUiRendering.getSecondaryAreaColor());

        int contentColor = hovered ? ProfileUiRendering.getTextColor() : ProfileUiRendering.getDimTextColor();
        // The icon is centred vertically: (18 - 11) / 2 = 3.5 px from the top.
        chip.icon.render(graphics, chip.x + 8.0F, chip.y + (CHIP_HEIGHT - CHIP_ICON_SIZE) / 2.0F,
                CHIP_ICON_SIZE, CHIP_ICON_SIZE, contentColor);

        float fontSize = UIBase.getUITextSizeSmall();
        // The label's x offset repeats the left pad, icon and gap from the width formula in
        // layoutChips.
        UIBase.renderText(graphics, Component.literal(chip.displayLabel),
                chip.x + 8.0F + CHIP_ICON_SIZE + 5.0F, chip.y + (CHIP_HEIGHT - UIBase.getUITextHeight(fontSize)) / 2.0F,
                contentColor, fontSize);

        if (hovered) {
            CursorHandler.setClientTickCursor(CursorHandler.CURSOR_POINTING_HAND);
            // Both the cursor and the tooltip are requested from inside render, so they are
            // renewed on each frame the pointer stays over the chip.
            TooltipHandler.INSTANCE.addRenderTickTooltip(UITooltip.of(Component.literal(chip.url)), () -> true);
        }

    }

    /**
     * Opens the clicked link chip in the browser.
     */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 opens links, and any other button is reported as not handled.
        if (button != 0) return false;
        for (Chip chip : this.chips) {
            // Uses the positions from the last render, and the first chip hit wins.
            if (chip.isHovered(mouseX, mouseY)) {
                WebUtils.openWebLink(chip.url);
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs a link's fixed icon, label and URL with layout fields that layoutChips writes before
     * the chip is drawn or hit-tested.
     */
    private static final class Chip {

        private final @NotNull MaterialIcon icon;
        private final @NotNull Component label;
        private final @NotNull String url;

        /**
         * Empty until layoutChips sets it to the label trimmed to the row width.
         */
        private @NotNull String displayLabel = "";
        private float x;
        private float y;
        private float width;

        private Chip(@NotNull MaterialIcon icon, @NotNull Component label, @NotNull String url) {
            this.icon = icon;
            this.label = label;
            this.url = url;
        }

        private boolean isHovered(double mouseX, double mouseY) {
            return UIBase.isXYInArea(mouseX, mouseY, this.x, this.y, this.width, CHIP_HEIGHT);
        }

    }

}
