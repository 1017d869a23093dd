/*
 * Stand-in for the game's built-in vertex formats.
 */
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {

    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(VertexFormatElement.POSITION, VertexFormatElement.UV0, VertexFormatElement.COLOR);

    private DefaultVertexFormat() {
    }

}
