/*
 * Each constant bundles the arranger that places children (none for ANCHORS) with two flags for
 * what it supports. hasUserContentSize follows only from having no arranger. The arranger
 * instances are created once with the enum and shared by every scroll area that uses the mode, so
 * an arranger keeps nothing between calls; the ones shown keep no fields.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout;

import de.ixlevia.fancymenu.util.properties.Property;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;

/**
 * How a scroll area places its children: freely by their anchors, or arranged in a stack, a grid
 * or a flow that wraps.
 */
public enum ScrollAreaLayoutMode {

    /** The children keep their own positions; the content size is set by the user. */
    ANCHORS(null, true, false),
    /** One child after the other along the scroll axis. */
    STACK(new ScrollAreaStackArranger(), false, true),
    /** Cells of equal size on the cross axis, a fixed number of lines across. */
    GRID(new ScrollAreaGridArranger(), false, true),
    /** Children side by side across, wrapping into a new line when the line is full. */
    FLOW(new ScrollAreaFlowArranger(), false, false);

    public static final String PROPERTY_KEY = "layout_mode";

    @Nullable
    private final ScrollAreaArranger arranger;
    /**
     * Whether the mode works in both scroll directions; only ANCHORS sets it.
     */
    private final boolean supportsBothDirections;
    /**
     * Whether FILL has an effect. STACK and GRID stretch with it, but FLOW does not, because its
     * arranger treats FILL as START.
     */
    private final boolean supportsFillAlignment;

    ScrollAreaLayoutMode(@Nullable ScrollAreaArranger arranger, boolean supportsBothDirections, boolean supportsFillAlignment) {
        this.arranger = arranger;
        this.supportsBothDirections = supportsBothDirections;
        this.supportsFillAlignment = supportsFillAlignment;
    }

    /** The arranger of the mode, or null when the children place themselves. */
    @Nullable
    public ScrollAreaArranger getArranger() {
        return this.arranger;
    }

    public boolean arrangesChildren() {
        // The only test of whether children are arranged; ANCHORS is the only mode without an
        // arranger.
        return this.arranger != null;
    }

    public boolean supportsBothDirections() {
        return this.supportsBothDirections;
    }

    public boolean supportsFillAlignment() {
        return this.supportsFillAlignment;
    }

    /** Whether the user sets the content size; arranging modes take the size they arranged. */
    public boolean hasUserContentSize() {
        return !this.arrangesChildren();
    }

    @NotNull
    public String getLocalizationKey() {
        return "fancymenu.elements.scroll_area.layout_mode." + this.name().toLowerCase(Locale.ROOT);
    }

    @NotNull
    public static Property<ScrollAreaLayoutMode> buildProperty() {
        // ANCHORS is the property's default, so children keep their own positions unless another
        // mode is chosen.
        return Property.enumProperty(PROPERTY_KEY, ANCHORS, "fancymenu.elements.scroll_area.layout_mode", ScrollAreaLayoutMode::getLocalizationKey);
    }

}
