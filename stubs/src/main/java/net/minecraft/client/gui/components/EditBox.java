/*
 * Stand-in for the game's single-line text box: a value with a caret and a selection, edited by
 * typed characters and the editing keys (arrows, Home/End, Backspace/Delete, Ctrl+A/C/V/X through
 * the clipboard), with a length limit and a responder told of every change. It draws nothing of
 * its own.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {

    protected final Font font;
    private String value = "";
    private int maxLength = 32;
    /**
     * Nothing in this class moves this offset, so the text is taken to begin at its first
     * character; the game's box scrolls it to keep the caret in view.
     */
    protected int displayPos;
    private int cursorPos;
    private int highlightPos;
    @Nullable
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String value) {
        // Any text is taken; the game's box first tests it against its filter and keeps the old
        // value when the filter rejects it.
        this.value = (value.length() > this.maxLength) ? value.substring(0, this.maxLength) : value;
        this.moveCursorToEnd(false);
        this.setHighlightPos(this.cursorPos);
        this.onValueChange(this.value);
    }

    public String getValue() {
        return this.value;
    }

    public String getHighlighted() {
        int start = Math.min(this.cursorPos, this.highlightPos);
        int end = Math.max(this.cursorPos, this.highlightPos);
        return this.value.substring(start, end);
    }

    /** Replaces the selection with the text, cut to the length limit. */
    public void insertText(String text) {
        // Text goes in unfiltered, so a pasted line break is kept; the game's box strips
        // disallowed characters and checks its filter first.
        int start = Math.min(this.cursorPos, this.highlightPos);
        int end = Math.max(this.cursorPos, this.highlightPos);
        int room = this.maxLength - this.value.length() + (end - start);
        if (room <= 0) return;
        String inserted = (text.length() > room) ? text.substring(0, room) : text;
        this.value = this.value.substring(0, start) + inserted + this.value.substring(end);
        this.setCursorPosition(start + inserted.length());
        this.setHighlightPos(this.cursorPos);
        this.onValueChange(this.value);
    }

    private void onValueChange(String newValue) {
        if (this.responder != null) {
            this.responder.accept(newValue);
        }
    }

    /** Deletes the selection, or as many characters from the caret (negative: before it). */
    public void deleteChars(int count) {
        if (this.value.isEmpty()) return;
        if (this.highlightPos != this.cursorPos) {
            this.insertText("");
            return;
        }
        int target = Math.max(0, Math.min(this.value.length(), this.cursorPos + count));
        int start = Math.min(target, this.cursorPos);
        int end = Math.max(target, this.cursorPos);
        if (start == end) return;
        this.value = this.value.substring(0, start) + this.value.substring(end);
        this.moveCursorTo(start, false);
        this.onValueChange(this.value);
    }

    public void moveCursor(int offset, boolean select) {
        // Offsets count UTF-16 units, so one step can land inside a surrogate pair; the game's box
        // steps by code points.
        this.moveCursorTo(this.cursorPos + offset, select);
    }

    public void moveCursorTo(int position, boolean select) {
        this.setCursorPosition(position);
        if (!select) {
            this.setHighlightPos(this.cursorPos);
        }
    }

    public void moveCursorToStart(boolean select) {
        this.moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        this.moveCursorTo(this.value.length(), select);
    }

    public void setCursorPosition(int position) {
        this.cursorPos = Math.max(0, Math.min(this.value.length(), position));
    }

    public int getCursorPosition() {
        return this.cursorPos;
    }

    public void setHighlightPos(int position) {
        this.highlightPos = Math.max(0, Math.min(this.value.length(), position));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!this.canConsumeInput()) return false;
        boolean select = event.hasShiftDown();
        boolean control = event.hasControlDown();
        // Ctrl changes nothing for Backspace, Delete or the arrows here, whereas the game's box
        // then deletes or moves by whole words.
        switch (event.key()) {
            case GLFW.GLFW_KEY_A -> {
                if (!control) return false;
                this.moveCursorToEnd(false);
                this.setHighlightPos(0);
            }
            case GLFW.GLFW_KEY_C -> {
                if (!control) return false;
                Minecraft.getInstance().keyboardHandler.setClipboard(this.getHighlighted());
            }
            case GLFW.GLFW_KEY_V -> {
                if (!control) return false;
                this.insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            case GLFW.GLFW_KEY_X -> {
                if (!control) return false;
                Minecraft.getInstance().keyboardHandler.setClipboard(this.getHighlighted());
                this.insertText("");
            }
            case GLFW.GLFW_KEY_BACKSPACE -> this.deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> this.deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> this.moveCursor(-1, select);
            case GLFW.GLFW_KEY_RIGHT -> this.moveCursor(1, select);
            case GLFW.GLFW_KEY_HOME -> this.moveCursorToStart(select);
            case GLFW.GLFW_KEY_END -> this.moveCursorToEnd(select);
            default -> {
                return false;
            }
        }
        return true;
    }

    public boolean canConsumeInput() {
        // Visible and focused suffice here; the game's box must also be editable.
        return this.visible && this.isFocused();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!this.canConsumeInput()) return false;
        int codepoint = event.codepoint();
        // Control characters and the section sign (formatting codes) can't be typed.
        if ((codepoint < 32) || (codepoint == 127) || (codepoint == 167)) return false;
        this.insertText(Character.toString(codepoint));
        return true;
    }

    /** A click puts the caret at the clicked character. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int clicked = (int) event.x() - (this.getX() + 4);
        String shown = this.value.substring(Math.min(this.displayPos, this.value.length()));
        int index = 0;
        while ((index < shown.length()) && (this.font.width(shown.substring(0, index + 1)) <= clicked)) index++;
        this.moveCursorTo(this.displayPos + index, (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.value = this.value.substring(0, maxLength);
            this.onValueChange(this.value);
        }
    }

    /** The box always has its border (4 pixels each side). */
    public boolean isBordered() {
        return true;
    }

    public int getInnerWidth() {
        return this.width - 8;
    }

}
