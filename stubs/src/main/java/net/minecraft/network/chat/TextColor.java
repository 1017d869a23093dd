/*
 * Stand-in for the game's text colour: an RGB value.
 */
package net.minecraft.network.chat;

public final class TextColor {

    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    /** The RGB value, without alpha. */
    public int getValue() {
        return this.value;
    }

}
