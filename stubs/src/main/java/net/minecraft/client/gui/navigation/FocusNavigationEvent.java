/*
 * Stand-in for the game's focus navigation event (moving the focus with Tab or the arrow keys).
 * The stand-in screen has no keyboard focus navigation, so no event of it is ever made.
 */
package net.minecraft.client.gui.navigation;

public interface FocusNavigationEvent {
}
