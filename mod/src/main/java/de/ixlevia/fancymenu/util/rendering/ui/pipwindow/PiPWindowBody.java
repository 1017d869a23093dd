/*
 * Base for the screens shown inside a window. The window sets itself as the body's owner, and the
 * body uses it to close itself through the handler. Drawing is layered as the body's own content,
 * then the widgets, then the late content. The two close paths differ: closeWindow skips the close
 * check and the external notice, while onClose, which Escape triggers, goes through the handler's
 * check as the close button does.
 */
package de.ixlevia.fancymenu.util.rendering.ui.pipwindow;

import de.ixlevia.fancymenu.util.rendering.ui.FancyMenuUiComponent;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The body of a {@link PiPWindow}: a screen drawn inside the window, in the window's coordinates.
 * Escape closes the window (unless turned off).
 */
public abstract class PiPWindowBody extends Screen implements FancyMenuUiComponent {

    @Nullable
    private PiPWindow window;
    private boolean allowCloseOnEsc = true;

    protected PiPWindowBody(@NotNull Component title) {
        super(title);
    }

    @Nullable
    public PiPWindow getWindow() {
        return this.window;
    }

    public void setWindow(@Nullable PiPWindow window) {
        this.window = window;
    }

    /** The top of the content below a label line (20 px margin, the label and its padding). */
    protected int getLabeledContentTop() {
        // 20 px top margin, then one line of normal text and the area label's padding below it.
        return (int) (20 + UIBase.getUITextHeightNormal() + UIBase.getAreaLabelVerticalPadding());
    }

    /**
     * Adds Cancel and a confirm button with the given label at the bottom right, 20 px from the
     * edges, in the theme's look; returns the confirm button.
     */
    @NotNull
    protected ExtendedButton addCancelAndConfirmButtons(@NotNull Component confirmLabel, @NotNull Runnable onCancel, @NotNull Runnable onConfirm) {
        // 20 px from the bottom edge, less the 20 px button height.
        int buttonY = this.height - 20 - 20;
        // Example: in a 300 px wide body, Cancel spans x 75 to 175 and the confirm button spans
        // 180 to 280, leaving a 5 px gap between them and 20 px to the right edge.
        ExtendedButton cancelButton = this.addRenderableWidget(new ExtendedButton(this.width - 20 - 100 * 2 - 5, buttonY, 100, 20, Component.translatable("fancymenu.common_components.cancel"), button -> onCancel.run()));
        ExtendedButton confirmButton = this.addRenderableWidget(new ExtendedButton(this.width - 20 - 100, buttonY, 100, 20, confirmLabel, button -> onConfirm.run()));
        UIBase.applyDefaultWidgetSkinTo(cancelButton, UIBase.shouldBlur());
        UIBase.applyDefaultWidgetSkinTo(confirmButton, UIBase.shouldBlur());
        return confirmButton;
    }

    /** Draws the body's own content, below its widgets. */
    public void renderBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
    }

    /** Draws over the body's widgets. */
    public void renderLateBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        this.renderBody(graphics, mouseX, mouseY, partial);
        // The widgets draw between the two hooks, so they cover renderBody and renderLateBody
        // covers them.
        super.extractRenderState(graphics, mouseX, mouseY, partial);
        this.renderLateBody(graphics, mouseX, mouseY, partial);
    }

    /** The window was closed by something else than this body (its close button, the handler). */
    public void onWindowClosedExternally() {
    }

    /** The window of this body closed, whoever closed it. */
    public void onScreenClosed() {
    }

    /** Closes the window of this body. */
    public void closeWindow() {
        if (this.window != null) {
            // No close check and no external notice, since the body itself asked to close.
            PiPWindowHandler.INSTANCE.closeWindowFromBody(this.window);
        }
    }

    public void setAllowCloseOnEsc(boolean allowCloseOnEsc) {
        this.allowCloseOnEsc = allowCloseOnEsc;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // The screen's Escape handling consults this before it calls onClose.
        return this.allowCloseOnEsc;
    }

    /** Escape closes the window as its close button does: the body hears it was closed from outside. */
    @Override
    public void onClose() {
        if (this.window != null) PiPWindowHandler.INSTANCE.closeWindow(this.window);
    }

}
