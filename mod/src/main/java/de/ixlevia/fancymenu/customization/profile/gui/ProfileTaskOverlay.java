/*
 * Draws a modal progress card over the profile manage window while a background task or a profile
 * switch runs, and blocks clicks beneath it while shown. The render method is called every frame
 * with the current task. It stores that task for the cancel button's callback, records when the
 * busy state began, and fades in the dim backdrop and the card after a short delay. The card shows
 * a title, then either a filling bar with byte counts and remaining time or a sliding
 * indeterminate bar, and a cancel button while the task can still be cancelled. mouseClicked
 * relies on the caller to say whether the overlay is visible, and forwards clicks to the cancel
 * button.
 */
package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.customization.profile.ProfileTask;
import de.ixlevia.fancymenu.customization.profile.ProfileTaskProgress;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Modal overlay shown over the manage window for the duration of background [ProfileTask]s.
 * After a short delay it dims the window, renders a card with a progress bar and (optionally)
 * a cancel button, and swallows clicks while visible.
 */
final class ProfileTaskOverlay {

    private static final float CARD_WIDTH = 300.0F;
    private static final float BAR_HEIGHT = 6.0F;
    /**
     * How long the busy state must last before anything is drawn, so tasks that finish sooner
     * never show the overlay.
     */
    private static final long SHOW_DELAY_MS = 150L;
    /**
     * Time over which intensity rises from 0 to 1 once the delay has passed.
     */
    private static final long FADE_MS = 150L;

    @NotNull
    private final ExtendedButton cancelButton;
    @Nullable
    private ProfileTask currentTask;
    /** Start of the busy state, or -1 while idle. */
    private long busySinceMs = -1L;

    ProfileTaskOverlay() {
        // The callback reads currentTask when the button is clicked, so it cancels whichever task
        // render last stored.
        this.cancelButton = new ExtendedButton(0, 0, 100, 20, Component.translatable("fancymenu.common_components.cancel"), button -> {
            ProfileTask task = this.currentTask;
            if (task != null) {
                task.cancel();
            }
        });
        UIBase.applyDefaultWidgetSkinTo(this.cancelButton, UIBase.shouldBlur());
    }

