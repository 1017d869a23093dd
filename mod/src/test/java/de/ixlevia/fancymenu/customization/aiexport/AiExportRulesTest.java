/*
 * Checks the markdown writer's escaping, fencing and indentation, the redactor's replacement of
 * the home folder and user name in paths, and the export file name built from a title.
 */
package de.ixlevia.fancymenu.customization.aiexport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AiExportRulesTest {

    @Test
    void writerKeepsCodeIntactAndIndentsNestedValues() {
        // Heading level 9 is written with six hashes, and the line break in the title becomes a
        // space.
        AiExportWriter writer = new AiExportWriter().heading(9, "Title\nline");
        // A value holding a backtick gets a double-backtick span; empty and null values show as
        // (empty) and (none).
        writer.field("Inline", "a`b").field("Empty", "").field("None", null);
        // Nested fields indent by two spaces and the indent level drops back to 0 afterwards; a
        // multi-line value containing ``` gets a four-backtick fence, and its \r\n becomes \n.
        writer.nested(() -> writer.field("Multi", "x\r\ny ``` z"));
        // The fence is longer than any backtick run in the content: four inside, five around.
        writer.codeBlock("json", "````");
        String text = writer.build();
        assertTrue(text.startsWith("###### Title line\n\n"));
        assertTrue(text.contains("- **Inline:** `` a`b ``\n- **Empty:** (empty)\n- **None:** (none)\n"));
        assertTrue(text.contains("  - **Multi:**\n    ````\n    x\n    y ``` z\n    ````\n"));
        assertTrue(text.endsWith("\n`````json\n````\n`````\n"));
        assertEquals(0, writer.getIndentLevel());
    }

    @Test
    void redactorReplacesTheHomeFolderAndTheUserNameOnlyAsWholePathParts() {
        // The home folder becomes ~ with either slash style; the user name is replaced only as a
        // whole path part, so /home/med stays as it is and /Users/me/c becomes /Users/<user>/c.
        assertEquals("~/a and ~\\b and /home/med/x and /Users/<user>/c",
                AiExportRedactor.redact("/home/me/a and \\home\\me\\b and /home/med/x and /Users/me/c", "/home/me/", "me"));
        // A home of "/" is left unreplaced, so paths are not all turned into ~.
        assertEquals("/ and C:\\x", AiExportRedactor.redact("/ and C:\\x", "/", null));
        // The title is lower-cased and each run of other characters becomes one underscore, with
        // the trailing "!" dropped: "Layout: My Menu!" gives layout_my_menu.
        assertEquals("fancymenu_ai_export_layout_my_menu.md",
                AiExportDocument.create("t", "Layout: My Menu!", w -> {}, w -> {}).getFileName());
    }

}
