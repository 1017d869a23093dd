/*
 * Stand-in for the game's vertex buffer builder: writes vertices of one format into a
 * ByteBufferBuilder, element by element, and builds them into a mesh.
 */
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public class BufferBuilder implements VertexConsumer {

    private final ByteBufferBuilder buffer;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int vertexSize;
    private long vertexPointer = -1L;
    private int vertices;
    /** Bit i set: element i of the format is still to be written for the current vertex. */
    private int elementsToFill;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
        this.vertexSize = format.getVertexSize();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // This stub does not check that building is still on; the game's builder throws here once
        // build has run.
        this.endLastVertex();
        this.vertexPointer = this.buffer.reserve(this.vertexSize);
        this.vertices++;
        this.elementsToFill = (1 << this.format.getElements().size()) - 1;
        long position = this.beginElement(VertexFormatElement.POSITION);
        if (position != -1L) {
            MemoryUtil.memPutFloat(position, x);
            MemoryUtil.memPutFloat(position + 4L, y);
            MemoryUtil.memPutFloat(position + 8L, z);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        long pointer = this.beginElement(VertexFormatElement.UV0);
        if (pointer != -1L) {
            MemoryUtil.memPutFloat(pointer, u);
            MemoryUtil.memPutFloat(pointer + 4L, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        long pointer = this.beginElement(VertexFormatElement.COLOR);
        if (pointer != -1L) {
            MemoryUtil.memPutByte(pointer, (byte) (argb >> 16));
            MemoryUtil.memPutByte(pointer + 1L, (byte) (argb >> 8));
            MemoryUtil.memPutByte(pointer + 2L, (byte) argb);
            MemoryUtil.memPutByte(pointer + 3L, (byte) (argb >>> 24));
        }
        return this;
    }

    /** The mesh of the vertices written, or null when there are none. */
    @Nullable
    public MeshData build() {
        if (!this.building) {
            throw new IllegalStateException("Not building!");
        }
        this.endLastVertex();
        this.building = false;
        if (this.vertices == 0) {
            return null;
        }
        ByteBufferBuilder.Result result = this.buffer.build();
        return (result == null) ? null : new MeshData(result, new MeshData.DrawState(this.format, this.vertices));
    }

    private long beginElement(VertexFormatElement element) {
        int index = this.format.getElements().indexOf(element);
        if (index < 0) {
            return -1L;
        }
        if (this.vertices == 0) {
            throw new IllegalStateException("Not currently building vertex");
        }
        // Writing an element twice in one vertex overwrites it in this stub; the game's builder
        // skips the second write once that element's bit is clear.
        this.elementsToFill &= ~(1 << index);
        return this.vertexPointer + this.format.getOffset(element);
    }

    private void endLastVertex() {
        if (this.vertices != 0 && this.elementsToFill != 0) {
            throw new IllegalStateException("Missing elements in vertex: " + Integer.toBinaryString(this.elementsToFill));
        }
    }

}
