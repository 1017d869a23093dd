/*
 * Turns an action script, a tree of executable blocks, into a nested markdown list. export writes
 * a heading and the intro paragraph, then the script body, and writes the collected references
 * last, because actions are only added to them while the tree is walked. writeScript goes through
 * writeExecutables to writeExecutable, which picks a layout per block type and recurses through
 * writeBlockContent. Each recursion goes one indent level deeper through nested. IF chains follow
 * getAppendedBlock in writeAppendedBlocks, and conditions are written by
 * RequirementAiExporter.writeContainer.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.action.ActionInstance;
import de.ixlevia.fancymenu.customization.action.Executable;
import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.CommentExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.FolderExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.GenericExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.DelayExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ElseExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ElseIfExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ExecuteLaterExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ForEachExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.IfExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.WhileExecutableBlock;
import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportReferences;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the markdown export of an {@link AbstractExecutableBlock} (an action script).
 */
public final class ActionScriptAiExporter {

    static final String SCRIPT_INTRO = "Action scripts run their actions from top to bottom. Blocks like IF contain more actions, "
            + "which are listed one level deeper. The \"right now\" results of conditions were checked at the moment of the export.";

    private ActionScriptAiExporter() {
    }

    /**
     * Exports the whole action script into an export document.
     */
    @NotNull
    public static AiExportDocument export(@NotNull GenericExecutableBlock script) {
        return AiExports.create("Action Script", "action_script", writer -> {
            // Each export gets a fresh reference set, so references from earlier exports never
            // leak in.
            AiExportReferences references = new AiExportReferences();
            writer.heading(2, "Action Script");
            writer.paragraph(SCRIPT_INTRO);
            writeScript(writer, script, references);
            references.write(writer);
        });
    }

    /**
     * Writes the script body - the value placeholders and the action tree - at the writer's current
     * indentation. Referenced items are noted in the {@code references}.
     */
    public static void writeScript(@NotNull AiExportWriter writer, @NotNull AbstractExecutableBlock script, @NotNull AiExportReferences references) {
        // Marks the script blocks as used before anything is written, and does so on every call,
        // including when another exporter embeds a script.
        references.markScriptBlocksUsed();
        Map<String, Supplier<String>> valuePlaceholders = script.getValuePlaceholders();
        if (!valuePlaceholders.isEmpty()) {
            writer.bullet("**Value placeholders this script gets:**");
            // Each placeholder's current value comes from its supplier, through AiExportText.safe
            // with "" as the fallback. With a single-line value "5", name "x" becomes "**$$x:**
            // `5` (its value right now, ...)". An empty value becomes "(empty)", and a multi-line
            // value becomes a code block with the note as a sub-item.
            writer.nested(() -> valuePlaceholders.forEach((name, valueSupplier) -> {
                String lastValue = AiExportText.safe(valueSupplier, "");
                writer.field("$$" + name, lastValue, "its value right now, which is usually the value of the last time the script ran");
            }));
        }
        // The Actions label is always written, and an empty script gets "(nothing)" beneath it.
        writer.bullet("**Actions:**");
        writer.nested(() -> writeExecutables(writer, script.getExecutables(), references));
    }

    private static void writeExecutables(@NotNull AiExportWriter writer, @NotNull List<Executable> executables, @NotNull AiExportReferences references) {
        // Writing "(nothing)" keeps labels such as "Then:" from standing without any children.
        if (executables.isEmpty()) {
            writer.bullet("(nothing)");
            return;
        }
        for (Executable executable : executables) {
            writeExecutable(writer, executable, references);
        }
    }

