package de.ixlevia.fancymenu.util.enums;

import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import net.minecraft.network.chat.Style;

import java.util.function.Supplier;

/**
 * Enums whose values are cycled through by the UI and shown by their localized names.
 */
public interface LocalizedCycleEnum<E extends Enum<E>> {

    /** The style value names are shown in: the theme's warning colour. */
    Supplier<Style> WARNING_TEXT_STYLE = () -> Style.EMPTY.withColor(UIBase.getUITheme().warning_color.getColorInt() & 0xFFFFFF);

}
