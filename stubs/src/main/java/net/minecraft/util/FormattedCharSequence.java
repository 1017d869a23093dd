/*
 * Stand-in for the game's styled text in display order: it hands its codepoints with their
 * styles to a sink.
 */
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {

    FormattedCharSequence EMPTY = sink -> true;

    /** Hands every codepoint to the sink; false when the sink stopped early. */
    boolean accept(FormattedCharSink sink);

}
