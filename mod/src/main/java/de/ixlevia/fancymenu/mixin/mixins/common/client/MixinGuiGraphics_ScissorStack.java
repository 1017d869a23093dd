package de.ixlevia.fancymenu.mixin.mixins.common.client;

import de.ixlevia.fancymenu.util.rendering.scissor.ScissorShape;
import de.ixlevia.fancymenu.util.rendering.scissor.ScissorShapes;

import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.gui.GuiGraphicsExtractor$ScissorStack")
public class MixinGuiGraphics_ScissorStack {

    @Shadow @Final private Deque<ScreenRectangle> stack;

    /**
     * Gives the stack node that has just been pushed the intersection of the parent node's shape
     * and the shape of the pushed rectangle.
     */
    @Inject(method = "push", at = @At("RETURN"))
    private void after_push_FancyMenu(ScreenRectangle rect, CallbackInfoReturnable<ScreenRectangle> cir) {
        // The pushed node gets a shape only when it is a new instance. Both comparisons use
        // identity (==), not equals.
        ScreenRectangle pushed = cir.getReturnValue();
        if (pushed == rect) return;
        if (pushed == ScreenRectangle.empty()) return;
        // The element directly below the just pushed node is its parent
        Iterator<ScreenRectangle> it = this.stack.descendingIterator();
        // The tail element is the pushed node itself and is skipped. With nothing below it, parent
        // stays null.
        it.next();
        ScreenRectangle parent = it.hasNext() ? it.next() : null;
        ScissorShape parentShape = ScissorShapes.getShape(parent);
        // The combined shape is keyed to the pushed instance, so later lookups must use that same
        // object.
        ScissorShape intersected = ScissorShape.intersect(parentShape, ScissorShapes.getShape(rect));
        // Only store a shape if there is one
        if (intersected != null) {
            ScissorShapes.setShape(pushed, intersected);
        }
    }

    /**
     * Cuts the hit test down to the shape of the current scissor stack node, so points outside
     * of that shape don't count as contained.
     */
    @Inject(method = "containsPoint", at = @At("RETURN"), cancellable = true)
    private void after_containsPoint_FancyMenu(int x, int y, CallbackInfoReturnable<Boolean> cir) {
        // Only a hit can be narrowed. A miss stays a miss, and a node without a shape keeps the
        // unchanged result.
        if (!cir.getReturnValueZ()) return;
        // peekLast is the most recently pushed node. On an empty stack it returns null, which is
        // passed to getShape as is.
        ScissorShape shape = ScissorShapes.getShape(this.stack.peekLast());
        if ((shape != null) && !shape.contains(x, y)) {
            cir.setReturnValue(false);
        }
    }

}
