/*
 * Stand-in for the game's input method preedit event (the text an input method is composing).
 * The stand-in game has no input method, so no event of it is ever made.
 */
package net.minecraft.client.input;

public interface PreeditEvent {
}
