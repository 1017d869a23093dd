/*
 * Stand-in for the game's font choice of a text style: a font resource by its identifier.
 */
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {

    /** The font defined by the resource of this identifier. */
    record Resource(Identifier id) implements FontDescription {
    }

}
