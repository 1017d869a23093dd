/*
 * Draws a full-window overlay: a dimmed backdrop plus an inset rounded zone with an icon, title
 * and description. It shows either while a file is dragged (accent color, bobbing download icon)
 * or briefly after showRejected (error color, block icon). The drag alpha is stepped on each
 * renderOverlay call by the time since the previous call. The rejected alpha comes from the stored
 * start and end times, and renderOverlay must run every frame for the fades to progress. A new
 * drag cancels the rejected indicator, dismissRejected shortens it to one fade, and with
 * animations off both switch instantly.
 */
package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.NotNull;

/**
 * Drop-zones shown over the Profile Manager while a file is dragged over or right after a file
 * drop was rejected.
 */
final class ProfileDropIndicator {

    /**
     * Length of each fade in or out, and the delay dismissRejected leaves before hiding.
     */
    private static final long FADE_MS = 120L;
    /**
     * Total visible time of the rejected indicator, fades included.
     */
    private static final long REJECTED_SHOW_MS = 2400L;
    private static final float ZONE_INSET = 10.0F;
    private static final float ICON_SIZE = 32.0F;
    private static final float BACKDROP_OPACITY = 0.96F;
    private static final float ICON_BOB_HEIGHT = 2.0F;
    private static final long ICON_BOB_PERIOD_MS = 1200L;

    /**
     * Opacity of the drag zone, kept between 0 and 1.
     */
    private float dragAlpha = 0.0F;
    /**
     * -1 means no frame has been drawn yet.
     */
    private long lastFrameMs = -1L;
    private long rejectedSinceMs = -1L;
    /**
     * -1 means no rejected indicator is active.
     */
    private long rejectedUntilMs = -1L;

    /**
     * Renders the drop-zone overlays over the whole window area.
     *
     * @param fileDraggedOver whether a file is currently dragged over the window.
     */
    void renderOverlay(@NotNull GuiGraphicsExtractor graphics, float windowWidth, float windowHeight, boolean fileDraggedOver) {

        long now = System.currentTimeMillis();
        // The first call uses a delta of 0, so no stale time jumps the fade.
        long frameDelta = (this.lastFrameMs < 0L) ? 0L : (now - this.lastFrameMs);
        this.lastFrameMs = now;

        if (fileDraggedOver) {
            // A new drag supersedes a previous drop's rejection indicator
            this.rejectedUntilMs = -1L;
        }

        // Fade the drag zone in/out
        float step = UIBase.shouldPlayAnimations() ? ((float) frameDelta / (float) FADE_MS) : 1.0F;
        // At a 16 ms frame the step is 16 / 120, about 0.13, so a full fade takes about 8 frames;
        // with animations off the step is 1 and the zone snaps on or off.
        this.dragAlpha = fileDraggedOver ? Math.min(1.0F, this.dragAlpha + step) : Math.max(0.0F, this.dragAlpha - step);

        float rejectedAlpha = this.getRejectedAlpha(now);
        // The backdrop is drawn once, at the stronger of the two alphas, and nothing is drawn when
        // both are zero.
        float backdropAlpha = Math.max(this.dragAlpha, rejectedAlpha);
        if (backdropAlpha <= 0.0F) {
            return;
        }

        // Dim the whole window area so the drop zone stands out
        UIBase.fillF(graphics, 0.0F, 0.0F, windowWidth, windowHeight,
                ProfileUiRendering.withAlpha(UIBase.getUITheme().ui_interface_background_color.getColorInt(), BACKDROP_OPACITY * backdropAlpha));

        // Drag hover indicator
        if (this.dragAlpha > 0.0F) {
            // A sine over a 1200 ms period moves the icon up to 2 px each way, with its phase
            // taken from wall-clock time.
            float bob = UIBase.shouldPlayAnimations()
                    ? ((float) Math.sin(((double) (now % ICON_BOB_PERIOD_MS) / (double) ICON_BOB_PERIOD_MS) * Math.PI * 2.0D)) * ICON_BOB_HEIGHT
                    : 0.0F;
            this.renderZone(graphics, windowWidth, windowHeight, this.dragAlpha, ProfileUiRendering.getAccentColor(),
                    MaterialIcons.DOWNLOAD, "fancymenu.profiles.drop.title", "fancymenu.profiles.drop.desc", bob);
        }

        // Rejected indicator
        if (rejectedAlpha > 0.0F) {
            // Drawn after the drag zone, so it lies on top while a fading drag zone is still
            // visible.
            this.renderZone(graphics, windowWidth, windowHeight, rejectedAlpha, ProfileUiRendering.getErrorColor(),
                    MaterialIcons.BLOCK, "fancymenu.profiles.drop.rejected", "fancymenu.profiles.drop.rejected.desc", 0.0F);
        }

    }

