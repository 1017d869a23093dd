/*
 * Captures a widget's label, position and size once, at construction, next to the widget itself.
 * The identifier is the widget's own when it implements UniqueWidget and returns one, otherwise it
 * is built from the widget's position at that moment. getLocator joins the screen identifier and
 * that identifier with a colon.
 */
package de.ixlevia.fancymenu.customization.widget;

import de.ixlevia.fancymenu.util.rendering.ui.widget.UniqueWidget;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;

/**
 * A widget of a screen as the screen made it, before layouts change it: its identifier, label,
 * position and size.
 */
public class WidgetMeta {

    @NotNull
    private final AbstractWidget widget;
    @NotNull
    private final String identifier;
    @NotNull
    private final String screenIdentifier;
    @NotNull
    public final Component label;
    /**
     * These copies are never updated, so later moves or resizes of the widget do not show here.
     */
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public WidgetMeta(@NotNull AbstractWidget widget, @NotNull String screenIdentifier) {
        this.widget = widget;
        this.screenIdentifier = screenIdentifier;
        // A UniqueWidget that returns null falls back to the position-based identifier as well.
        String unique = (widget instanceof UniqueWidget uniqueWidget) ? uniqueWidget.getWidgetIdentifierFancyMenu() : null;
        // Without an identifier of its own, the widget is known by where the screen put it.
        this.identifier = (unique != null) ? unique : ("vanilla_widget_" + widget.getX() + "_" + widget.getY());
        this.label = widget.getMessage();
        this.x = widget.getX();
        this.y = widget.getY();
        this.width = widget.getWidth();
        this.height = widget.getHeight();
    }

    @NotNull
    public AbstractWidget getWidget() {
        return this.widget;
    }

    @NotNull
    public String getIdentifier() {
        return this.identifier;
    }

    /** Finds the widget from anywhere: {@code screen_identifier:widget_identifier}. */
    @NotNull
    public String getLocator() {
        // A widget at 10, 20 on screen "title" gives "title:vanilla_widget_10_20"; two widgets at
        // the same spot get the same locator.
        return this.screenIdentifier + ":" + this.identifier;
    }

}