    /**
     * Renders the overlay. Must be the LAST widget rendered so it covers the whole window.
     *
     * @param task      the running task, or {@code null} while only the switch pipeline runs
     * @param switching whether a profile switch is in progress (only relevant if {@code task} is null)
     */
    void render(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, int screenWidth, int screenHeight, @Nullable ProfileTask task, boolean switching) {

        // The task is stored before the busy check, so the cancel callback sees null once no task
        // is running.
        this.currentTask = task;
        boolean busy = (task != null) || switching;
        if (!busy) {
            // Going back to -1 makes the next busy period start its delay and fade again from
            // zero.
            this.busySinceMs = -1L;
            return;
        }

        long now = System.currentTimeMillis();
        if (this.busySinceMs < 0L) {
            this.busySinceMs = now;
        }
        // Example: 225 ms after the busy state began, (225 - 150) / 150 gives 0.5. Before 150 ms
        // the value clamps to 0, and from 300 ms on it clamps to 1.
        float intensity = Math.min(1.0F, Math.max(0.0F, (now - this.busySinceMs - SHOW_DELAY_MS) / (float) FADE_MS));
        if (!UIBase.shouldPlayAnimations()) {
            // Without animations the overlay goes straight from hidden to fully shown when the
            // delay ends.
            intensity = (now - this.busySinceMs) >= SHOW_DELAY_MS ? 1.0F : 0.0F;
        }
        if (intensity <= 0.0F) {
            return;
        }

        UIBase.fillF(graphics, 0.0F, 0.0F, screenWidth, screenHeight, ProfileUiRendering.withAlpha(UIBase.getUITheme().ui_interface_background_color.getColorInt(), 0.82F * intensity));

        // The cancel button appears only for a cancellable task whose cancel has not been
        // requested yet, so it goes away after the first request.
        boolean cancellable = (task != null) && task.isCancellable() && !task.getProgress().isCancelRequested();
        float smallTextSize = UIBase.getUITextSizeSmall();
        float normalTextSize = UIBase.getUITextSizeNormal();
        // Adds top padding, title height, gap, bar, gap, status line and bottom padding, plus 28
        // units for the button row when cancellable.
        float cardHeight = 16.0F + UIBase.getUITextHeight(normalTextSize) + 12.0F + BAR_HEIGHT + 8.0F + UIBase.getUITextHeight(smallTextSize) + 16.0F + (cancellable ? 28 : 0);
        // On narrow screens the card keeps a 20-unit margin on each side.
        float cardWidth = Math.min(CARD_WIDTH, screenWidth - 40);
        float cardX = (screenWidth - cardWidth) / 2.0F;
        float cardY = (screenHeight - cardHeight) / 2.0F;

        float radius = UIBase.getInterfaceCornerRoundingRadius();
        UIBase.renderRoundedRect(graphics, cardX, cardY, cardWidth, cardHeight, radius, radius, radius, radius, ProfileUiRendering.withAlpha(ProfileUiRendering.getAreaColor() | 0xFF000000, intensity));
        UIBase.renderRoundedBorder(graphics, cardX, cardY, cardX + cardWidth, cardY + cardHeight, 1.0F, radius, radius, radius, radius, ProfileUiRendering.withAlpha(ProfileUiRendering.getBorderColor(), intensity));

        // The title key comes from the task type's name in lower case, or a fixed switch key when
        // only a switch runs. It is replaced by the cancelling key once a cancel has been
        // requested.
        String titleKey = (task != null) ? "fancymenu.profiles.task." + task.getType().name().toLowerCase(Locale.ROOT) : "fancymenu.profiles.task.switch";
        if ((task != null) && task.getProgress().isCancelRequested()) {
            titleKey = "fancymenu.profiles.task.cancelling";
        }
        Component title = Component.translatable(titleKey).withStyle(Style.EMPTY.withBold(true));
        float contentX = cardX + 16.0F;
        float contentWidth = cardWidth - 32.0F;
        float contentY = cardY + 16.0F;
        UIBase.renderText(graphics, title, contentX, contentY, ProfileUiRendering.withAlpha(ProfileUiRendering.getTextColor(), intensity), normalTextSize);
        contentY += UIBase.getUITextHeight(normalTextSize) + 12.0F;

        ProfileTaskProgress progress = (task != null) ? task.getProgress() : null;
        // With no task, or with a total of zero or fewer bytes, no fraction is known, so the bar
        // animates instead of filling.
        boolean indeterminate = (progress == null) || (progress.getTotalBytes() <= 0L);
        float barRadius = BAR_HEIGHT / 2.0F;
        UIBase.renderRoundedRect(graphics, contentX, contentY, contentWidth, BAR_HEIGHT, barRadius, barRadius, barRadius, barRadius, ProfileUiRendering.withAlpha(ProfileUiRendering.getSecondaryAreaColor() | 0xFF000000, intensity));
        int barFillColor = ProfileUiRendering.withAlpha(ProfileUiRendering.getAccentColor(), intensity);
        if (indeterminate) {
            float fragmentWidth = contentWidth * 0.30F;
            // A fragment 30% as wide as the bar sweeps across it once every 1400 ms. For example,
            // with a width of 200 and offset 0.5, fragmentX = contentX - 60 + 260 * 0.5 = contentX
            // + 70.
            float offset = (now % 1400L) / 1400.0F;
            float fragmentX = contentX - fragmentWidth + (contentWidth + fragmentWidth) * offset;
            // Clipping to the track edges keeps the fragment inside the bar while it slides in and
            // out.
            float clippedFrom = Math.max(contentX, fragmentX);
            float clippedTo = Math.min(contentX + contentWidth, fragmentX + fragmentWidth);
            if (clippedTo > clippedFrom) {
                UIBase.renderRoundedRect(graphics, clippedFrom, contentY, clippedTo - clippedFrom, BAR_HEIGHT, barRadius, barRadius, barRadius, barRadius, barFillColor);
            }
        } else {
            // The fill is never narrower than BAR_HEIGHT, so its rounded ends still form a pill at
            // very small progress.
            float fillWidth = Math.max(BAR_HEIGHT, contentWidth * progress.getProgress());
            UIBase.renderRoundedRect(graphics, contentX, contentY, fillWidth, BAR_HEIGHT, barRadius, barRadius, barRadius, barRadius, barFillColor);
        }
        contentY += BAR_HEIGHT + 8.0F;

        int dimColor = ProfileUiRendering.withAlpha(ProfileUiRendering.getDimTextColor(), intensity);
        if (!indeterminate) {
            // The percentage is the progress fraction times 100, rounded, followed by the
            // processed and total byte counts formatted as sizes.
            String progressText = I18n.get("fancymenu.profiles.task.progress", Math.round(progress.getProgress() * 100.0F), ProfileUiRendering.formatBytes(progress.getProcessedBytes()), ProfileUiRendering.formatBytes(progress.getTotalBytes()));
            UIBase.renderText(graphics, Component.literal(progressText), contentX, contentY, dimColor, smallTextSize);
            long remainingMs = progress.getEstimatedRemainingMs();
            // A negative estimate means none is available, and the time is then left out.
            // Otherwise it is right-aligned on the status line.
            if (remainingMs >= 0L) {
                Component etaComponent = Component.literal(ProfileUiRendering.formatRemainingTime(remainingMs));
                float etaWidth = UIBase.getUITextWidth(etaComponent, smallTextSize);
                UIBase.renderText(graphics, etaComponent, contentX + contentWidth - etaWidth, contentY, dimColor, smallTextSize);
            }
        } else {
            UIBase.renderText(graphics, Component.translatable("fancymenu.profiles.task.please_wait"), contentX, contentY, dimColor, smallTextSize);
        }
        contentY += UIBase.getUITextHeight(smallTextSize) + 16.0F;

        // Visibility and active state are set on every frame that reaches this point, and
        // mouseClicked checks visible before forwarding to the button.
        this.cancelButton.visible = cancellable;
        this.cancelButton.active = cancellable;
        if (cancellable) {
            this.cancelButton.setX((int) (cardX + (cardWidth - this.cancelButton.getWidth()) / 2.0F));
            // contentY already includes the 16-unit bottom padding, so the button is moved up 4
            // units into the 28 units reserved in cardHeight.
            this.cancelButton.setY((int) (contentY - 4.0F));
            this.cancelButton.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }

    }

    /** @return true if the overlay is visible, in which case the click is consumed. */
    boolean mouseClicked(@NotNull MouseButtonEvent event, boolean doubleClick, boolean visible) {
        // Visibility comes from the caller, not from the fade intensity computed in render.
        if (!visible) {
            return false;
        }
        if (this.cancelButton.visible) {
            this.cancelButton.mouseClicked(event, doubleClick);
        }
        // Every click is consumed while the overlay is visible, whether or not it hits the cancel
        // button.
        return true;
    }

}