    /**
     * The specific block types must be checked before the generic AbstractExecutableBlock branch,
     * since they are passed to writeBlockContent and so are AbstractExecutableBlocks themselves;
     * otherwise they would be written as "Block of type". An executable matching none of the
     * branches writes nothing.
     */
    private static void writeExecutable(@NotNull AiExportWriter writer, @NotNull Executable executable, @NotNull AiExportReferences references) {
        if (executable instanceof ActionInstance instance) {
            writeAction(writer, instance, references);
        } else if (executable instanceof IfExecutableBlock ifBlock) {
            writer.bullet("**IF**");
            writer.nested(() -> {
                RequirementAiExporter.writeContainer(writer, "Condition", ifBlock.condition, references, true);
                writeBlockContent(writer, "Then", ifBlock, references);
            });
            // The ELSE-IF and ELSE chain is written after the nested scope closes, so its bullets
            // sit at the same level as the IF bullet, as siblings.
            writeAppendedBlocks(writer, ifBlock.getAppendedBlock(), references);
        } else if (executable instanceof WhileExecutableBlock whileBlock) {
            writer.bullet("**WHILE**");
            writer.nested(() -> {
                RequirementAiExporter.writeContainer(writer, "Condition", whileBlock.condition, references, true);
                writeBlockContent(writer, "Repeats", whileBlock, references);
            });
        } else if (executable instanceof ForEachExecutableBlock forEachBlock) {
            writer.bullet("**FOR EACH ENTRY** of the list variable " + AiExportWriter.inlineCode(forEachBlock.getListVariableName()));
            writer.nested(() -> {
                writer.bullet("Inside, " + AiExportWriter.inlineCode("$$list_entry") + " is the current entry and " + AiExportWriter.inlineCode("$$list_index") + " its index (the first entry has index 0).");
                writeBlockContent(writer, "Repeats for every entry", forEachBlock, references);
            });
        } else if (executable instanceof DelayExecutableBlock delayBlock) {
            // The delay is written exactly as getDelayMsRaw returns it, without parsing.
            writer.bullet("**DELAY GATE** of " + AiExportWriter.inlineCode(delayBlock.getDelayMsRaw()) + " milliseconds");
            writer.nested(() -> writeBlockContent(writer, "Contains", delayBlock, references));
        } else if (executable instanceof ExecuteLaterExecutableBlock executeLaterBlock) {
            writer.bullet("**EXECUTE LATER** after " + AiExportWriter.inlineCode(executeLaterBlock.getDelayMsRaw()) + " milliseconds");
            writer.nested(() -> writeBlockContent(writer, "Contains", executeLaterBlock, references));
        } else if (executable instanceof FolderExecutableBlock folderBlock) {
            writer.bullet("**FOLDER** " + AiExportWriter.inlineCode(folderBlock.getName()));
            writer.nested(() -> writeBlockContent(writer, "Contains", folderBlock, references));
        } else if (executable instanceof CommentExecutableBlock commentBlock) {
            // A comment goes through field, so a multi-line comment becomes a code block under the
            // label.
            writer.field("COMMENT", commentBlock.getComment());
        } else if (executable instanceof AbstractExecutableBlock block) {
            writer.bullet("**Block** of type " + AiExportWriter.inlineCode(block.getBlockType()));
            writer.nested(() -> writeBlockContent(writer, "Contains", block, references));
        }
    }

    /**
     * Adds the action to the references, then builds the title from the plain display name,
     * falling back to the identifier. Actions without a value show only the title, even if a value
     * is stored. A single-line value "hello" gives "..., value: `hello`". A null value gives a
     * nested "(none)" field, and a multi-line value gives a nested code block. Both '\n' and '\r'
     * are checked, because field also treats a lone '\r' as a line break.
     */
    private static void writeAction(@NotNull AiExportWriter writer, @NotNull ActionInstance instance, @NotNull AiExportReferences references) {
        references.addAction(instance.action);
        String name = AiExportText.safe(() -> AiExportText.plain(instance.action.getDisplayName()), instance.action.getIdentifier());
        String title = "**Action:** " + name + " (" + AiExportWriter.inlineCode(instance.action.getIdentifier()) + ")";
        if (instance.action.isDeprecated()) title += " (deprecated)";
        String value = instance.value;
        if (!instance.action.hasValue()) {
            writer.bullet(title);
        } else if ((value != null) && (value.indexOf('\n') < 0) && (value.indexOf('\r') < 0)) {
            writer.bullet(title + ", value: " + AiExportWriter.inlineCode(value));
        } else {
            writer.bullet(title);
            writer.nested(() -> writer.field("Value", value));
        }
    }

    /**
     * Writes the label bullet with the block's children one level deeper.
     */
    private static void writeBlockContent(@NotNull AiExportWriter writer, @NotNull String label, @NotNull AbstractExecutableBlock block, @NotNull AiExportReferences references) {
        writer.bullet("**" + label + ":**");
        writer.nested(() -> writeExecutables(writer, block.getExecutables(), references));
    }

    /**
     * Walks the linked chain of appended blocks until getAppendedBlock returns null, writing each
     * link at the current level. The copy into block is needed because current is reassigned and
     * so cannot be captured by the lambdas.
     */
    private static void writeAppendedBlocks(@NotNull AiExportWriter writer, @Nullable AbstractExecutableBlock appended, @NotNull AiExportReferences references) {
        AbstractExecutableBlock current = appended;
        while (current != null) {
            AbstractExecutableBlock block = current;
            if (block instanceof ElseIfExecutableBlock elseIfBlock) {
                writer.bullet("**ELSE-IF**");
                writer.nested(() -> {
                    RequirementAiExporter.writeContainer(writer, "Condition", elseIfBlock.condition, references, true);
                    writeBlockContent(writer, "Then", elseIfBlock, references);
                });
            } else if (block instanceof ElseExecutableBlock) {
                writer.bullet("**ELSE**");
                writer.nested(() -> writeBlockContent(writer, "Then", block, references));
            } else {
                writer.bullet("**Appended block** of type " + AiExportWriter.inlineCode(block.getBlockType()));
                writer.nested(() -> writeBlockContent(writer, "Contains", block, references));
            }
            current = block.getAppendedBlock();
        }
    }

}
