/*
 * Maps each message dialog kind to an icon fixed when the constant is created and to a colour
 * looked up from the current UI theme.
 */
package de.ixlevia.fancymenu.util.rendering.ui.dialog.message;

import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import org.jetbrains.annotations.NotNull;

import java.util.Locale;

/**
 * The kind of a message dialog: its icon and the theme colour of the icon.
 */
public enum MessageDialogStyle {

    WARNING(MaterialIcons.WARNING),
    ERROR(MaterialIcons.REPORT);

    @NotNull
    private final MaterialIcon icon;

    MessageDialogStyle(@NotNull MaterialIcon icon) {
        this.icon = icon;
    }

    /** The style's name in lower case, e.g. "error". */
    @NotNull
    public String getName() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    @NotNull
    public MaterialIcon getIcon() {
        return this.icon;
    }

    @NotNull
    public DrawableColor getColor() {
        // The colour is read from the theme on each call rather than stored, so a theme switched
        // later shows up at once; every style other than ERROR, which here means WARNING, takes
        // the warning colour.
        return (this == ERROR) ? UIBase.getUITheme().error_color : UIBase.getUITheme().warning_color;
    }

}
