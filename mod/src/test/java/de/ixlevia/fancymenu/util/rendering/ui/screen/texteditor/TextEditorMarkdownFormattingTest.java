package de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor;

import de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor.TextEditorMarkdownFormatting.Edit;
import de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor.TextEditorMarkdownFormatting.Shortcut;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 23: the text editor's markdown shortcuts on a selection, and their toggling rules.
 */
class TextEditorMarkdownFormattingTest {

    @Test
    void shortcutsToggleFormatsAndAlignmentOnTheSelection() {
        // Bold wraps the trimmed selection and unwraps it again.
        Edit bold = TextEditorMarkdownFormatting.apply(Shortcut.BOLD, "say hello ", 4, 10);
        assertEquals(new Edit("say **hello** ", 6, 11), bold);
        assertEquals(new Edit("say hello ", 4, 9), TextEditorMarkdownFormatting.apply(Shortcut.BOLD, bold.text(), 6, 11));
        // Inner marker rows are merged into the new pair; an unbalanced row blocks the edit.
        assertEquals("**a b c**", TextEditorMarkdownFormatting.apply(Shortcut.BOLD, "a **b** c", 0, 9).text());
        assertNull(TextEditorMarkdownFormatting.apply(Shortcut.BOLD, "a **b c", 0, 7));
        assertEquals("- *item*", TextEditorMarkdownFormatting.apply(Shortcut.ITALIC, "- item", 0, 6).text());
        assertEquals("++x++", TextEditorMarkdownFormatting.apply(Shortcut.UNDERLINE, "x", 0, 1).text());
        // Alignment writes block markers and toggles back to left.
        Edit centered = TextEditorMarkdownFormatting.apply(Shortcut.ALIGN_CENTER, "a\nb\nc", 2, 3);
        assertEquals("a\n^^^\nb\n^^^\nc", centered.text());
        assertEquals("a\nb\nc", TextEditorMarkdownFormatting.apply(Shortcut.ALIGN_CENTER, centered.text(), 6, 7).text());
        assertEquals(Shortcut.ALIGN_RIGHT, Shortcut.byKeyName("r"));
    }

}
