/*
 * Reads two private fields of GuiGraphicsExtractor, its render state and its scissor stack,
 * through getters on the extractor cast to this interface.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface IMixinGuiGraphicsExtractor {

    @Accessor("guiRenderState")
    GuiRenderState get_guiRenderState_FancyMenu();

    @Accessor("scissorStack")
    GuiGraphicsExtractor.ScissorStack get_scissorStack_FancyMenu();

}
