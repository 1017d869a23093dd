/*
 * Replaces the vanilla text box drawing with theme-coloured background, border, text, hint and
 * caret. Inserted text passes through an optional character filter. getVisibleText moves
 * displayPos while drawing so the caret stays in view, and the caret's x is then measured from
 * that same displayPos. A hovered box queues its tooltip in TooltipHandler.
 */
package de.ixlevia.fancymenu.util.rendering.ui.widget.editbox;

import de.ixlevia.fancymenu.util.input.CharacterFilter;
import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.ui.FancyMenuUiComponent;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.TooltipHandler;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A text box of the mod's UI: drawn in the theme's colours, with a hint that can follow the
 * program's state, a character filter and a tooltip.
 */
public class ExtendedEditBox extends EditBox implements FancyMenuUiComponent {

    @Nullable
    protected Function<ExtendedEditBox, Component> hintSupplier;
    @Nullable
    protected CharacterFilter characterFilter;
    @Nullable
    protected Supplier<UITooltip> tooltipSupplier;
    @Nullable
    protected DrawableColor backgroundColor;
    @Nullable
    protected DrawableColor borderColorNormal;
    @Nullable
    protected DrawableColor borderColorFocused;
    @Nullable
    protected DrawableColor textColor;
    @Nullable
    protected DrawableColor hintColor;

    public ExtendedEditBox(@NotNull Font font, int x, int y, int width, int height, @NotNull Component label) {
        super(font, x, y, width, height, label);
    }

    /** Typed and pasted text keeps only the characters the filter accepts. */
    @Override
    public void insertText(@NotNull String text) {
        // Filtering happens before the base insert, so every insertion routed through this method,
        // typed or pasted, is filtered.
        super.insertText((this.characterFilter != null) ? this.characterFilter.filterForAllowedChars(text) : text);
    }

    @Override
    protected void extractWidgetRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        int x = this.getX();
        int y = this.getY();
        if (this.backgroundColor != null) {
            UIBase.fillF(graphics, x, y, x + this.getWidth(), y + this.getHeight(), this.backgroundColor.getColorInt());
        }
        DrawableColor border = this.isFocused() ? this.borderColorFocused : this.borderColorNormal;
        // A border is drawn only when the box is bordered and a colour exists for the current
        // focus state.
        if (this.isBordered() && (border != null)) {
            UIBase.renderBorder(graphics, x, y, x + this.getWidth(), y + this.getHeight(), 1.0F, border.getColor(), true, true, true, true);
        }
        // Bordered boxes inset the text by 4 so it clears the border line.
        int textX = this.isBordered() ? x + 4 : x;
        float textY = y + (this.getHeight() - UIBase.getUITextHeight(UIBase.getUITextSizeNormal())) / 2.0F;
        String value = this.getValue();
        // The hint shows only while the value is empty and a supplier is set. An empty value
        // without a hint draws an empty string.
        if (value.isEmpty() && (this.hintSupplier != null)) {
            Component hint = this.hintSupplier.apply(this);
            if (hint != null) {
                // Without a hint colour a fixed fallback colour is used.
                UIBase.renderText(graphics, hint, textX, textY, (this.hintColor != null) ? this.hintColor.getColorInt() : 0xFF808080, UIBase.getUITextSizeNormal());
            }
        } else {
            // getVisibleText is called while drawing and may change displayPos, which the caret
            // position below relies on.
            UIBase.renderText(graphics, Component.literal(this.getVisibleText()), textX, textY, (this.textColor != null) ? this.textColor.getColorInt() : -1, UIBase.getUITextSizeNormal());
        }
        if (this.isFocused()) {
            // The caret's x is the width of the text between the first shown character and the
            // caret. The min keeps the substring valid if the caret lies before displayPos.
            String beforeCursor = value.substring(Math.min(this.displayPos, this.getCursorPosition()), this.getCursorPosition());
            float cursorX = textX + UIBase.getUITextWidth(beforeCursor, UIBase.getUITextSizeNormal());
            UIBase.fillF(graphics, cursorX, textY - 1, cursorX + 1, textY + UIBase.getUITextHeight(UIBase.getUITextSizeNormal()) + 1, (this.textColor != null) ? this.textColor.getColorInt() : -1);
        }
        // As with buttons, only mouse hover queues the tooltip, and a null result shows none.
        if (this.isHovered() && (this.tooltipSupplier != null)) {
            UITooltip tooltip = this.tooltipSupplier.get();
            if (tooltip != null) TooltipHandler.INSTANCE.addRenderTickTooltip(tooltip, () -> true);
        }
    }

    /** The part of the value from the display position that fits the box; the caret stays in it. */
    @NotNull
    protected String getVisibleText() {
        String value = this.getValue();
        int cursor = this.getCursorPosition();
        // A caret left of the window scrolls the window back to it.
        if (cursor < this.displayPos) this.displayPos = cursor;
        while ((this.displayPos < cursor) && (UIBase.getUITextWidth(value.substring(this.displayPos, cursor), UIBase.getUITextSizeNormal()) > this.getInnerWidth())) this.displayPos++;
        // Keeps displayPos inside a value that has shrunk.
        this.displayPos = Math.min(this.displayPos, value.length());
        int end = this.displayPos;
        while ((end < value.length()) && (UIBase.getUITextWidth(value.substring(this.displayPos, end + 1), UIBase.getUITextSizeNormal()) <= this.getInnerWidth())) end++;
        return value.substring(this.displayPos, end);
    }

    public void setHintFancyMenu(@Nullable Function<ExtendedEditBox, Component> hintSupplier) {
        this.hintSupplier = hintSupplier;
    }

    public void setCharacterFilter(@Nullable CharacterFilter characterFilter) {
        this.characterFilter = characterFilter;
    }

    /** The first character of the value that is shown. */
    public void setDisplayPosition(int displayPosition) {
        // Clamped to the value. For example, -5 becomes 0, and 50 on a 10-character value becomes
        // 10.
        this.displayPos = Math.max(0, Math.min(this.getValue().length(), displayPosition));
    }

    public void setUITooltip(@Nullable Supplier<UITooltip> tooltipSupplier) {
        this.tooltipSupplier = tooltipSupplier;
    }

    public void setColors(@Nullable DrawableColor background, @Nullable DrawableColor borderNormal, @Nullable DrawableColor borderFocused, @Nullable DrawableColor text, @Nullable DrawableColor hint) {
        this.backgroundColor = background;
        this.borderColorNormal = borderNormal;
        this.borderColorFocused = borderFocused;
        this.textColor = text;
        this.hintColor = hint;
    }

}
