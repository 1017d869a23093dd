/*
 * Shows a window with an icon, a wrapped message and one button per choice, and reports the user's
 * pick to an IntConsumer as a button index. open builds the body and its window. init creates the
 * buttons and wraps the message to the current width, and renderBody recomputes the layout every
 * frame, centering icon and text vertically above a centered row of buttons. The answered flag is
 * shared by answer, keyPressed and onWindowClosedExternally and limits the callback to a single
 * call: a button index, or CLOSED for Escape or an outside close.
 */
package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A generic multi-choice dialog. The message is line-wrapped and centered
 * against the buttons. Escape closes the dialog and yields {@link #CLOSED}.
 */
final class ProfileChoiceDialogBody extends PiPWindowBody {

    /**
     * Used as both the minimum and the starting size, so the window cannot shrink below 440 by
     * 190.
     */
    private static final int WIDTH = 440;
    private static final int HEIGHT = 190;

    /**
     * Pixel sizes shared by init and renderBody. ICON_SIZE, ICON_GAP and PADDING also fix the x
     * position and width of the text column.
     */
    private static final int ICON_SIZE = 32;
    private static final int ICON_GAP = 12;
    private static final int PADDING = 16;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;
    private static final int BUTTON_BOTTOM_PADDING = 20;
    private static final int LINE_SPACING = 14;

    /**
     * Result value of a closed dialog (Escape or closed window).
     */
    static final int CLOSED = -1;

    @NotNull
    private final MaterialIcon icon;
    private final int iconColor;
    @NotNull
    private final Component message;
    @NotNull
    private final List<Component> choices;
    @NotNull
    private final IntConsumer callback;

    /**
     * Filled by init and repositioned every frame by renderBody.
     */
    @NotNull
    private final List<ExtendedButton> buttons = new ArrayList<>();
    /**
     * Holds the message wrapped to the text area; it is replaced on every init.
     */
    @NotNull
    private List<MutableComponent> lines = new ArrayList<>();
    private boolean answered = false;

    /**
     * Opens a choice dialog. The callback receives the index of the chosen
     * button or {@link #CLOSED}. Exactly one result is delivered per dialog.
     */
    static void open(@NotNull Component title, @NotNull MaterialIcon icon, int iconColor, @NotNull Component message, @NotNull List<Component> choices, @Nullable PiPWindow parentWindow, @NotNull IntConsumer callback) {

        ProfileChoiceDialogBody body = new ProfileChoiceDialogBody(icon, iconColor, message, choices, callback);
        PiPWindow window = new PiPWindow(title)
                .setIcon(icon)
                .setMinSize(WIDTH, HEIGHT)
                .setSize(WIDTH, HEIGHT)
                .setScreen(body)
                .setBlockMinecraftScreenInputs(true)
                .setForceFancyMenuUiScale(true)
                .setForceFocus(true);

        PiPWindowHandler.INSTANCE.openWindowCentered(window, parentWindow);

    }

    private ProfileChoiceDialogBody(@NotNull MaterialIcon icon, int iconColor, @NotNull Component message, @NotNull List<Component> choices, @NotNull IntConsumer callback) {

        // The body's own title is empty; the title passed to open is set on the window.
        super(Component.empty());

        this.icon = icon;
        this.iconColor = iconColor;
        this.message = message;
        this.choices = choices;
        this.callback = callback;

    }

    @Override
    protected void init() {

        // Cleared first so that a repeated init does not keep the previous buttons in the list.
        this.buttons.clear();
        for (int index = 0; index < this.choices.size(); index++) {
            // A copy is made per iteration because the loop variable changes and so cannot be
            // captured by the lambda.
            int choiceIndex = index;
            // The position and the width of 100 are placeholders; renderBody sets the real values.
            ExtendedButton button = new ExtendedButton(0, 0, 100, BUTTON_HEIGHT, this.choices.get(index), b -> this.answer(choiceIndex));
            button.setFocusable(false);
            button.setNavigatable(false);
            UIBase.applyDefaultWidgetSkinTo(button, UIBase.shouldBlur());
            this.buttons.add(this.addRenderableWidget(button));
        }

        // At a width of 440 this is 440 - 32 - 32 - 12 = 364. The floor of 20 keeps the wrap width
        // positive in a very narrow window.
        int textAreaWidth = Math.max(20, this.width - (PADDING * 2) - ICON_SIZE - ICON_GAP);
        // The message is first wrapped with a width of 100000, then each resulting line is wrapped
        // again to the text area width.
        this.lines = UIBase.lineWrapUIComponentsNormal(UIBase.lineWrapUIComponentsNormal(this.message, 100000f), textAreaWidth);

    }

    @Override
    public void renderBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {

        // At a height of 190, the buttons start at 190 - 20 - 20 = 150.
        int buttonTop = this.height - BUTTON_BOTTOM_PADDING - BUTTON_HEIGHT;
        // Content is at least the icon's height, so a short message is centered against the icon.
        int contentHeight = Math.max(this.lines.size() * LINE_SPACING, ICON_SIZE);
        // With three lines, contentHeight is 42 and contentTop is 16 + (150 - 16 - 42) / 2 = 62.
        // Content taller than the free space keeps contentTop at PADDING.
        int contentTop = PADDING + Math.max(0, (buttonTop - PADDING - contentHeight) / 2);

        this.icon.render(graphics, PADDING, contentTop + ((contentHeight - ICON_SIZE) / 2.0f), ICON_SIZE, ICON_SIZE, this.iconColor);

        int textX = PADDING + ICON_SIZE + ICON_GAP;
        // With one line, contentHeight is 32 and the text starts (32 - 14) / 2 = 9 pixels below
        // contentTop.
        int y = contentTop + Math.max(0, (contentHeight - (this.lines.size() * LINE_SPACING)) / 2);
        for (Component line : this.lines) {
            UIBase.renderText(graphics, line, textX, y, ProfileUiRendering.getTextColor());
            y += LINE_SPACING;
        }

        int availableWidth = this.width - (PADDING * 2);
        // Button width is capped at 130. Three buttons in 408 pixels get (408 - 16) / 3 = 130,
        // while two would get 200, which is capped to 130. The max guard avoids dividing by zero
        // when there are no choices.
        int buttonWidth = Math.min(130, (availableWidth - (BUTTON_GAP * (this.buttons.size() - 1))) / Math.max(1, this.buttons.size()));
        int totalWidth = (buttonWidth * this.buttons.size()) + (BUTTON_GAP * (this.buttons.size() - 1));
        // Centers the row: three buttons span 406 pixels, so the row starts at x = 17.
        int x = (this.width - totalWidth) / 2;
        for (ExtendedButton button : this.buttons) {
            button.setWidth(buttonWidth);
            button.setX(x);
            button.setY(buttonTop);
            x += buttonWidth + BUTTON_GAP;
        }

    }

    private void answer(int choiceIndex) {
        // The flag is set before the callback so that a second click, or a later close, cannot
        // deliver another result.
        if (this.answered) return;
        this.answered = true;
        this.callback.accept(choiceIndex);
        this.closeWindow();
    }

    @Override
    public boolean keyPressed(@NotNull KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            // Escape answers CLOSED and is consumed; other keys go to the default handling.
            this.answer(CLOSED);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onWindowClosedExternally() {
        // Reports CLOSED only if neither a button nor Escape has already answered.
        if (!this.answered) {
            this.answered = true;
            this.callback.accept(CLOSED);
        }
    }

}
