/*
 * Stand-in for the game's vertex format: the elements of a vertex, packed one after the other.
 */
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {

    private final List<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(VertexFormatElement... elements) {
        this.elements = List.of(elements);
        this.offsets = new int[elements.length];
        int offset = 0;
        for (int i = 0; i < elements.length; i++) {
            this.offsets[i] = offset;
            offset += elements[i].byteSize();
        }
        this.vertexSize = offset;
    }

    public List<VertexFormatElement> getElements() {
        return this.elements;
    }

    public boolean contains(VertexFormatElement element) {
        return this.elements.contains(element);
    }

    /** The byte offset of the element within a vertex, or -1 when the format hasn't it. */
    public int getOffset(VertexFormatElement element) {
        int index = this.elements.indexOf(element);
        return (index < 0) ? -1 : this.offsets[index];
    }

    public int getVertexSize() {
        return this.vertexSize;
    }

    /** How vertices form primitives. */
    public enum Mode {
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }

}
