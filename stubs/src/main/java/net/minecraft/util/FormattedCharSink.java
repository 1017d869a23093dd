/*
 * Stand-in for the game's receiver of styled text, one codepoint at a time.
 */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {

    /** Takes the codepoint at the given char index with its style; false stops the text. */
    boolean accept(int index, Style style, int codepoint);

}
