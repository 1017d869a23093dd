/*
 * Gives every rectangle pushed by enableScissor a shape built from the current pose, so clipping
 * can follow a turned or scaled GUI; the shape is stored through ScissorShapes before the stack
 * sees the rectangle.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import de.ixlevia.fancymenu.util.rendering.scissor.ScissorShape;
import de.ixlevia.fancymenu.util.rendering.scissor.ScissorShapes;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.joml.Matrix3x2fStack;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(GuiGraphicsExtractor.class)
public class MixinGuiGraphicsExtractor {

    /**
     * The GUI's current 2D transform, read at the moment the scissor is enabled.
     */
    @Shadow @Final private Matrix3x2fStack pose;

    /**
     * A scissor rectangle that the pose turns gets the turned rectangle as its shape before it is
     * pushed, so the stack can intersect it with the shapes below.
     */
    @Redirect(method = "enableScissor", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor$ScissorStack;push(Lnet/minecraft/client/gui/navigation/ScreenRectangle;)Lnet/minecraft/client/gui/navigation/ScreenRectangle;"))
    private ScreenRectangle wrap_push_FancyMenu(GuiGraphicsExtractor.ScissorStack stack, ScreenRectangle rectangle, int left, int top, int right, int bottom) {
        // m00, m01, m10 and m11 are the pose's linear part and m20, m21 its translation; left,
        // top, right and bottom are enableScissor's own arguments, which a redirect receives after
        // those of the call it replaces.
        ScissorShapes.setShape(rectangle, ScissorShape.ofTransformedRectangle(this.pose.m00(), this.pose.m01(), this.pose.m10(), this.pose.m11(), this.pose.m20(), this.pose.m21(), left, top, right, bottom));
        // The shape is already on the rectangle when push runs, so push's result still comes from
        // the game's own stack.
        return stack.push(rectangle);
    }

}
