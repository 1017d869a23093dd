/*
 * Clips vertex buffers of triangles or quads against a convex ScissorShape in two passes. clip
 * first runs classify on every primitive, mapping each position through a PositionTransform into
 * shape space and testing it against the shape's edge equations, and stores one state per
 * primitive. If every primitive is inside, it returns UNCHANGED and writes nothing. Otherwise it
 * rebuilds the reusable output buffer: inside primitives are copied byte for byte, outside ones
 * are skipped, and crossing ones go through clipPrimitive. That method cuts the primitive's
 * VertexLayout components with Sutherland Hodgman and writes the result back as a fan. All scratch
 * arrays and the output are instance state, so each call overwrites the previous result.
 */
package de.ixlevia.fancymenu.util.rendering.scissor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Splits vertex buffers at the edges of a {@link ScissorShape}. Primitives fully
 * inside the shape get copied unchanged, primitives fully outside get dropped and
 * primitives crossing an edge get cut to the visible part, with all vertex
 * attributes interpolated at the new corners.
 */
public final class ScissorShapeClipper {

    /**
     * Returned by {@link #clip} when the buffer does not need to get rewritten.
     */
    public static final int UNCHANGED = -1;

    /**
     * Per primitive states that the classify pass stores in primitiveStates and the rewrite pass
     * reads back.
     */
    private static final byte PRIMITIVE_INSIDE = 0;
    private static final byte PRIMITIVE_OUTSIDE = 1;
    private static final byte PRIMITIVE_CROSSING = 2;

    /**
     * Direct, native order buffer that clip reuses; ensureOutputCapacity replaces it when it runs
     * out of room, and the final flip leaves exactly the written bytes between 0 and the limit.
     */
    private ByteBuffer output = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
    /**
     * Holds one state per primitive of the current call; it is only grown, never shrunk.
     */
    private byte[] primitiveStates = new byte[64];
    /**
     * Double buffered per corner attribute arrays: each edge pass reads polygon, writes
     * nextPolygon, then swapPolygons exchanges them.
     */
    private double[][] polygon = new double[16][];
    private double[][] nextPolygon = new double[16][];
    /**
     * Shape space coordinates parallel to polygon and nextPolygon, swapped together with them.
     */
    private double[] polygonScreenX = new double[16];
    private double[] polygonScreenY = new double[16];
    private double[] nextScreenX = new double[16];
    private double[] nextScreenY = new double[16];
    /**
     * Four slots are enough because primitiveSize is limited to 3 or 4.
     */
    private final float[] screenX = new float[4];
    private final float[] screenY = new float[4];

