/*
 * Hooks the GUI renderer's per-element draw: phase actions run in place of the normal draw, and
 * every other element has its scissor published while it draws and cleared after it.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import de.ixlevia.fancymenu.util.rendering.GuiRenderPhaseAction;
import de.ixlevia.fancymenu.util.rendering.scissor.ScissorShapes;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderer.class)
public class MixinGuiRenderer {

    /** A GUI render phase action draws itself at its place in the frame instead of building vertices. */
    @Inject(method = "draw", at = @At("HEAD"), cancellable = true)
    private void before_draw_phase_action_FancyMenu(GuiElementRenderState element, CallbackInfo info) {
        // Only elements of the phase action type are taken over; all others fall through to the
        // normal draw.
        if (element instanceof GuiRenderPhaseAction action) {
            action.executeRender_FancyMenu();
            // Cancelling at the head skips the renderer's own work for this element.
            info.cancel();
        }
    }

    /** The shape of the element's scissor rectangle clips the element's vertices. */
    @Inject(method = "draw", at = @At("HEAD"))
    private void before_draw_FancyMenu(GuiElementRenderState element, CallbackInfo info) {
        // The element's scissor goes into a static slot that stays set for the whole draw of this
        // element.
        ScissorShapes.setActiveScissor(element.scissorArea());
    }

    @Inject(method = "draw", at = @At("RETURN"))
    private void after_draw_FancyMenu(GuiElementRenderState element, CallbackInfo info) {
        // Clearing at return keeps this element's scissor from clipping anything drawn after it.
        ScissorShapes.setActiveScissor(null);
    }

}
