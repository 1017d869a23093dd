/*
 * Stand-in for the game's GPU texture formats: the bytes each texel takes.
 */
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    /**
     * The game also has single-channel red formats that this stub lacks.
     */
    RGBA8(4),
    DEPTH32(4);

    private final int pixelSize;

    TextureFormat(int pixelSize) {
        this.pixelSize = pixelSize;
    }

    public int pixelSize() {
        return this.pixelSize;
    }
}
