/*
 * Stand-in for the game's font: a fixed-width font of 6 pixels per character and 9 pixels per line,
 * enough to measure text; nothing is drawn.
 */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {

    public final int lineHeight = 9;

    public int width(String text) {
        // Every character counts 6 pixels here, whereas the game's font adds up each glyph's own
        // advance width.
        return (text == null) ? 0 : text.codePointCount(0, text.length()) * 6;
    }

    public int width(Component text) {
        return this.width(text.getString());
    }

}
