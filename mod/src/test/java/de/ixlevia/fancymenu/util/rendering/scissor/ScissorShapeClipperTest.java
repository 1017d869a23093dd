/*
 * Clips vertex buffers of axis-aligned quads against a convex diamond and reads back what the
 * clipper wrote. The quads helper writes vertices in LAYOUT form: 16 bytes each, holding x, y and
 * z floats and then four color bytes. clip gets the buffer, the vertex count and the shape, and
 * getOutput holds the vertices of the latest clip call. A call that needs no change returns
 * UNCHANGED instead of a count.
 */
package de.ixlevia.fancymenu.util.rendering.scissor;

import de.ixlevia.fancymenu.util.rendering.scissor.ScissorShapeClipper.ComponentType;
import de.ixlevia.fancymenu.util.rendering.scissor.ScissorShapeClipper.PositionTransform;
import de.ixlevia.fancymenu.util.rendering.scissor.ScissorShapeClipper.VertexLayout;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.jupiter.api.Assertions.*;

class ScissorShapeClipperTest {

    /** Position (3 floats) and RGBA color (4 bytes) a vertex. */
    private static final VertexLayout LAYOUT = VertexLayout.builder(16).position(0).add(12, ComponentType.UBYTE, 4).build();
    /** A square of 10 turned by 45 degrees: corners at the middle of the edges of 0,0 - 10,10. */
    private static final ScissorShape DIAMOND = ScissorShape.ofConvexPolygon(new float[]{5, 10, 5, 0}, new float[]{0, 5, 10, 5});

    @Test
    void quadsInsideStayOutsideGoAndCrossingOnesGetCutWithTheirColors() {
        ScissorShapeClipper clipper = new ScissorShapeClipper();
        // Every corner of 4..6 is within 2 of the center in |dx| + |dy|, so nothing needs cutting.
        assertEquals(ScissorShapeClipper.UNCHANGED, clipper.clip(quads(4, 6), 0, 4, LAYOUT, 4, DIAMOND, PositionTransform.IDENTITY));
        // One quad inside and one outside: only the inside one is left.
        ByteBuffer two = quads(4, 6, 20, 30);
        assertEquals(4, clipper.clip(two, 0, 8, LAYOUT, 4, DIAMOND, PositionTransform.IDENTITY));
        // The first float of the output is the x of the kept quad's first corner, 4, so the inside
        // quad comes out unmodified.
        assertEquals(4.0F, clipper.getOutput().getFloat(0));
        // The square 0..10 with red going from 0 (left) to 250 (right) is cut to the diamond.
        int vertices = clipper.clip(quads(0, 10), 0, 4, LAYOUT, 4, DIAMOND, PositionTransform.IDENTITY);
        assertTrue((vertices >= 4) && (vertices % 4 == 0));
        ByteBuffer output = clipper.getOutput();
        for (int vertex = 0; vertex < vertices; vertex++) {
            float x = output.getFloat(vertex * 16);
            float y = output.getFloat(vertex * 16 + 4);
            assertTrue(DIAMOND.contains(x, y), x + "," + y);
            // New corners get red interpolated along the cut edges, so at x = 5 red must be 125.
            // The & 0xFF undoes the signed byte, so the 250 at x = 10 reads back as 250 and not as
            // -6.
            assertEquals(Math.round(x * 25), output.get(vertex * 16 + 12) & 0xFF);
        }
        // A rotated rectangle intersected with an axis-aligned one keeps only the common part.
        ScissorShape cut = ScissorShape.intersect(DIAMOND, ScissorShape.ofRectangle(0, 0, 5, 10));
        // (2.5, 5) lies in both shapes, (7.5, 5) only in the diamond, and (1, 1) only in the
        // rectangle, since |1 - 5| + |1 - 5| = 8.
        assertTrue(cut.contains(2.5, 5) && !cut.contains(7.5, 5) && !cut.contains(1, 1));
    }

    /** Axis-aligned quads from (min,min) to (max,max), one a pair of numbers; red follows x (25 a unit). */
    private static ByteBuffer quads(float... bounds) {
        // Each pair of bounds makes one quad of 4 vertices of 16 bytes, so quads(0, 10) allocates
        // 64 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bounds.length / 2 * 4 * 16).order(ByteOrder.nativeOrder());
        for (int quad = 0; quad < bounds.length; quad += 2) {
            float min = bounds[quad];
            float max = bounds[quad + 1];
            float[][] corners = {{min, min}, {min, max}, {max, max}, {max, min}};
            for (float[] corner : corners) {
                buffer.putFloat(corner[0]).putFloat(corner[1]).putFloat(0.0F);
                buffer.put((byte) Math.round(corner[0] * 25)).put((byte) 0).put((byte) 0).put((byte) 255);
            }
        }
        // flip sets the limit to the bytes written and the position back to 0, so the clipper
        // reads from the first vertex.
        return buffer.flip();
    }

}
