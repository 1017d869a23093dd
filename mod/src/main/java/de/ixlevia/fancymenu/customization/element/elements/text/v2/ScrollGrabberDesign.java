package de.ixlevia.fancymenu.customization.element.elements.text.v2;

import de.ixlevia.fancymenu.customization.element.elements.MarkdownSettings;
import de.ixlevia.fancymenu.customization.element.style.PixelScrollGrabber;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownLook;

import java.util.Locale;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scroll grabber design of text areas.<br><br>
 * <ul>
 *     <li>{@link #THEME_BAR} has no textures.</li>
 *     <li>{@link #PIXEL_HANDLE} uses the textures from {@link PixelScrollGrabber}.</li>
 * </ul>
 * The design can follow the text area's {@link MarkdownLook} through {@link #followAppliedLooks}.
 */
public enum ScrollGrabberDesign {

    /** Scroll grabber without textures. */
    THEME_BAR(false),
    /** Scroll grabber using the textures from {@link PixelScrollGrabber}. */
    PIXEL_HANDLE(true);

    public static final String PROPERTY_KEY = "scroll_grabber_design";
    private static final String LOCALIZATION_KEY = "fancymenu.elements.text.scroll_grabber_design";

    @Nullable
    private final Identifier verticalNormalTexture;
    @Nullable
    private final Identifier verticalHoverTexture;
    @Nullable
    private final Identifier horizontalNormalTexture;
    @Nullable
    private final Identifier horizontalHoverTexture;
    private final String localizationKey;

    /**
     * Textures are resolved once when the enum is initialized. For THEME_BAR all four stay null.
     */
    ScrollGrabberDesign(boolean textured) {
        this.verticalNormalTexture = textured ? PixelScrollGrabber.getTexture(true, false) : null;
        this.verticalHoverTexture = textured ? PixelScrollGrabber.getTexture(true, true) : null;
        this.horizontalNormalTexture = textured ? PixelScrollGrabber.getTexture(false, false) : null;
        this.horizontalHoverTexture = textured ? PixelScrollGrabber.getTexture(false, true) : null;
        // For example, PIXEL_HANDLE gets
        // "fancymenu.elements.text.scroll_grabber_design.pixel_handle".
        this.localizationKey = LOCALIZATION_KEY + "." + this.name().toLowerCase(Locale.ROOT);
    }

    @NotNull
    public static Property<ScrollGrabberDesign> buildProperty() {
        // THEME_BAR is the default value.
        return Property.enumProperty(PROPERTY_KEY, THEME_BAR, LOCALIZATION_KEY, ScrollGrabberDesign::getLocalizationKey);
    }

    /**
     * Makes the given design property follow the looks applied in the given {@link MarkdownSettings}.
     */
    public static void followAppliedLooks(@NotNull Property<ScrollGrabberDesign> property, @NotNull MarkdownSettings settings) {
        // Every look applied through the settings overwrites the property's current value.
        settings.setLookListener(look -> property.set(ofLook(look)));
    }

    /** The design belonging to the given markdown look. */
    @NotNull
    public static ScrollGrabberDesign ofLook(@NotNull MarkdownLook look) {
        // Only PIXEL maps to PIXEL_HANDLE. Every other look yields THEME_BAR.
        return (look == MarkdownLook.PIXEL) ? PIXEL_HANDLE : THEME_BAR;
    }

    /**
     * Returns {@link #THEME_BAR} when customized, otherwise this design.
     */
    @NotNull
    public ScrollGrabberDesign unlessCustomized(boolean customizedColor) {
        // A customized color always yields THEME_BAR, even for PIXEL_HANDLE.
        return customizedColor ? THEME_BAR : this;
    }

    /** The scroller texture for this design, or null for {@link #THEME_BAR}. */
    @Nullable
    public Identifier getTexture(boolean vertical, boolean hover) {
        // For THEME_BAR this returns null whatever the arguments.
        if (vertical) {
            return hover ? this.verticalHoverTexture : this.verticalNormalTexture;
        }
        return hover ? this.horizontalHoverTexture : this.horizontalNormalTexture;
    }

    @NotNull
    public String getLocalizationKey() {
        return this.localizationKey;
    }

}
