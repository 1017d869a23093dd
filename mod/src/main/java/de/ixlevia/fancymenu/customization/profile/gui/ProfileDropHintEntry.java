/*
 * A non-interactive row in the profile scroll area showing a download icon in a rounded square
 * beside a two-line hint. While FileDragTracker reports a drag, the icon, border and title switch
 * to the accent color and the square gets a faint fill. The constructor turns off selection,
 * clicking, the click sound and both background colors, and onClick does nothing.
 */
package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.util.input.FileDragTracker;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Entry of the profile scroll area that tells the user that files can be dropped onto
 * the window and gets highlighted while a file is dragged.
 */
class ProfileDropHintEntry extends ScrollAreaEntry {

    private static final int ICON_SLOT_SIZE = 28;
    private static final float ICON_SIZE = 16.0F;
    private static final int PADDING = 6;

    ProfileDropHintEntry(@NotNull ScrollArea parent) {
        // Height is the icon slot plus padding above and below: 28 + 2 * 6 = 40.
        super(parent, 100, ICON_SLOT_SIZE + (PADDING * 2));
        this.setSelectable(false);
        this.setClickable(false);
        this.setPlayClickSound(false);
        // No background color is set for either the normal or the hover state.
        this.setBackgroundColorNormal(null);
        this.setBackgroundColorHover(null);
    }

    @Override
    public void renderEntry(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {

        // The drag state is read on every frame, so the highlight follows drags without any event
        // handling.
        boolean highlighted = FileDragTracker.isDragging();
        int color = highlighted ? ProfileUiRendering.getAccentColor() : ProfileUiRendering.getDimTextColor();

        // Square border + download arrow slot
        float slotX = this.x + PADDING;
        // Centres the slot vertically; at height 40 it sits 6 px below the top.
        float slotY = this.y + ((this.height - ICON_SLOT_SIZE) / 2.0F);
        float rounding = UIBase.getInterfaceCornerRoundingRadius();
        if (highlighted) {
            UIBase.renderRoundedRect(graphics, slotX, slotY, ICON_SLOT_SIZE, ICON_SLOT_SIZE,
                    rounding, rounding, rounding, rounding, ProfileUiRendering.withAlpha(color, 0.12F));
        }
        // The border is drawn at half alpha when idle and at full alpha during a drag.
        UIBase.renderRoundedBorder(graphics, slotX, slotY, slotX + ICON_SLOT_SIZE, slotY + ICON_SLOT_SIZE,
                1.0F, rounding, rounding, rounding, rounding, ProfileUiRendering.withAlpha(color, highlighted ? 1.0F : 0.5F));
        // The icon is centred in the slot: (28 - 16) / 2 = 6 px in from each side.
        MaterialIcons.DOWNLOAD.render(graphics, slotX + (ICON_SLOT_SIZE - ICON_SIZE) / 2.0F,
                slotY + (ICON_SLOT_SIZE - ICON_SIZE) / 2.0F, ICON_SIZE, ICON_SIZE, color);

        float textX = slotX + ICON_SLOT_SIZE + 8.0F;
        // Text runs to the right edge minus the padding and a 4 px margin, floored at 10 px.
        float textWidth = Math.max(10.0F, (this.x + this.width - PADDING - 4.0F) - textX);

        float titleSize = UIBase.getUITextSizeNormal();
        float descSize = UIBase.getUITextSizeSmall();
        float totalTextHeight = UIBase.getUITextHeight(titleSize) + 2.0F + UIBase.getUITextHeight(descSize);
        // Both text lines and the 2 px gap between them are centred as one block.
        float textY = this.y + ((this.height - totalTextHeight) / 2.0F);

        UIBase.renderText(graphics, Component.literal(ProfileUiRendering.trimToWidth(I18n.get("fancymenu.profiles.drop.hint"), textWidth, titleSize)),
                textX, textY, color, titleSize);
        // The description stays dim in both states, and only the title follows the highlight
        // color.
        UIBase.renderText(graphics, Component.literal(ProfileUiRendering.trimToWidth(I18n.get("fancymenu.profiles.drop.hint.desc"), textWidth, descSize)),
                textX, textY + UIBase.getUITextHeight(titleSize) + 2.0F, ProfileUiRendering.getDimTextColor(), descSize);

    }

    @Override
    public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button) {
        // Not clickable
    }

}
