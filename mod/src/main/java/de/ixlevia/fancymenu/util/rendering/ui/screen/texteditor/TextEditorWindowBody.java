/*
 * Keeps the text as one string with '\n' line breaks, plus a caret and a selection anchor as
 * positions in it; the selection is the range between the two, in either order. Every edit goes
 * through insertText, which replaces that range. getLineOf, getLineStart and getLineEnd turn
 * positions into lines for caret moves and drawing. firstShownLine is the scroll state:
 * showCursorLine runs after each handled key, the wheel moves it freely, and renderBody draws only
 * the lines from it on. answer hands the result on once and closes the window.
 */
package de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor;

import de.ixlevia.fancymenu.util.input.CharacterFilter;
import de.ixlevia.fancymenu.util.input.InputUtils;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.theme.UITheme;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import java.util.function.Consumer;

/**
 * A text editor in a window: the text (one or many lines) with a caret and a selection, edited by
 * typing and the editing keys, scrolled with the wheel. Done hands the text to the callback,
 * Cancel or closing the window hands null.
 */
public class TextEditorWindowBody extends PiPWindowBody {

    public static final int PIP_WINDOW_WIDTH = 640;
    public static final int PIP_WINDOW_HEIGHT = 420;

    private static final int MARGIN = 20;
    private static final int BUTTON_HEIGHT = 20;
    private static final int LINE_HEIGHT = 12;

    @Nullable
    private final CharacterFilter characterFilter;
    @NotNull
    private final Consumer<String> callback;
    @NotNull
    private String text = "";
    /**
     * cursor and selectionAnchor stay between 0 and the text length; when they are equal there is
     * no selection.
     */
    private int cursor = 0;
    private int selectionAnchor = 0;
    /**
     * Index of the top line drawn; wheel scrolling keeps it between 0 and the last line.
     */
    private int firstShownLine = 0;
    /**
     * On by default; it must be set before setText for line breaks in the starting text to be
     * stripped.
     */
    private boolean multilineMode = true;
    private boolean answered = false;

    public TextEditorWindowBody(@NotNull Component title, @Nullable CharacterFilter characterFilter, @NotNull Consumer<String> callback) {
        super(title);
        this.characterFilter = characterFilter;
        this.callback = callback;
    }

    /** Without multi-line mode, line breaks can't be typed or pasted and Enter means Done. */
    public void setMultilineMode(boolean multilineMode) {
        this.multilineMode = multilineMode;
    }

    /** If the text may hold placeholders; the callback's owner resolves them, the editor treats all text alike. */
    public void setPlaceholdersAllowed(boolean placeholdersAllowed) {
    }

    public void setText(@NotNull String text) {
        // The caret goes to the end with no selection; the scroll position is not reset.
        this.text = this.multilineMode ? text : text.replace("\n", "");
        this.cursor = this.text.length();
        this.selectionAnchor = this.cursor;
    }

    @Override
    protected void init() {
        // Done hands on the text as it is at that moment; Cancel hands null.
        this.addCancelAndConfirmButtons(Component.translatable("fancymenu.common_components.done"), () -> this.answer(null), () -> this.answer(this.text));
    }

    private int getVisibleLineCount() {
        // The lines that fit between the top margin and the buttons: a height of 300 gives (300 -
        // 60 - 20 - 8) / 12 = 17, and the result is never below 1.
        return Math.max(1, (this.height - MARGIN * 3 - BUTTON_HEIGHT - 8) / LINE_HEIGHT);
    }

