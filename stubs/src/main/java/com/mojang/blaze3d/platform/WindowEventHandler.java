/*
 * Stand-in for the game's window event handler: told when the window changed its size.
 */
package com.mojang.blaze3d.platform;

public interface WindowEventHandler {

    void resizeDisplay();

}
