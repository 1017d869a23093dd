/*
 * Stand-in for the game's client-side world: the game holds one while a world is loaded
 * (Minecraft.level), none in the menus. No world content.
 */
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
