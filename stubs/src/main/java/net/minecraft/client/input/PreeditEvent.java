/*
 * Stand-in for the game's input method preedit event: the text being composed and where its
 * caret is.
 */
package net.minecraft.client.input;

public record PreeditEvent(String fullText, int caretPosition) {
}
