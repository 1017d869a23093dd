/*
 * The wrapped lines and the button list are rebuilt in init, which runs when the body is set up
 * and again when a label or alternative changes after that. Placement is not stored: each render
 * asks MessageDialogLayout for positions from the current width, height, line count and widest
 * line. It then draws the visible lines inside a scissor and moves the buttons into a row. answer
 * and the alternative button share one answered flag, so the callback runs at most once however
 * the dialog ends.
 */
package de.ixlevia.fancymenu.util.rendering.ui.dialog.message;

import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The body of a message dialog: the style's icon next to the wrapped message (scrolled with the
 * wheel when it is too long) and a row of buttons. With a callback, the buttons are OK (true)
 * and Cancel (false), and closing the window answers false; without, a single OK closes it.
 */
public class MessageDialogBody extends PiPWindowBody {

    public static final int WIDTH = 360;

    @NotNull
    private final Component message;
    @NotNull
    private final MessageDialogStyle style;
    @Nullable
    private final Consumer<Boolean> callback;
    @NotNull
    private final List<ExtendedButton> buttons = new ArrayList<>();
    @NotNull
    private List<MutableComponent> lines = new ArrayList<>();
    private float scroll = 0.0F;
    /**
     * Set by the first button press or close; later answers are ignored.
     */
    private boolean answered = false;
    @Nullable
    private Component acceptLabel;
    @Nullable
    private Component alternativeLabel;
    @Nullable
    private Runnable alternative;

    public MessageDialogBody(@NotNull Component message, @NotNull MessageDialogStyle style, @Nullable Consumer<Boolean> callback) {
        super(Component.translatable("fancymenu.dialogs." + style.getName()));
        this.message = message;
        this.style = style;
        this.callback = callback;
    }

    /** Replaces the label of the OK button. */
    @NotNull
    public MessageDialogBody setAcceptLabel(@NotNull Component acceptLabel) {
        this.acceptLabel = acceptLabel;
        // Once the body is set up (minecraft not null), the buttons are rebuilt at once; before
        // that, the next init picks the label up.
        if (this.minecraft != null) this.init(this.width, this.height);
        return this;
    }

    /** Adds a button between OK and Cancel that runs the alternative and closes the dialog without answering the callback. */
    @NotNull
    public MessageDialogBody setAlternative(@NotNull Component label, @NotNull Runnable alternative) {
        this.alternativeLabel = label;
        this.alternative = alternative;
        if (this.minecraft != null) this.init(this.width, this.height);
        return this;
    }

    /** The body height that fits the message on a screen of the given height. */
    public int getMinBodyHeight(float screenHeight) {
        // Wraps at WIDTH rather than this.width, since Dialogs calls this before the window exists
        // and the body has its size.
        List<MutableComponent> wrapped = UIBase.lineWrapUIComponentsNormal(this.message, MessageDialogLayout.getWrapWidth(WIDTH, true));
        return MessageDialogLayout.getMinBodyHeight(wrapped.size(), true, screenHeight);
    }

    @Override
    protected void init() {
        this.lines = UIBase.lineWrapUIComponentsNormal(this.message, MessageDialogLayout.getWrapWidth(this.width, true));
        // init can run more than once; without clearing, old buttons would stay in the list and be
        // laid out beside the new ones.
        this.buttons.clear();
        if (this.callback != null) {
            this.buttons.add(this.addRenderableWidget(new ExtendedButton(0, 0, 100, MessageDialogLayout.BUTTON_HEIGHT, (this.acceptLabel != null) ? this.acceptLabel : Component.translatable("fancymenu.common_components.ok"), button -> this.answer(true))));
            if ((this.alternativeLabel != null) && (this.alternative != null)) {
                // Captured in a local so the button runs the alternative that was set when it was
                // built.
                Runnable alternative = this.alternative;
                this.buttons.add(this.addRenderableWidget(new ExtendedButton(0, 0, 100, MessageDialogLayout.BUTTON_HEIGHT, this.alternativeLabel, button -> {
                    // Shares the answered flag with answer, so a later close does not also send
                    // false to the callback.
                    if (this.answered) return;
                    this.answered = true;
                    alternative.run();
                    this.closeWindow();
                })));
            }
            this.buttons.add(this.addRenderableWidget(new ExtendedButton(0, 0, 100, MessageDialogLayout.BUTTON_HEIGHT, Component.translatable("fancymenu.common_components.cancel"), button -> this.answer(false))));
        } else {
            this.buttons.add(this.addRenderableWidget(new ExtendedButton(0, 0, 100, MessageDialogLayout.BUTTON_HEIGHT, Component.translatable("fancymenu.common_components.ok"), button -> this.answer(true))));
        }
        this.buttons.forEach(button -> UIBase.applyDefaultWidgetSkinTo(button, UIBase.shouldBlur()));
    }

    @NotNull
    private MessageDialogLayout getLayout() {
        float textWidth = 0;
        for (Component line : this.lines) textWidth = Math.max(textWidth, UIBase.getUITextWidth(line, UIBase.getUITextSizeNormal()));
        // Widest wrapped line, rounded up, so the layout works with the real text width.
        return MessageDialogLayout.of(this.width, this.height, this.lines.size(), (int) Math.ceil(textWidth), true);
    }

    @Override
    public void renderBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        MessageDialogLayout layout = this.getLayout();
        this.style.getIcon().render(graphics, layout.iconX(), layout.iconY(), MessageDialogLayout.ICON_SIZE, MessageDialogLayout.ICON_SIZE, this.style.getColor().getColorInt());
        int scrollOffset = layout.getScrollOffset(this.scroll);
        graphics.enableScissor(0, layout.messageAreaTop(), this.width, layout.messageAreaTop() + layout.messageAreaHeight());
        int textColor = UIBase.getUITheme().ui_interface_generic_text_color.getColorInt();
        // Only lines the layout reports as visible at this offset are drawn; the scissor clips any
        // that reach past the message area.
        for (int i = layout.getFirstVisibleLine(scrollOffset); i < layout.getVisibleLineEnd(scrollOffset, this.lines.size()); i++) {
            UIBase.renderText(graphics, this.lines.get(i), layout.textX(), layout.textY() + i * MessageDialogLayout.LINE_SPACING - scrollOffset, textColor);
        }
        graphics.disableScissor();
        // Buttons are created at 0,0 with width 100 and get their real place and width here every
        // frame. Each one sits one width plus BUTTON_GAP right of the previous, so the row follows
        // resizes.
        int buttonWidth = MessageDialogLayout.getButtonWidth(this.width, this.buttons.size());
        int buttonX = MessageDialogLayout.getButtonRowX(this.width, this.buttons.size(), buttonWidth);
        for (ExtendedButton button : this.buttons) {
            button.setX(buttonX);
            button.setY(layout.buttonY());
            button.setWidth(buttonWidth);
            buttonX += buttonWidth + MessageDialogLayout.BUTTON_GAP;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        MessageDialogLayout layout = this.getLayout();
        // When the whole message fits, the wheel is left to the default handling.
        if (!layout.isScrollable()) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        this.scroll = layout.getScrollAfterWheel(this.scroll, scrollY);
        return true;
    }

    private void answer(boolean answer) {
        if (this.answered) return;
        this.answered = true;
        if (this.callback != null) this.callback.accept(answer);
        this.closeWindow();
    }

    @Override
    public void onWindowClosedExternally() {
        // An external close counts as Cancel; if a button already answered, the flag makes this do
        // nothing.
        this.answer(false);
    }

}
