/*
 * Stand-in for the game's narration output, which narratable entries fill in. There is no
 * narrator, so nothing is ever read out of it.
 */
package net.minecraft.client.gui.narration;

/**
 * Declares nothing here; the game's output has methods that take the narrated text.
 */
public interface NarrationElementOutput {
}
