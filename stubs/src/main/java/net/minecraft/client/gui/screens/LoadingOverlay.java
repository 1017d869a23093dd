/*
 * Stand-in for the game's loading overlay, shown while the game loads its resources.
 */
package net.minecraft.client.gui.screens;

public class LoadingOverlay extends Overlay {
}
