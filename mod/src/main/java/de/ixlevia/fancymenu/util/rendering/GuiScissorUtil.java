/*
 * Exposes the top of the GUI graphics' scissor stack through a mixin accessor, with no state of
 * its own.
 */
package de.ixlevia.fancymenu.util.rendering;

import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinGuiGraphicsExtractor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reads the GUI scissor that elements submitted now are clipped to. */
public final class GuiScissorUtil {

    private GuiScissorUtil() {
    }

    /** The clip rectangle of the innermost enabled scissor in screen space, or null when none is enabled. */
    @Nullable
    public static ScreenRectangle getActiveScissor(@NotNull GuiGraphicsExtractor graphics) {
        // The cast relies on the mixin being applied to GuiGraphicsExtractor. peek reads the
        // innermost scissor without removing it.
        return ((IMixinGuiGraphicsExtractor) graphics).get_scissorStack_FancyMenu().peek();
    }

}
