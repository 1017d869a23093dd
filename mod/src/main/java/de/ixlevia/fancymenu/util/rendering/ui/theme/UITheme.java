/*
 * Holds one set of UI colours under an identifier, with every field starting at the built-in
 * default. UIThemes creates these objects and overwrites their colour fields by reflection from
 * theme files, so a file only needs to name the colours it changes. Widgets read the fields when
 * they draw, and getUIIconColor adds a caller-chosen alpha to the icon colour.
 */
package de.ixlevia.fancymenu.util.rendering.ui.theme;

import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The colours of the mod's UI. The field names are the keys of a theme file; the values are the
 * default (dark) theme.
 */
public class UITheme {

    /**
     * The key under which UIThemes stores this theme. It is public, so reflection lists it too,
     * but the loader only writes DrawableColor fields and so never overwrites it from a file.
     */
    @NotNull
    public String identifier;

    /**
     * Every colour field is public and non-final because UIThemes finds it with getFields and sets
     * it with Field.set. Renaming a field changes the JSON key that theme files must use.
     */
    public DrawableColor ui_interface_background_color = DrawableColor.of("#2B2B2DFF");
    public DrawableColor ui_interface_generic_text_color = DrawableColor.of("#E6E6E6FF");
    public DrawableColor ui_interface_widget_label_color_normal = DrawableColor.of("#E6E6E6FF");
    public DrawableColor ui_interface_widget_label_color_inactive = DrawableColor.of("#8C8C8CFF");
    public DrawableColor ui_interface_area_background_color_type_1 = DrawableColor.of("#232325FF");
    public DrawableColor ui_interface_area_background_color_type_2 = DrawableColor.of("#39393CFF");
    public DrawableColor ui_interface_area_border_color = DrawableColor.of("#4A4A4EFF");
    public DrawableColor ui_interface_area_entry_selected_color = DrawableColor.of("#4A4A50FF");
    public DrawableColor ui_interface_widget_background_color_normal = DrawableColor.of("#3A3A3EFF");
    public DrawableColor ui_interface_widget_background_color_hover = DrawableColor.of("#4C4C52FF");
    /**
     * The ui_blur_ fields form a second set beside the ui_interface_ fields, with the same roles
     * and their own defaults.
     */
    public DrawableColor ui_blur_interface_generic_text_color = DrawableColor.of("#FFFFFFFF");
    public DrawableColor ui_blur_interface_widget_label_color_normal = DrawableColor.of("#FFFFFFFF");
    public DrawableColor ui_blur_interface_widget_label_color_inactive = DrawableColor.of("#B4B4B4FF");
    public DrawableColor ui_blur_interface_area_background_color_type_1 = DrawableColor.of("#0000004D");
    public DrawableColor ui_blur_interface_area_background_color_type_2 = DrawableColor.of("#FFFFFF1A");
    public DrawableColor ui_blur_interface_area_border_color = DrawableColor.of("#FFFFFF33");
    public DrawableColor ui_blur_interface_area_entry_selected_color = DrawableColor.of("#FFFFFF26");
    public DrawableColor ui_blur_interface_widget_background_color_normal = DrawableColor.of("#FFFFFF1A");
    public DrawableColor ui_blur_interface_widget_background_color_hover = DrawableColor.of("#FFFFFF33");
    public DrawableColor ui_icon_color = DrawableColor.of("#E6E6E6FF");
    public DrawableColor input_field_suggestions_text_color_selected = DrawableColor.of("#FFD966FF");
    public DrawableColor bullet_list_dot_color_1 = DrawableColor.of("#7AB8FFFF");
    public DrawableColor bullet_list_dot_color_2 = DrawableColor.of("#B4A0FFFF");
    public DrawableColor bullet_list_dot_color_3 = DrawableColor.of("#8CE0B4FF");
    public DrawableColor layout_editor_element_border_color_selected = DrawableColor.of("#5AA0FFFF");
    public DrawableColor success_color = DrawableColor.of("#5FD36AFF");
    public DrawableColor warning_color = DrawableColor.of("#F5C045FF");
    public DrawableColor error_color = DrawableColor.of("#F25A5AFF");
    public DrawableColor info_color = DrawableColor.of("#5AA0FFFF");

    /**
     * Only the identifier is set here. The colours keep their field defaults until a loader
     * replaces them, so a partial theme file still yields a complete theme.
     */
    public UITheme(@NotNull String identifier) {
        this.identifier = identifier;
    }

    /** The icon colour with the given alpha (0.0 to 1.0). */
    public int getUIIconColor(float alpha) {
        // The packed int from getColorInt keeps its colour channels and only its alpha is
        // replaced. For example, alpha 0.5 gives the icon colour at half opacity whatever alpha
        // the theme set.
        return RenderingUtils.replaceAlphaInColor(this.ui_icon_color.getColorInt(), alpha);
    }

}
