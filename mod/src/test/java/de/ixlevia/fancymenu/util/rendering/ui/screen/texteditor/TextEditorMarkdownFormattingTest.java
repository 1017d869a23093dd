/*
 * Checks the text editor's markdown shortcuts two ways: through key presses on a real
 * TextEditorWindowBody, and directly on TextEditorMarkdownFormatting.apply. apply takes a
 * shortcut, the text and the selection start and end, and returns an Edit with the new text and
 * selection, or null when it refuses the edit. Applying the same shortcut to the result undoes it.
 */
package de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor.TextEditorMarkdownFormatting.Edit;
import de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor.TextEditorMarkdownFormatting.Shortcut;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The text editor's markdown shortcuts on a selection, and their toggling rules.
 */
class TextEditorMarkdownFormattingTest {

    @Test
    void ctrlBInTheTextEditorMakesTheSelectionBold() {
        TestGame.start();
        // Ctrl+A selects all ten chars; the bold markers wrap "say hello" and leave the trailing
        // space outside.
        assertEquals("**say hello** ", editWithCtrl(GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_B));
        // A second Ctrl+B on the bolded text removes the markers again.
        assertEquals("say hello ", editWithCtrl(GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_B));
    }

    /** Presses the keys with Ctrl in an editor holding "say hello "; returns the text Enter hands on outside multi-line mode. */
    private static String editWithCtrl(int... keys) {
        AtomicReference<String> result = new AtomicReference<>();
        // The callback stores the text the editor hands on.
        TextEditorWindowBody editor = new TextEditorWindowBody(Component.literal("Editor"), null, result::set);
        editor.setText("say hello ");
        for (int key : keys) editor.keyPressed(new KeyEvent(key, 0, GLFW.GLFW_MOD_CONTROL));
        // Enter submits only outside multi-line mode; in multi-line mode it would insert a line
        // break.
        editor.setMultilineMode(false);
        editor.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
        return result.get();
    }

    @Test
    void shortcutsToggleFormatsAndAlignmentOnTheSelection() {
        // The selection shrinks to the text between the markers.
        assertEquals(new Edit("say **hello** ", 6, 11), TextEditorMarkdownFormatting.apply(Shortcut.BOLD, "say hello ", 4, 10));
        // Inner marker rows are merged into the new pair; an unbalanced row blocks the edit.
        assertEquals("**a b c**", TextEditorMarkdownFormatting.apply(Shortcut.BOLD, "a **b** c", 0, 9).text());
        // "a **b c" holds one unmatched pair, so apply returns null.
        assertNull(TextEditorMarkdownFormatting.apply(Shortcut.BOLD, "a **b c", 0, 7));
        // The list marker "- " stays outside the italic pair.
        assertEquals("- *item*", TextEditorMarkdownFormatting.apply(Shortcut.ITALIC, "- item", 0, 6).text());
        assertEquals("++x++", TextEditorMarkdownFormatting.apply(Shortcut.UNDERLINE, "x", 0, 1).text());
        // Alignment writes block markers and toggles back to left.
        Edit centered = TextEditorMarkdownFormatting.apply(Shortcut.ALIGN_CENTER, "a\nb\nc", 2, 3);
        assertEquals("a\n^^^\nb\n^^^\nc", centered.text());
        // In the centred text, index 6 is "b", and centring again removes both marker lines.
        assertEquals("a\nb\nc", TextEditorMarkdownFormatting.apply(Shortcut.ALIGN_CENTER, centered.text(), 6, 7).text());
    }

}
