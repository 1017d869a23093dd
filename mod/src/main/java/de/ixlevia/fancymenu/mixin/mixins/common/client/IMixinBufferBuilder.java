package de.ixlevia.fancymenu.mixin.mixins.common.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor interface onto private fields of BufferBuilder. Each method reads or writes the named field
 * directly, with none of the target class's own checks.
 */
@Mixin(BufferBuilder.class)
public interface IMixinBufferBuilder {

    @Accessor("format")
    VertexFormat get_format_FancyMenu();

    @Accessor("mode")
    VertexFormat.Mode get_mode_FancyMenu();

    @Accessor("buffer")
    ByteBufferBuilder get_buffer_FancyMenu();

    @Accessor("vertices")
    int get_vertices_FancyMenu();

    @Accessor("vertices")
    void set_vertices_FancyMenu(int vertices_FancyMenu);

    @Accessor("vertexSize")
    int get_vertexSize_FancyMenu();

    @Accessor("vertexPointer")
    void set_vertexPointer_FancyMenu(long vertexPointer_FancyMenu);

    @Accessor("elementsToFill")
    void set_elementsToFill_FancyMenu(int elementsToFill_FancyMenu);

}
