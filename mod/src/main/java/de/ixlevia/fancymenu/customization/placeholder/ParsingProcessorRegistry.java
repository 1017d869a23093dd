/*
 * Holds one fixed snapshot of text processors: none before placeholder replacement, and two after
 * it. The first replaces variable references, the second converts formatting codes. Callers get
 * the snapshot and run each stage in array order, and they can skip one after-replacement
 * processor by its id. The variable step reads the current variable snapshots on each call and
 * lets ShortReferenceResolver pick, at each reference, the variable whose name is the longest
 * match.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import de.ixlevia.fancymenu.customization.variables.UserVariableSnapshot;
import de.ixlevia.fancymenu.customization.variables.VariableHandler;

import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * The text processors that run on a text before and after its placeholders get replaced: after
 * the replacement, {@code $$name} references become the value of the variable with the longest
 * matching name, then {@code &} formatting codes become {@code §} codes.
 */
final class ParsingProcessorRegistry {

    /**
     * Passing this id to processAfterReplacement leaves variable references as written while
     * formatting codes are still converted.
     */
    static final long VARIABLE_REFERENCE_PROCESSOR_ID = 2L;
    /**
     * Matches & followed by one colour or style code character in either case; the replacement
     * keeps that character after the section sign, so &a becomes §a.
     */
    private static final Pattern FORMATTING_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    /**
     * The variable step runs before the formatting step, so & codes inside a variable's value also
     * become § codes.
     */
    private static final Snapshot SNAPSHOT = new Snapshot(
            new Processor[0],
            new Processor[]{
                    new Processor(VARIABLE_REFERENCE_PROCESSOR_ID, ParsingProcessorRegistry::resolveVariableReferences),
                    new Processor(PlaceholderParser.FORMATTING_CODE_PROCESSOR_ID, text -> FORMATTING_CODE.matcher(text).replaceAll("\u00a7$1"))
            });

    private ParsingProcessorRegistry() {
    }

    @NotNull
    static Snapshot snapshot() {
        return SNAPSHOT;
    }

    @NotNull
    private static String resolveVariableReferences(@NotNull String text) {
        // Skips reading the variable snapshots when the text holds no reference prefix.
        if (!text.contains(ShortReferenceResolver.PREFIX)) return text;
        List<UserVariableSnapshot> variables = VariableHandler.getVariableSnapshots();
        return ShortReferenceResolver.resolve(text, (in, nameStart) -> {
            UserVariableSnapshot variable = ShortReferenceResolver.findLongestName(in, nameStart, variables, UserVariableSnapshot::name);
            // The Reference carries the matched name's length and the variable's value; the result
            // is null when no variable name matches at that position.
            return (variable != null) ? new ShortReferenceResolver.Reference(variable.name().length(), variable.value()) : null;
        });
    }

    record Processor(long id, @NotNull UnaryOperator<String> function) {
    }

    /**
     * The processors in the order they run.
     */
    record Snapshot(@NotNull Processor[] beforeReplacement, @NotNull Processor[] afterReplacement) {

        @NotNull
        String processBeforeReplacement(@NotNull String text) {
            for (Processor processor : this.beforeReplacement) {
                text = processor.function().apply(text);
            }
            return text;
        }

        /**
         * @param skippedProcessorId The id of a processor that doesn't run, or 0 to run all.
         */
        @NotNull
        String processAfterReplacement(@NotNull String text, long skippedProcessorId) {
            for (Processor processor : this.afterReplacement) {
                if (processor.id() != skippedProcessorId) text = processor.function().apply(text);
            }
            return text;
        }

    }

}
