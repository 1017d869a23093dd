/*
 * Lets code write a widget's private height field through a setter on the widget cast to this
 * interface.
 */
package de.ixlevia.fancymenu.mixin.mixins.common.client;

import net.minecraft.client.gui.components.AbstractWidget;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractWidget.class)
public interface IMixinAbstractWidget {

    @Accessor("height")
    void setHeightFancyMenu(int height);

}
