/*
 * The common contract of the parts of an action script. It also has the shared placeholder
 * replacement that actions and blocks use on their values.
 */
package de.ixlevia.fancymenu.customization.action;

import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.customization.placeholder.ShortReferenceResolver;

import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * A part of an action script: an {@link ActionInstance} or an executable block holding more parts.
 */
public interface Executable {

    @NotNull
    String getIdentifier();

    /** Runs the part, with the value placeholders ({@code $$name}) of the script it runs in. */
    void execute(@NotNull Map<String, Supplier<String>> valuePlaceholders);

    /** Replaces the value placeholders ({@code $$name}) in the text, then all other placeholders. */
    @NotNull
    static String replacePlaceholders(@NotNull String text, @NotNull Map<String, Supplier<String>> valuePlaceholders) {
        // Each short reference found in the text is offered to this lambda, which matches it
        // against the names of the value placeholders.
        String replaced = ShortReferenceResolver.resolve(text, (in, nameStart) -> {
            String name = ShortReferenceResolver.findLongestName(in, nameStart, valuePlaceholders.keySet(), n -> n);
            // The supplier is called once for each reference found, so the value is computed anew
            // every time. With no matching name the lambda returns null.
            return (name != null) ? new ShortReferenceResolver.Reference(name.length(), valuePlaceholders.get(name).get()) : null;
        });
        // Value placeholders are replaced first, so their values pass through the normal
        // placeholder parser afterwards.
        return PlaceholderParser.replacePlaceholdersPreservingFormattingCodes(replaced);
    }

}