    /**
     * Rewrites the given buffer towards the visible parts of the given shape.
     *
     * @param source            buffer to clip, read with absolute positions
     * @param start             absolute position of the first vertex to process
     * @param vertexCount       amount of vertices to process, must be a multiple of the primitive size
     * @param layout            format of the vertices, colors and UVs get interpolated alongside positions
     * @param primitiveSize     amount of vertices per primitive, 3 or 4
     * @param shape             convex scissor area in the coordinate space the transform maps to
     * @param positionTransform transform raw vertex positions get multiplied with before scissoring
     * @return amount of vertices the rewritten buffer holds, or {@link #UNCHANGED}
     */
    public int clip(@NotNull ByteBuffer source, int start, int vertexCount, @NotNull VertexLayout layout, int primitiveSize, @NotNull ScissorShape shape, @NotNull PositionTransform positionTransform) {
        if (primitiveSize != 3 && primitiveSize != 4) {
            throw new IllegalArgumentException("Only quads and triangles can get clipped");
        }
        // Example: 10 vertices with quads leaves 10 % 4 = 2 stray vertices, so the buffer is
        // returned as UNCHANGED.
        if (vertexCount <= 0 || vertexCount % primitiveSize != 0) {
            // Empty buffers and partial primitives stay untouched
            return UNCHANGED;
        }

        int primitiveCount = vertexCount / primitiveSize;
        // Grows to at least double; with 64 slots and 100 primitives the new array holds max(100,
        // 128) = 128.
        if (this.primitiveStates.length < primitiveCount) {
            this.primitiveStates = new byte[Math.max(primitiveCount, this.primitiveStates.length * 2)];
        }

        boolean needsRewrite = false;
        for (int primitive = 0; primitive < primitiveCount; primitive++) {
            // Example: start 0, vertexSize 28, quads; primitive 2 begins at 2 * 4 * 28 = 224.
            int offset = start + primitive * primitiveSize * layout.vertexSize;
            byte state = this.classify(source, offset, layout, primitiveSize, shape, positionTransform);
            this.primitiveStates[primitive] = state;
            if (state != PRIMITIVE_INSIDE) {
                needsRewrite = true;
            }
        }

        // The caller keeps using the source buffer; output is left as it was from any earlier
        // call.
        if (!needsRewrite) {
            return UNCHANGED;
        }

        // Discards the previous result by resetting position to 0 and limit to capacity.
        this.output.clear();
        int resultVertexCount = 0;
        for (int primitive = 0; primitive < primitiveCount; primitive++) {
            int offset = start + primitive * primitiveSize * layout.vertexSize;
            byte state = this.primitiveStates[primitive];
            // PRIMITIVE_OUTSIDE falls through both branches and contributes no vertices.
            if (state == PRIMITIVE_INSIDE) {
                this.copyToOutput(source, offset, primitiveSize * layout.vertexSize);
                resultVertexCount += primitiveSize;
            } else if (state == PRIMITIVE_CROSSING) {
                // May add 0 when the cut leaves fewer than 3 corners.
                resultVertexCount += this.clipPrimitive(source, offset, layout, primitiveSize, shape, positionTransform);
            }
        }
        this.output.flip();
        // A result of 0 means everything was clipped away, which differs from UNCHANGED, where the
        // source stays as it is.
        return resultVertexCount;
    }

    /**
     * Rewritten vertex data, valid until the next {@link #clip} call.
     */
    @NotNull
    public ByteBuffer getOutput() {
        return this.output;
    }

    /**
     * Classifies a primitive against the shape. A primitive with all vertices beyond
     * the tolerance outside of one edge is outside, a primitive with no vertex beyond
     * the tolerance outside of any edge is inside, everything else is crossing.
     */
    private byte classify(@NotNull ByteBuffer source, int offset, @NotNull VertexLayout layout, int primitiveSize, @NotNull ScissorShape shape, @NotNull PositionTransform positionTransform) {
        if (shape.isEmpty()) {
            return PRIMITIVE_OUTSIDE;
        }

        // The raw position is read as three consecutive floats at positionOffset, so the layout
        // must put x, y and z there.
        for (int vertex = 0; vertex < primitiveSize; vertex++) {
            int position = offset + vertex * layout.vertexSize + layout.positionOffset;
            float x = source.getFloat(position);
            float y = source.getFloat(position + 4);
            float z = source.getFloat(position + 8);
            this.screenX[vertex] = positionTransform.x(x, y, z);
            this.screenY[vertex] = positionTransform.y(x, y, z);
        }

        boolean allInside = true;
        for (int edge = 0; edge < shape.edgeA.length; edge++) {
            int outsideCount = 0;
            for (int vertex = 0; vertex < primitiveSize; vertex++) {
                // The tolerance makes a vertex 0.0005 outside an edge count as inside, which keeps
                // near-touching primitives on the copy path.
                if (shape.edgeA[edge] * this.screenX[vertex] + shape.edgeB[edge] * this.screenY[vertex] + shape.edgeC[edge] < -ScissorShape.EDGE_TOLERANCE) {
                    outsideCount++;
                }
            }
            // Every vertex lies beyond the same edge, and the shape is convex, so no part of the
            // primitive can be visible.
            if (outsideCount == primitiveSize) {
                return PRIMITIVE_OUTSIDE;
            }
            if (outsideCount > 0) {
                allInside = false;
            }
        }
        // A primitive outside different edges with different vertices is still crossing, even if
        // it misses the shape; clipPrimitive then ends with fewer than 3 corners and writes
        // nothing.
        return allInside ? PRIMITIVE_INSIDE : PRIMITIVE_CROSSING;
    }

