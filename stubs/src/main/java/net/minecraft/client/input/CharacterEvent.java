/*
 * Stand-in for the game's typed-character event: a code point and modifier bits.
 */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {

    public CharacterEvent(int codepoint) {
        this(codepoint, 0);
    }

}
