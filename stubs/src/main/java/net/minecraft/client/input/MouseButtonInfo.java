/*
 * Stand-in for the game's mouse button input: a GLFW button code and modifier bits.
 */
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
