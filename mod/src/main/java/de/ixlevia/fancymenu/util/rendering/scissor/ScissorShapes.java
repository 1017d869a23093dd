/*
 * Stores a ScissorShape on each ScreenRectangle through the holder interface, and clips buffered
 * GUI vertices to it. setActiveScissor copies the current rectangle's shape into the static
 * activeShape. clipToActiveShape then replaces the tail of the builder's byte buffer with the
 * clipper's output. The active scissor must therefore be set before a builder is clipped, and a
 * null rectangle makes clipping a no-op. CLIPPER and activeShape are plain static state shared by
 * every call.
 */
package de.ixlevia.fancymenu.util.rendering.scissor;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinBufferBuilder;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinByteBufferBuilder;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

import java.nio.ByteBuffer;

/**
 * The {@link ScissorShape}s of GUI scissor rectangles: each rectangle holds its own shape (see
 * {@link ScissorShapeHolder}), so a shape is found only through the very rectangle instance it was
 * set on. While a GUI element gets drawn, its scissor rectangle's shape is the active shape, and the
 * vertices of the element get clipped to it before the buffer is built.
 * <p>
 * Render thread only.
 */
public final class ScissorShapes {

    /**
     * One clipper instance serves every call; its output is copied into the builder's buffer
     * directly after clip.
     */
    private static final ScissorShapeClipper CLIPPER = new ScissorShapeClipper();

    @Nullable
    private static ScissorShape activeShape;

    private ScissorShapes() {
    }

    /**
     * @return The shape of the rectangle, or {@code null} if it has none (or no rectangle is given)
     */
    @Nullable
    public static ScissorShape getShape(@Nullable ScreenRectangle rectangle) {
        // The cast goes through Object because ScreenRectangle does not declare ScissorShapeHolder
        // at compile time; at runtime it throws ClassCastException if the rectangle does not
        // implement it.
        return (rectangle != null) ? ((ScissorShapeHolder) (Object) rectangle).getScissorShape_FancyMenu() : null;
    }

    public static void setShape(@NotNull ScreenRectangle rectangle, @Nullable ScissorShape shape) {
        ((ScissorShapeHolder) (Object) rectangle).setScissorShape_FancyMenu(shape);
    }

    /**
     * Makes the shape of the given scissor rectangle the active shape; {@code null} ends clipping.
     */
    public static void setActiveScissor(@Nullable ScreenRectangle scissorArea) {
        // Lookup is by instance, so an equal rectangle created elsewhere without a shape gives
        // null and turns clipping off.
        activeShape = getShape(scissorArea);
    }

    /**
     * Clips the vertices the builder holds to the active shape and puts the clipped vertices in their
     * place, so the builder builds only what is inside the shape.
     */
    public static void clipToActiveShape(@NotNull BufferBuilder builder) {
        ScissorShape shape = activeShape;
        if (shape == null) {
            return;
        }
        IMixinBufferBuilder access = (IMixinBufferBuilder) builder;
        int vertices = access.get_vertices_FancyMenu();
        int primitiveSize = access.get_mode_FancyMenu().primitiveLength;
        VertexFormat format = access.get_format_FancyMenu();
        // Only triangle or quad primitives in a format with a position element are clipped. An
        // empty builder, line modes or formats without position stay untouched.
        if ((vertices == 0) || ((primitiveSize != 3) && (primitiveSize != 4)) || !format.contains(VertexFormatElement.POSITION)) {
            return;
        }
        int vertexSize = access.get_vertexSize_FancyMenu();
        ByteBufferBuilder buffer = access.get_buffer_FancyMenu();
        IMixinByteBufferBuilder bufferAccess = (IMixinByteBufferBuilder) buffer;
        // The builder's vertices are the last ones written to the buffer.
        int start = bufferAccess.get_writeOffset_FancyMenu() - (vertices * vertexSize);
        // A ByteBuffer view over the builder's own vertex bytes, spanning vertices * vertexSize
        // from pointer + start, without copying.
        ByteBuffer source = MemoryUtil.memByteBuffer(bufferAccess.get_pointer_FancyMenu() + start, vertices * vertexSize);
        // GUI vertices and scissor rectangles are both in GUI coordinates.
        int clipped = CLIPPER.clip(source, 0, vertices, layoutOf(format), primitiveSize, shape, ScissorShapeClipper.PositionTransform.IDENTITY);
        // UNCHANGED means no vertex was cut, so the buffer stays exactly as written.
        if (clipped == ScissorShapeClipper.UNCHANGED) {
            return;
        }
        // The write offset is rewound to where the builder's vertices began, so the next reserve
        // starts there and the clipped vertices take the originals' place.
        bufferAccess.set_writeOffset_FancyMenu(start);
        long target = buffer.reserve(clipped * vertexSize);
        MemoryUtil.memCopy(MemoryUtil.memAddress(CLIPPER.getOutput()), target, (long) clipped * vertexSize);
        access.set_vertices_FancyMenu(clipped);
        // The vertex pointer marks the start of the last vertex: 6 clipped vertices of 20 bytes
        // put it at target + 100. With no vertex left it becomes -1.
        access.set_vertexPointer_FancyMenu((clipped > 0) ? (target + ((long) (clipped - 1) * vertexSize)) : -1L);
        // The last vertex is complete.
        access.set_elementsToFill_FancyMenu(0);
    }

    @NotNull
    private static ScissorShapeClipper.VertexLayout layoutOf(@NotNull VertexFormat format) {
        // The position element is passed by offset only; every other element keeps its offset,
        // component type and count. The type is matched by enum name, so valueOf throws
        // IllegalArgumentException for a name ComponentType lacks.
        ScissorShapeClipper.VertexLayout.Builder layout = ScissorShapeClipper.VertexLayout.builder(format.getVertexSize());
        for (VertexFormatElement element : format.getElements()) {
            if (element == VertexFormatElement.POSITION) {
                layout.position(format.getOffset(element));
            } else {
                layout.add(format.getOffset(element), ScissorShapeClipper.ComponentType.valueOf(element.type().name()), element.count());
            }
        }
        return layout.build();
    }

}