    /**
     * Cuts a primitive against the shape and writes the resulting fan into the
     * output. Colors, UVs and all other layout components get interpolated together
     * with the positions.
     */
    private int clipPrimitive(@NotNull ByteBuffer source, int offset, @NotNull VertexLayout layout, int primitiveSize, @NotNull ScissorShape shape, @NotNull PositionTransform positionTransform) {
        // Includes the three position components, so positions are interpolated like colors and
        // UVs.
        int componentCount = layout.componentOffsets.length;
        int vertexCount = primitiveSize;

        // Cutting a convex polygon with one half plane adds at most one corner, so a quad against
        // four edges needs at most 8 slots; 9 are requested.
        this.ensurePolygonCapacity(vertexCount + shape.edgeA.length + 1, componentCount);
        // Raw attributes are interpolated with fractions computed in shape space, which matches
        // only because the transform is affine and so keeps ratios along a segment.
        for (int vertex = 0; vertex < primitiveSize; vertex++) {
            int vertexOffset = offset + vertex * layout.vertexSize;
            double[] attributes = this.polygon[vertex];
            for (int component = 0; component < componentCount; component++) {
                attributes[component] = layout.read(source, vertexOffset, component);
            }
            int position = vertexOffset + layout.positionOffset;
            float x = source.getFloat(position);
            float y = source.getFloat(position + 4);
            float z = source.getFloat(position + 8);
            this.polygonScreenX[vertex] = positionTransform.x(x, y, z);
            this.polygonScreenY[vertex] = positionTransform.y(x, y, z);
        }

        // Stops early once every corner has been cut away.
        for (int edge = 0; edge < shape.edgeA.length && vertexCount > 0; edge++) {
            double ea = shape.edgeA[edge];
            double eb = shape.edgeB[edge];
            double ec = shape.edgeC[edge];

            int newCount = 0;
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int next = (vertex + 1) % vertexCount;
                double value = ea * this.polygonScreenX[vertex] + eb * this.polygonScreenY[vertex] + ec;
                double nextValue = ea * this.polygonScreenX[next] + eb * this.polygonScreenY[next] + ec;
                // Cutting uses 0 instead of the tolerance, so a vertex slightly outside is moved
                // onto the edge here even though classify tolerated it.
                boolean inside = value >= 0.0;
                if (inside) {
                    this.copyCorner(vertex, newCount, componentCount);
                    newCount++;
                }
                if (inside != nextValue >= 0.0) {
                    // The signs differ, so the denominator is never zero and the fraction lies in
                    // [0, 1); value 2 and next -1 give 2 / 3 of the way toward the next corner.
                    double fraction = value / (value - nextValue);
                    double[] a = this.polygon[vertex];
                    double[] b = this.polygon[next];
                    // Writes into nextPolygon at the slot after the copied corner, so the new
                    // corners keep their winding order.
                    double[] intersection = this.nextPolygon[newCount];
                    for (int component = 0; component < componentCount; component++) {
                        intersection[component] = a[component] + (b[component] - a[component]) * fraction;
                    }
                    this.nextScreenX[newCount] = this.polygonScreenX[vertex] + (this.polygonScreenX[next] - this.polygonScreenX[vertex]) * fraction;
                    this.nextScreenY[newCount] = this.polygonScreenY[vertex] + (this.polygonScreenY[next] - this.polygonScreenY[vertex]) * fraction;
                    newCount++;
                }
            }
            // The output of this edge becomes the input of the next.
            this.swapPolygons();
            vertexCount = newCount;
        }

