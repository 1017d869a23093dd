/*
 * Adds a scissor shape field to every screen rectangle and exposes it through the holder
 * interface, so code with only a rectangle can read or set its shape.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import de.ixlevia.fancymenu.util.rendering.scissor.ScissorShape;
import de.ixlevia.fancymenu.util.rendering.scissor.ScissorShapeHolder;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Lets every screen rectangle hold the scissor shape set on it. */
@Mixin(ScreenRectangle.class)
public class MixinScreenRectangle implements ScissorShapeHolder {

    /**
     * Null until a shape is set; setting null clears it again.
     */
    @Unique
    @Nullable
    private ScissorShape scissorShape_FancyMenu;

    @Override
    public @Nullable ScissorShape getScissorShape_FancyMenu() {
        return this.scissorShape_FancyMenu;
    }

    @Override
    public void setScissorShape_FancyMenu(@Nullable ScissorShape shape) {
        this.scissorShape_FancyMenu = shape;
    }

}
