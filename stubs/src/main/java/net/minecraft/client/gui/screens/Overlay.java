/*
 * Stand-in for the game's overlay: something drawn over the screen that takes no input (nothing
 * is drawn here).
 */
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