    @Override
    public void renderBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        UITheme theme = UIBase.getUITheme();
        float areaBottom = this.height - MARGIN * 2 - BUTTON_HEIGHT;
        UIBase.fillF(graphics, MARGIN, MARGIN, this.width - MARGIN, areaBottom, theme.ui_interface_area_background_color_type_1.getColorInt());
        UIBase.renderBorder(graphics, MARGIN, MARGIN, this.width - MARGIN, areaBottom, 1.0F, theme.ui_interface_area_border_color.getColor(), true, true, true, true);
        // The limit -1 keeps trailing empty lines, so a caret after a final line break has a line
        // to be drawn on.
        String[] lines = this.text.split("\n", -1);
        int cursorLine = this.getLineOf(this.cursor);
        int selectionStart = Math.min(this.cursor, this.selectionAnchor);
        int selectionEnd = Math.max(this.cursor, this.selectionAnchor);
        int lineStart = 0;
        for (int i = 0; i < lines.length; i++) {
            int lineEnd = lineStart + lines[i].length();
            int shownIndex = i - this.firstShownLine;
            if ((shownIndex >= 0) && (shownIndex < this.getVisibleLineCount())) {
                float lineX = MARGIN + 4;
                float lineY = MARGIN + 4 + shownIndex * LINE_HEIGHT;
                // The selection is clipped to this line; the line breaks between lines are never
                // highlighted.
                int from = Math.max(selectionStart, lineStart);
                int to = Math.min(selectionEnd, lineEnd);
                if (from < to) {
                    float selectionX = lineX + UIBase.getUITextWidth(lines[i].substring(0, from - lineStart), UIBase.getUITextSizeNormal());
                    float selectionWidth = UIBase.getUITextWidth(lines[i].substring(from - lineStart, to - lineStart), UIBase.getUITextSizeNormal());
                    UIBase.fillF(graphics, selectionX, lineY, selectionX + selectionWidth, lineY + LINE_HEIGHT - 2, theme.ui_interface_area_entry_selected_color.getColorInt());
                }
                UIBase.renderText(graphics, lines[i], lineX, lineY, theme.ui_interface_generic_text_color.getColorInt());
                if (i == cursorLine) {
                    // cursor - lineStart is the caret's column, turned into a drawn width of the
                    // line's start.
                    float cursorX = lineX + UIBase.getUITextWidth(lines[i].substring(0, this.cursor - lineStart), UIBase.getUITextSizeNormal());
                    UIBase.fillF(graphics, cursorX, lineY - 1, cursorX + 1, lineY + LINE_HEIGHT - 2, theme.ui_interface_generic_text_color.getColorInt());
                }
            }
            // Skips the '\n' that ends this line.
            lineStart = lineEnd + 1;
        }
    }

    /** Scrolls so the caret's line is shown. */
    private void showCursorLine() {
        int cursorLine = this.getLineOf(this.cursor);
        if (cursorLine < this.firstShownLine) this.firstShownLine = cursorLine;
        if (cursorLine >= this.firstShownLine + this.getVisibleLineCount()) this.firstShownLine = cursorLine - this.getVisibleLineCount() + 1;
    }

    /** The index of the line that holds the text position. */
    private int getLineOf(int position) {
        int line = 0;
        for (int i = 0; i < position; i++) {
            if (this.text.charAt(i) == '\n') line++;
        }
        return line;
    }

    private int getLineStart(int position) {
        // At position 0 the search starts at -1 and finds nothing, giving 0; in "ab\ncd", position
        // 4 gives 3.
        return this.text.lastIndexOf('\n', position - 1) + 1;
    }

    private int getLineEnd(int position) {
        int end = this.text.indexOf('\n', position);
        return (end < 0) ? this.text.length() : end;
    }

    /** Replaces the selection with the text (filtered; without line breaks outside multi-line mode). */
    public void insertText(@NotNull String insert) {
        if (!this.multilineMode) insert = insert.replace("\n", "");
        if (this.characterFilter != null) {
            StringBuilder filtered = new StringBuilder();
            for (char c : insert.toCharArray()) {
                // Line breaks get past the filter, because the multi-line check above has already
                // decided whether they may stay.
                if ((c == '\n') || this.characterFilter.isAllowedChar(c)) filtered.append(c);
            }
            insert = filtered.toString();
        }
        int start = Math.min(this.cursor, this.selectionAnchor);
        int end = Math.max(this.cursor, this.selectionAnchor);
        // Example: "hello" with anchor 1, caret 3 and insert "X" gives "hXlo" with the caret at 2.
        this.text = this.text.substring(0, start) + insert + this.text.substring(end);
        this.cursor = start + insert.length();
        this.selectionAnchor = this.cursor;
    }

    private void moveCursor(int position, boolean select) {
        this.cursor = Math.max(0, Math.min(this.text.length(), position));
        // With select the anchor stays put, so the selection grows or shrinks with the caret.
        if (!select) this.selectionAnchor = this.cursor;
    }

    /** The position in the line above or below at the same column (or the line's end). */
    private int getPositionInOtherLine(boolean up) {
        int lineStart = this.getLineStart(this.cursor);
        int column = this.cursor - lineStart;
        if (up) {
            // On the first line Up goes to the start of the text; on the last line Down goes to
            // its end.
            if (lineStart == 0) return 0;
            int otherStart = this.getLineStart(lineStart - 1);
            // Capped at the other line's end: in "ab\nwxyz" the caret at position 7 (column 4)
            // goes up to position 2, the end of "ab".
            return Math.min(otherStart + column, lineStart - 1);
        }
        int lineEnd = this.getLineEnd(this.cursor);
        if (lineEnd >= this.text.length()) return this.text.length();
        return Math.min(lineEnd + 1 + column, this.getLineEnd(lineEnd + 1));
    }

    @Override
    public boolean keyPressed(@NotNull KeyEvent event) {
        // Keys the base body handles come first and end the handling here.
        if (super.keyPressed(event)) return true;
        boolean select = event.hasShiftDown();
        boolean control = event.hasControlDown();
        switch (event.key()) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (this.multilineMode) this.insertText("\n");
                else this.answer(this.text);
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                // With no selection, Backspace selects the character before the caret and then
                // deletes it; at position 0 nothing is removed.
                if (this.cursor == this.selectionAnchor) this.selectionAnchor = Math.max(0, this.cursor - 1);
                this.insertText("");
            }
            case GLFW.GLFW_KEY_DELETE -> {
                // Delete works the same way on the character after the caret; at the end of the
                // text nothing is removed.
                if (this.cursor == this.selectionAnchor) this.selectionAnchor = Math.min(this.text.length(), this.cursor + 1);
                this.insertText("");
            }
            case GLFW.GLFW_KEY_LEFT -> this.moveCursor(this.cursor - 1, select);
            case GLFW.GLFW_KEY_RIGHT -> this.moveCursor(this.cursor + 1, select);
            case GLFW.GLFW_KEY_UP -> this.moveCursor(this.getPositionInOtherLine(true), select);
            case GLFW.GLFW_KEY_DOWN -> this.moveCursor(this.getPositionInOtherLine(false), select);
            case GLFW.GLFW_KEY_HOME -> this.moveCursor(this.getLineStart(this.cursor), select);
            case GLFW.GLFW_KEY_END -> this.moveCursor(this.getLineEnd(this.cursor), select);
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_X -> {
                // Without Ctrl these keys are not handled here; their letters arrive through
                // charTyped.
                if (!control) return false;
                int start = Math.min(this.cursor, this.selectionAnchor);
                int end = Math.max(this.cursor, this.selectionAnchor);
                if (event.key() == GLFW.GLFW_KEY_A) {
                    this.selectionAnchor = 0;
                    this.cursor = this.text.length();
                } else if (event.key() == GLFW.GLFW_KEY_V) {
                    this.insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
                } else {
                    // Ctrl+C and Ctrl+X copy the selection; with no selection an empty string goes
                    // to the clipboard.
                    Minecraft.getInstance().keyboardHandler.setClipboard(this.text.substring(start, end));
                    if (event.key() == GLFW.GLFW_KEY_X) this.insertText("");
                }
            }
            default -> {
                // Any other key is handled only as a markdown shortcut with Ctrl.
                if (!control || !this.applyMarkdownShortcut(event)) return false;
            }
        }
        // Runs after every handled key, so the caret stays in view.
        this.showCursorLine();
        return true;
    }

    /**
     * In multi-line mode, Ctrl with B, I, U, L, E or R toggles bold, italic, underline or the
     * left, centered or right alignment of the selection (markdown).
     */
    private boolean applyMarkdownShortcut(@NotNull KeyEvent event) {
        if (!this.multilineMode) return false;
        TextEditorMarkdownFormatting.Shortcut shortcut = TextEditorMarkdownFormatting.Shortcut.byKeyName(InputUtils.getKeyName(event.key(), event.scancode()));
        if (shortcut == null) return false;
        TextEditorMarkdownFormatting.Edit edit = TextEditorMarkdownFormatting.apply(shortcut, this.text, this.selectionAnchor, this.cursor);
        // A null edit changes nothing, but the key still counts as handled.
        if (edit != null) {
            this.text = edit.text();
            this.selectionAnchor = edit.selectionStart();
            this.cursor = edit.selectionEnd();
        }
        return true;
    }

    @Override
    public boolean charTyped(@NotNull CharacterEvent event) {
        // Control characters such as tab are dropped; Enter and Backspace are handled in
        // keyPressed.
        if (Character.isISOControl(event.codepoint())) return false;
        this.insertText(Character.toString(event.codepoint()));
        this.showCursorLine();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int lineCount = this.text.split("\n", -1).length;
        this.firstShownLine = Math.max(0, Math.min(lineCount - 1, this.firstShownLine - (int) Math.signum(scrollY) * 3));
        return true;
    }

    private void answer(@Nullable String result) {
        // The flag lets the callback run at most once, whichever of Done, Cancel, Enter or an
        // outside close comes first.
        if (this.answered) return;
        this.answered = true;
        this.callback.accept(result);
        this.closeWindow();
    }

    @Override
    public void onWindowClosedExternally() {
        this.answer(null);
    }

}
