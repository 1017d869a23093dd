/*
 * Bundles the scroll behavior properties of one scrollable element. The constructor creates each
 * property and registers it on the given PropertyHolder through putProperty, then keeps the
 * returned instance in a public final field, so other code reads and edits values through these
 * fields. The caller supplies the default direction and the set of snap modes the element
 * supports; every other default and input range is fixed here. The description key base is only
 * stored and handed out, so menus can build element-specific tooltip keys from it.
 */
package de.ixlevia.fancymenu.customization.element.scrolling;

import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The scroll behavior configuration of one scrollable element. Every property is created
 * on the given {@link PropertyHolder}.
 */
public final class ScrollSettings {

    /**
     * Prefix that the menu helpers extend with suffixes such as ".scrolling.drag.desc" to find
     * tooltip texts. The properties' own labels do not use it; they use the fixed keys passed
     * below.
     */
    private final String descriptionKeyBase;

    public final Property<ScrollDirection> scrollDirection;

    public final Property.BooleanProperty userScrolling;

    /** Scroll speed multiplier. */
    public final Property.FloatProperty scrollSpeed;

    public final Property.BooleanProperty smoothScrolling;

    public final Property.BooleanProperty dragScrolling;

    public final Property.BooleanProperty keyboardScrolling;

    public final Property<ScrollSnapMode> snapMode;

    /** Where the scroll position starts. */
    public final Property<ScrollStartPosition> startPosition;

    public final Property.BooleanProperty resetScrollOnOpen;

    public final Property.BooleanProperty autoScroll;

    public final Property.FloatProperty autoScrollSpeed;

    public final Property.BooleanProperty autoScrollLoop;

    public final Property.BooleanProperty autoScrollPauseOnHover;

    public final Property<ScrollBarVisibility> scrollBarVisibility;

    /** Scroll bar thickness (input range 4 to 32). */
    public final Property.IntegerProperty scrollBarThickness;

    public final Property.BooleanProperty verticalScrollBarLeft;

    public final Property.BooleanProperty horizontalScrollBarTop;

    /**
     * Properties are registered in the order of the statements below, and each field keeps
     * whatever putProperty returns. snapModes is not stored; it only reaches the snap property's
     * value processor.
     */
    public ScrollSettings(@NotNull PropertyHolder target, @NotNull String descriptionKeyBase,
                          @NotNull ScrollDirection defaultDirection, @NotNull Set<ScrollSnapMode> snapModes) {
        this.descriptionKeyBase = descriptionKeyBase;
        // Only the direction's default varies per element; ScrollDirection builds the property
        // itself.
        this.scrollDirection = target.putProperty(ScrollDirection.buildProperty(defaultDirection));
        this.userScrolling = target.putProperty(Property.booleanProperty("user_scrolling", true,
                "fancymenu.elements.scroll_area.scrolling.user"));
        // The range 0.1 to 5.0 is set on the numeric input behavior, so it shapes what the editor
        // offers; the default of 1.0 lies inside it.
        this.scrollSpeed = target.putProperty(Property.floatProperty("scroll_speed", 1.0f,
                "fancymenu.elements.scroll_area.scroll_speed",
                Property.NumericInputBehavior.builder().rangeInput(0.1f, 5.0f).build()));
        this.smoothScrolling = target.putProperty(Property.booleanProperty("smooth_scrolling", true,
                "fancymenu.elements.scroll_area.scrolling.smooth"));
        this.dragScrolling = target.putProperty(Property.booleanProperty("drag_scrolling", false,
                "fancymenu.elements.scroll_area.scrolling.drag"));
        this.keyboardScrolling = target.putProperty(Property.booleanProperty("keyboard_scrolling", true,
                "fancymenu.elements.scroll_area.scrolling.keyboard"));
        // This property starts at NONE, and any value set on it is remapped to a mode contained in
        // snapModes. For example, LINES with only {NONE, PAGES} supported becomes PAGES (see
        // ScrollSnapMode.orNextOf).
        this.snapMode = target.putProperty(ScrollSnapMode.buildProperty(snapModes));
        this.startPosition = target.putProperty(ScrollStartPosition.buildProperty());
        this.resetScrollOnOpen = target.putProperty(Property.booleanProperty("reset_scroll_on_open", true,
                "fancymenu.elements.scroll_area.scrolling.reset_on_open"));
        this.autoScroll = target.putProperty(Property.booleanProperty("auto_scroll", false,
                "fancymenu.elements.scroll_area.auto_scroll.enabled"));
        // Default 20.0 inside an input range of 2.0 to 200.0, again set only through the input
        // behavior.
        this.autoScrollSpeed = target.putProperty(Property.floatProperty("auto_scroll_speed", 20.0f,
                "fancymenu.elements.scroll_area.auto_scroll.speed",
                Property.NumericInputBehavior.builder().rangeInput(2.0f, 200.0f).build()));
        this.autoScrollLoop = target.putProperty(Property.booleanProperty("auto_scroll_loop", true,
                "fancymenu.elements.scroll_area.auto_scroll.loop"));
        this.autoScrollPauseOnHover = target.putProperty(Property.booleanProperty("auto_scroll_pause_on_hover", true,
                "fancymenu.elements.scroll_area.auto_scroll.pause_on_hover"));
        this.scrollBarVisibility = target.putProperty(ScrollBarVisibility.buildProperty());
        // Default 10 lies inside the 4 to 32 input range.
        this.scrollBarThickness = target.putProperty(Property.integerProperty("scroll_bar_thickness", 10,
                "fancymenu.elements.scroll_area.scroll_bars.thickness",
                Property.NumericInputBehavior.builder().rangeInput(4, 32).build()));
        this.verticalScrollBarLeft = target.putProperty(Property.booleanProperty("vertical_scroll_bar_left", false,
                "fancymenu.elements.scroll_area.scroll_bars.vertical_left"));
        this.horizontalScrollBarTop = target.putProperty(Property.booleanProperty("horizontal_scroll_bar_top", false,
                "fancymenu.elements.scroll_area.scroll_bars.horizontal_top"));
    }

    /** The localization key prefix used for context menu descriptions. */
    @NotNull
    public String getDescriptionKeyBase() {
        return this.descriptionKeyBase;
    }

    @NotNull
    public ScrollSnapMode getSnapMode() {
        // Falls back to NONE when the property gives no non-null value, so callers can compare or
        // switch on the result without a null check.
        return this.snapMode.tryGetNonNullElse(ScrollSnapMode.NONE);
    }

}
