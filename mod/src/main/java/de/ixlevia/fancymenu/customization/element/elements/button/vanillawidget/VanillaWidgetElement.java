/*
 * Holds a vanilla widget's customization with the VANILLA anchor point and draws nothing.
 * VanillaWidgetElementBuilder creates it on every build or load.
 */
package de.ixlevia.fancymenu.customization.element.elements.button.vanillawidget;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.anchor.ElementAnchorPoints;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.jetbrains.annotations.NotNull;

/**
 * The customization of a widget the screen has on its own (a vanilla widget). Its instance
 * identifier is the widget identifier; the widget keeps drawing itself.
 */
public class VanillaWidgetElement extends AbstractElement {

    public VanillaWidgetElement(@NotNull ElementBuilder<?, ?> builder) {
        super(builder);
        // Set after super, so it replaces whatever anchor point the base constructor gave.
        this.anchorPoint = ElementAnchorPoints.VANILLA;
    }

    /**
     * Left empty because the screen's widget draws itself, so this element adds nothing to the
     * frame.
     */
    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
    }

}
