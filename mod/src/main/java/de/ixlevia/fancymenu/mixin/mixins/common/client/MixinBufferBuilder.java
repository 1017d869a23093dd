/*
 * Injects at the start of BufferBuilder.build and passes the builder to
 * ScissorShapes.clipToActiveShape. That lets the vertices written so far be handled against the
 * active scissor shape before the mesh data is produced from them.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import de.ixlevia.fancymenu.util.rendering.scissor.ScissorShapes;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BufferBuilder.class)
public class MixinBufferBuilder {

    @Inject(method = "build", at = @At("HEAD"))
    private void before_build_FancyMenu(CallbackInfoReturnable<MeshData> cir) {
        ScissorShapes.clipToActiveShape((BufferBuilder) (Object) this);
    }

}