    private void renderZone(@NotNull GuiGraphicsExtractor graphics, float windowWidth, float windowHeight, float alpha,
                            int color, @NotNull MaterialIcon icon, @NotNull String titleKey, @NotNull String descKey, float iconOffsetY) {

        // The zone is inset 10 px from every window edge.
        float zoneW = windowWidth - (ZONE_INSET * 2.0F);
        float zoneH = windowHeight - (ZONE_INSET * 2.0F);

        float rounding = UIBase.getInterfaceCornerRoundingRadius();
        UIBase.renderRoundedRect(graphics, ZONE_INSET, ZONE_INSET, zoneW, zoneH,
                rounding, rounding, rounding, rounding, ProfileUiRendering.withAlpha(color, 0.1F * alpha));
        UIBase.renderRoundedBorder(graphics, ZONE_INSET, ZONE_INSET, ZONE_INSET + zoneW, ZONE_INSET + zoneH,
                2.0F, rounding, rounding, rounding, rounding, ProfileUiRendering.withAlpha(color, alpha));

        float titleSize = UIBase.getUITextSizeNormal();
        float descSize = UIBase.getUITextSizeSmall();
        float maxTextWidth = zoneW - 24.0F;
        Component title = Component.literal(ProfileUiRendering.trimToWidth(I18n.get(titleKey), maxTextWidth, titleSize))
                .withStyle(Style.EMPTY.withBold(true));
        Component desc = Component.literal(ProfileUiRendering.trimToWidth(I18n.get(descKey), maxTextWidth, descSize));

        // The icon, title and description form one block that is centred vertically in the window.
        float contentHeight = ICON_SIZE + 10.0F + UIBase.getUITextHeight(titleSize) + 4.0F + UIBase.getUITextHeight(descSize);
        float startY = (windowHeight - contentHeight) / 2.0F;

        // Only the icon takes the bob offset, so the text stays still.
        icon.render(graphics, (windowWidth - ICON_SIZE) / 2.0F, startY + iconOffsetY, ICON_SIZE, ICON_SIZE, ProfileUiRendering.withAlpha(color, alpha));

        float titleY = startY + ICON_SIZE + 10.0F;
        UIBase.renderText(graphics, title, (windowWidth - UIBase.getUITextWidth(title, titleSize)) / 2.0F, titleY,
                ProfileUiRendering.withAlpha(ProfileUiRendering.getTextColor(), alpha), titleSize);
        UIBase.renderText(graphics, desc, (windowWidth - UIBase.getUITextWidth(desc, descSize)) / 2.0F,
                titleY + UIBase.getUITextHeight(titleSize) + 4.0F, ProfileUiRendering.withAlpha(ProfileUiRendering.getDimTextColor(), alpha), descSize);

    }

    /**
     * Shows the rejected-drop indicator for a bit.
     */
    void showRejected() {
        long now = System.currentTimeMillis();
        this.rejectedSinceMs = now;
        this.rejectedUntilMs = now + REJECTED_SHOW_MS;
    }

    /**
     * Lets the rejected indicator fade out right away.
     */
    void dismissRejected() {
        long hideAt = System.currentTimeMillis() + FADE_MS;
        // This only ever shortens the indicator; an inactive indicator (-1) or one ending sooner
        // is left unchanged.
        if (this.rejectedUntilMs > hideAt) {
            this.rejectedUntilMs = hideAt;
        }
    }

    private float getRejectedAlpha(long now) {
        // A value of -1 or a passed end time means the indicator is hidden.
        if ((this.rejectedUntilMs < 0L) || (now >= this.rejectedUntilMs)) {
            return 0.0F;
        }
        if (!UIBase.shouldPlayAnimations()) {
            return 1.0F;
        }
        // The alpha is the smaller of the fade-in and fade-out ramps, clamped to 0 to 1. With a
        // start of 0 and an end of 2400, t = 60 gives 0.5, the middle gives 1, and t = 2340 gives
        // 0.5.
        float fadeIn = (float) (now - this.rejectedSinceMs) / (float) FADE_MS;
        float fadeOut = (float) (this.rejectedUntilMs - now) / (float) FADE_MS;
        return Math.max(0.0F, Math.min(1.0F, Math.min(fadeIn, fadeOut)));
    }

}
