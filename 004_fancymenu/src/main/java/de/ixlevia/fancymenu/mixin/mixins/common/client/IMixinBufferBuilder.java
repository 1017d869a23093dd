package de.ixlevia.fancymenu.mixin.mixins.common.client;

import net.minecraft.class_287;
import net.minecraft.class_293;
import net.minecraft.class_9799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor interface onto private fields of class_287. Each method reads or writes the named field
 * directly, with none of the target class's own checks.
 */
@Mixin(class_287.class)
public interface IMixinBufferBuilder {

    @Accessor("format")
    class_293 get_format_FancyMenu();

    @Accessor("mode")
    class_293.class_5596 get_mode_FancyMenu();

    @Accessor("buffer")
    class_9799 get_buffer_FancyMenu();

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