        // Fewer than 3 corners enclose no area, so nothing is written for this primitive.
        if (vertexCount < 3) {
            return 0;
        }

        // Fan triangulation around corner 0
        int resultVertexCount = 0;
        // Example with 5 corners: corner 1 gives 0,1,2,3 and corner 3 gives 0,3,4,4, a degenerate
        // quad that draws as a triangle; 8 vertices in total.
        if (primitiveSize == 4) {
            // Quads of corners 0, i, i + 1 and i + 2; the last quad repeats the final corner if only a triangle is left
            for (int corner = 1; corner < vertexCount - 1; corner += 2) {
                int fourthCorner = Math.min(corner + 2, vertexCount - 1);
                this.writeCorner(source, offset, layout, 0);
                this.writeCorner(source, offset, layout, corner);
                this.writeCorner(source, offset, layout, corner + 1);
                this.writeCorner(source, offset, layout, fourthCorner);
                resultVertexCount += 4;
            }
        } else {
            // Example with 5 corners: triangles 0,1,2 then 0,2,3 then 0,3,4, for 9 vertices.
            for (int corner = 1; corner < vertexCount - 1; corner++) {
                this.writeCorner(source, offset, layout, 0);
                this.writeCorner(source, offset, layout, corner);
                this.writeCorner(source, offset, layout, corner + 1);
                resultVertexCount += 3;
            }
        }
        return resultVertexCount;
    }

    private void copyCorner(int source, int destination, int componentCount) {
        // Only the first componentCount values are copied, because inner arrays may be longer from
        // an earlier, wider layout.
        System.arraycopy(this.polygon[source], 0, this.nextPolygon[destination], 0, componentCount);
        this.nextScreenX[destination] = this.polygonScreenX[source];
        this.nextScreenY[destination] = this.polygonScreenY[source];
    }

    /**
     * Swaps only references, so the old arrays become the next pass's scratch space without being
     * reallocated.
     */
    private void swapPolygons() {
        double[][] temporaryPolygon = this.polygon;
        this.polygon = this.nextPolygon;
        this.nextPolygon = temporaryPolygon;
        double[] temporaryX = this.polygonScreenX;
        this.polygonScreenX = this.nextScreenX;
        this.nextScreenX = temporaryX;
        double[] temporaryY = this.polygonScreenY;
        this.polygonScreenY = this.nextScreenY;
        this.nextScreenY = temporaryY;
    }

    /**
     * Copies the first vertex of the source primitive and overwrites its layout components with the corner's values,
     * so attributes outside of the layout are taken from that vertex.
     */
    private void writeCorner(@NotNull ByteBuffer source, int primitiveOffset, @NotNull VertexLayout layout, int corner) {
        // The position is saved first because copyToOutput advances it, and the components are
        // then overwritten at absolute offsets from here.
        int writeOffset = this.output.position();
        this.copyToOutput(source, primitiveOffset, layout.vertexSize);
        double[] attributes = this.polygon[corner];
        for (int component = 0; component < layout.componentOffsets.length; component++) {
            // this.output is read after copyToOutput, which may have replaced the buffer while
            // growing it.
            layout.write(this.output, writeOffset, component, attributes[component]);
        }
    }

    private void ensurePolygonCapacity(int vertexCount, int componentCount) {
        // Example: 16 slots and a need for 21 give max(21, 32) = 32; all six arrays are replaced,
        // and their inner arrays start as null.
        if (this.polygon.length < vertexCount || this.polygonScreenX.length < vertexCount) {
            int capacity = Math.max(vertexCount, this.polygon.length * 2);
            this.polygon = new double[capacity][];
            this.nextPolygon = new double[capacity][];
            this.polygonScreenX = new double[capacity];
            this.polygonScreenY = new double[capacity];
            this.nextScreenX = new double[capacity];
            this.nextScreenY = new double[capacity];
        }
        // Walks every slot, not only vertexCount, so both buffers are fully allocated and are
        // reallocated when a layout with more components arrives.
        for (int vertex = 0; vertex < this.polygon.length; vertex++) {
            if (this.polygon[vertex] == null || this.polygon[vertex].length < componentCount) {
                this.polygon[vertex] = new double[componentCount];
            }
            if (this.nextPolygon[vertex] == null || this.nextPolygon[vertex].length < componentCount) {
                this.nextPolygon[vertex] = new double[componentCount];
            }
        }
    }

    private void copyToOutput(@NotNull ByteBuffer source, int sourceOffset, int length) {
        this.ensureOutputCapacity(length);
        int writePosition = this.output.position();
        // The absolute bulk put moves neither buffer's position, so the source position stays as
        // it was and the output position is advanced by hand.
        this.output.put(writePosition, source, sourceOffset, length);
        this.output.position(writePosition + length);
    }

    private void ensureOutputCapacity(int additionalLength) {
        // Example: capacity 4096 with position 4080 and 28 bytes needed gives max(4108, 8192) =
        // 8192.
        if (this.output.remaining() >= additionalLength) {
            return;
        }
        int requiredLength = this.output.position() + additionalLength;
        ByteBuffer grownOutput = ByteBuffer.allocateDirect(Math.max(requiredLength, this.output.capacity() * 2)).order(ByteOrder.nativeOrder());
        // flip followed by put copies the bytes written so far and leaves the new buffer's
        // position right after them, so writing continues where it stopped.
        this.output.flip();
        grownOutput.put(this.output);
        this.output = grownOutput;
    }

    public enum ComponentType {
        FLOAT(4),
        UBYTE(1),
        BYTE(1),
        USHORT(2),
        SHORT(2),
        UINT(4),
        INT(4);

        /**
         * Byte width of one component, used by Builder.add to place consecutive components.
         */
        public final int size;

        ComponentType(int size) {
            this.size = size;
        }
    }

    /**
     * Describes which components of a vertex get interpolated and rewritten.
     * The three position components are part of the components and get interpolated like all others.
     */
    public static final class VertexLayout {

        /**
         * Size in bytes of a whole vertex, used as the stride between vertices and as the length
         * copied per vertex.
         */
        final int vertexSize;
        final int positionOffset;
        /**
         * One entry per scalar component, with byte offsets relative to the vertex start, paired
         * by index with componentTypes.
         */
        final int[] componentOffsets;
        final ComponentType[] componentTypes;

        private VertexLayout(int vertexSize, int positionOffset, int[] componentOffsets, ComponentType[] componentTypes) {
            this.vertexSize = vertexSize;
            this.positionOffset = positionOffset;
            this.componentOffsets = componentOffsets;
            this.componentTypes = componentTypes;
        }

        @NotNull
        public static Builder builder(int vertexSize) {
            return new Builder(vertexSize);
        }

        public int getVertexSize() {
            return this.vertexSize;
        }

        /**
         * Unsigned types are masked so they widen without sign: a stored byte -1 reads as 255 for
         * UBYTE and as -1 for BYTE.
         */
        double read(@NotNull ByteBuffer buffer, int vertexOffset, int component) {
            int offset = vertexOffset + this.componentOffsets[component];
            return switch (this.componentTypes[component]) {
                case FLOAT -> buffer.getFloat(offset);
                case UBYTE -> buffer.get(offset) & 0xFF;
                case BYTE -> buffer.get(offset);
                case USHORT -> buffer.getShort(offset) & 0xFFFF;
                case SHORT -> buffer.getShort(offset);
                case UINT -> buffer.getInt(offset) & 0xFFFFFFFFL;
                case INT -> buffer.getInt(offset);
            };
        }

        /**
         * Integer types are rounded and clamped: an interpolated UBYTE of 127.5 becomes 128 and
         * -0.3 becomes 0; UINT values up to 0xFFFFFFFF keep their bit pattern when cast to int.
         */
        void write(@NotNull ByteBuffer buffer, int vertexOffset, int component, double value) {
            int offset = vertexOffset + this.componentOffsets[component];
            switch (this.componentTypes[component]) {
                case FLOAT -> buffer.putFloat(offset, (float) value);
                case UBYTE -> buffer.put(offset, (byte) clampRound(value, 0, 0xFFL));
                case BYTE -> buffer.put(offset, (byte) clampRound(value, Byte.MIN_VALUE, Byte.MAX_VALUE));
                case USHORT -> buffer.putShort(offset, (short) clampRound(value, 0, 0xFFFFL));
                case SHORT -> buffer.putShort(offset, (short) clampRound(value, Short.MIN_VALUE, Short.MAX_VALUE));
                case UINT -> buffer.putInt(offset, (int) clampRound(value, 0, 0xFFFFFFFFL));
                case INT -> buffer.putInt(offset, (int) clampRound(value, Integer.MIN_VALUE, Integer.MAX_VALUE));
            }
        }

        private static long clampRound(double value, long min, long max) {
            return Math.max(min, Math.min(max, Math.round(value)));
        }

        @Override
        public String toString() {
            return "VertexLayout[size=" + this.vertexSize + ", position=" + this.positionOffset + ", offsets=" + Arrays.toString(this.componentOffsets) + ", types=" + Arrays.toString(this.componentTypes) + "]";
        }

        public static final class Builder {

            private final int vertexSize;
            /**
             * -1 marks a missing position, which build rejects.
             */
            private int positionOffset = -1;
            /**
             * Grows by doubling when full, one scalar component per slot.
             */
            private int[] offsets = new int[16];
            private ComponentType[] types = new ComponentType[16];
            private int count = 0;

            private Builder(int vertexSize) {
                this.vertexSize = vertexSize;
            }

            /**
             * Sets the position offset and adds the 3 float position components.
             */
            @NotNull
            public Builder position(int offset) {
                this.positionOffset = offset;
                // The position is also added as three normal components, so clipping interpolates
                // and rewrites it.
                return this.add(offset, ComponentType.FLOAT, 3);
            }

            @NotNull
            public Builder add(int offset, @NotNull ComponentType componentType, int componentCount) {
                // Example: add(12, UBYTE, 4) records offsets 12, 13, 14 and 15.
                for (int component = 0; component < componentCount; component++) {
                    if (this.count == this.offsets.length) {
                        this.offsets = Arrays.copyOf(this.offsets, this.count * 2);
                        this.types = Arrays.copyOf(this.types, this.count * 2);
                    }
                    this.offsets[this.count] = offset + component * componentType.size;
                    this.types[this.count] = componentType;
                    this.count++;
                }
                return this;
            }

            @NotNull
            public VertexLayout build() {
                if (this.positionOffset < 0) {
                    throw new IllegalStateException("Vertex layouts need a position");
                }
                // Copies trimmed to count, so later calls on the builder leave the built layout
                // unchanged.
                return new VertexLayout(this.vertexSize, this.positionOffset, Arrays.copyOf(this.offsets, this.count), Arrays.copyOf(this.types, this.count));
            }

        }

    }

    /**
     * Affine position transform, moving raw vertex positions into the scissor space.
     */
    public record PositionTransform(float xx, float xy, float xz, float xw, float yx, float yy, float yz, float yw) {

        /**
         * Passes x and y through and ignores z.
         */
        public static final PositionTransform IDENTITY = new PositionTransform(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F);

        public float x(float positionX, float positionY, float positionZ) {
            // Each output axis is one row of a 3x4 affine matrix, so z can also shift the scissor
            // space position.
            return this.xx * positionX + this.xy * positionY + this.xz * positionZ + this.xw;
        }

        public float y(float positionX, float positionY, float positionZ) {
            return this.yx * positionX + this.yy * positionY + this.yz * positionZ + this.yw;
        }

    }

}
