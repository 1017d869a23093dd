/*
 * Stand-in for the game's typed-character event: a code point.
 */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
