/*
 * Stand-in for the game's built mesh: the vertex bytes and how to draw them.
 */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/**
 * Unlike the game's mesh data, this stub keeps no index buffer.
 */
public class MeshData implements AutoCloseable {

    private final ByteBufferBuilder.Result vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return this.vertexBuffer.byteBuffer();
    }

    public DrawState drawState() {
        return this.drawState;
    }

    @Override
    public void close() {
        this.vertexBuffer.close();
    }

    public record DrawState(VertexFormat format, int vertexCount) {
    }

}
