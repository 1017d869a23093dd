/*
 * Stand-in for the game's vertex format element: one attribute of a vertex, its component type
 * and count.
 */
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(String name, Type type, int count) {

    public static final VertexFormatElement POSITION = new VertexFormatElement("Position", Type.FLOAT, 3);
    public static final VertexFormatElement COLOR = new VertexFormatElement("Color", Type.UBYTE, 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement("UV0", Type.FLOAT, 2);

    public int byteSize() {
        return this.type.size() * this.count;
    }

    public enum Type {
        FLOAT(4),
        UBYTE(1);

        private final int size;

        Type(int size) {
            this.size = size;
        }

        public int size() {
            return this.size;
        }
    }

}
