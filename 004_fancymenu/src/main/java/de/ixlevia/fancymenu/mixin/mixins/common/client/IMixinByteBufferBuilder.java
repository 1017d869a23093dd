package de.ixlevia.fancymenu.mixin.mixins.common.client;

import net.minecraft.class_9799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor interface onto the pointer and write offset of class_9799. The setter writes the field
 * as given, without any checks.
 */
@Mixin(class_9799.class)
public interface IMixinByteBufferBuilder {

    @Accessor("pointer")
    long get_pointer_FancyMenu();

    @Accessor("writeOffset")
    int get_writeOffset_FancyMenu();

    @Accessor("writeOffset")
    void set_writeOffset_FancyMenu(int writeOffset_FancyMenu);

}
