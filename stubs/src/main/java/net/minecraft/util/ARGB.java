/*
 * Stand-in for the game's packed colour helpers.
 */
package net.minecraft.util;

public final class ARGB {

    private ARGB() {
    }

    /** The ARGB colour with red and blue swapped, the byte order of a native image pixel; the same swap turns ABGR back into ARGB. */
    public static int toABGR(int argb) {
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

}
