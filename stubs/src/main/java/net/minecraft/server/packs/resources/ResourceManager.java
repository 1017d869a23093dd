/*
 * Stand-in for the game's resource manager (the resource packs' assets). The stand-in game has
 * no resource packs: the assets of the game and the mods are the ones on the class path, which
 * the stand-ins that read assets (Language, ClientLanguage) read themselves.
 */
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
