package de.ixlevia.fancymenu.customization.element.elements;

import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownRenderer;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownLook;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyleOption;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The markdown settings of an element: the markdown switches and the look, and one property per
 * option of the renderer's {@link MarkdownStyle}, all registered on the element, so they are saved
 * with it and edited through its context menu. {@link #sync()} brings both sides together before
 * the text renders: a property set since the last sync (loaded or edited) goes to the style, and a
 * style value changed by a look or a followed theme color goes to its property.
 */
public class MarkdownSettings {

    public static final String STYLE_KEY_PREFIX = "markdown_style_";
    private static final String LOCALIZATION_KEY_BASE = "fancymenu.elements.text.markdown.";

    public final Property.BooleanProperty parseMarkdown;
    public final Property.BooleanProperty numberedLists;
    public final Property.BooleanProperty extendedListMarkers;
    public final Property.BooleanProperty callouts;
    public final Property.EnumProperty<MarkdownLook> look;

    private final MarkdownRenderer renderer;
    private final Map<MarkdownStyleOption<?>, Property<?>> properties = new LinkedHashMap<>();
    /** The properties set since the last sync, by loading or editing. */
    private final Set<Property<?>> setProperties = new HashSet<>();
    /** True while the settings themselves set properties, which doesn't count as setting them. */
    private boolean pulling = false;
    /** What reset gives back: the value of the option on the current look. */
    private final Map<Property<?>, Object> resetValues = new HashMap<>();
    @Nullable
    private Consumer<MarkdownLook> lookListener;

    public MarkdownSettings(@NotNull PropertyHolder holder, @NotNull MarkdownRenderer renderer) {
        this.renderer = renderer;
        this.parseMarkdown = holder.putProperty(Property.booleanProperty("parse_markdown", true, LOCALIZATION_KEY_BASE + "parse_markdown"));
        this.numberedLists = holder.putProperty(Property.booleanProperty("markdown_numbered_lists", true, LOCALIZATION_KEY_BASE + "numbered_lists"));
        this.extendedListMarkers = holder.putProperty(Property.booleanProperty("markdown_extended_list_markers", true, LOCALIZATION_KEY_BASE + "extended_list_markers"));
        this.callouts = holder.putProperty(Property.booleanProperty("markdown_callouts", true, LOCALIZATION_KEY_BASE + "callouts"));
        this.look = holder.putProperty(Property.enumProperty("markdown_look", renderer.getStyle().getLook(), LOCALIZATION_KEY_BASE + "look", MarkdownSettings::getValueLocalizationKey));
        for (MarkdownStyleOption<?> option : renderer.getStyle().getOptions()) {
            Property<?> property = holder.putProperty(this.createProperty(option));
            this.properties.put(option, property);
            this.watch(property);
        }
        this.updateResetValues();
    }

    @NotNull
    public static String getValueLocalizationKey(@NotNull Enum<?> value) {
        return LOCALIZATION_KEY_BASE + "style.values." + value.name().toLowerCase(Locale.ROOT);
    }

    @NotNull
    public MarkdownStyle getStyle() {
        return this.renderer.getStyle();
    }

    @NotNull
    public MarkdownLook getLook() {
        return this.look.tryGetNonNullElse(MarkdownLook.CLASSIC);
    }

    /**
     * The property that edits the given option of this settings' style.
     */
    @NotNull
    public Property<?> getProperty(@NotNull MarkdownStyleOption<?> option) {
        return Objects.requireNonNull(this.properties.get(option), "Not an option of this style: " + option.getKey());
    }

    /**
     * Called with every look applied through these settings.
     */
    public void setLookListener(@Nullable Consumer<MarkdownLook> listener) {
        this.lookListener = listener;
    }

    /**
     * Applies the look to the style and every option property, which then all follow the look
     * again.
     */
    public void applyLook(@NotNull MarkdownLook look) {
        this.look.set(look);
        this.applyLookToStyle(look);
        for (Map.Entry<MarkdownStyleOption<?>, Property<?>> entry : this.properties.entrySet()) {
            this.pull(entry.getKey(), entry.getValue());
        }
    }

    private void applyLookToStyle(@NotNull MarkdownLook look) {
        this.getStyle().applyLook(look);
        this.updateResetValues();
        if (this.lookListener != null) this.lookListener.accept(look);
    }

    /**
     * Makes reset give each option's value on the current look.
     */
    public void updateResetValues() {
        MarkdownLook look = this.getStyle().getLook();
        for (Map.Entry<MarkdownStyleOption<?>, Property<?>> entry : this.properties.entrySet()) {
            this.resetValues.put(entry.getValue(), toPropertyValue(entry.getKey(), look));
        }
    }

    /**
     * Brings the properties and the renderer together; call it before the text renders.
     */
    public void sync() {
        // A look that came in with loaded properties goes to the style first; the loaded values
        // then win over it.
        if (this.getLook() != this.getStyle().getLook()) this.applyLookToStyle(this.getLook());
        this.renderer.setParseMarkdown(this.parseMarkdown.getBoolean());
        this.renderer.setNumberedListsEnabled(this.numberedLists.getBoolean());
        this.renderer.setExtendedListMarkersEnabled(this.extendedListMarkers.getBoolean());
        this.renderer.setCalloutsEnabled(this.callouts.getBoolean());
        this.getStyle().updateFollowedColors();
        for (Map.Entry<MarkdownStyleOption<?>, Property<?>> entry : this.properties.entrySet()) {
            MarkdownStyleOption<?> option = entry.getKey();
            Property<?> property = entry.getValue();
            // Numbers given as placeholders are resolved again on every sync.
            boolean manualInput = (property instanceof Property.NumericProperty<?> numeric) && (numeric.getManualInput() != null);
            if (this.setProperties.remove(property) || manualInput) {
                // Equal values are not set again, so colors that follow the theme keep following.
                if (!Objects.equals(toValue(property), toPropertyValue(option))) applyToOption(option, property);
            } else {
                this.pull(option, property);
            }
        }
    }

    /**
     * Gives the property the option's value, if it differs.
     */
    private void pull(@NotNull MarkdownStyleOption<?> option, @NotNull Property<?> property) {
        Object styleValue = toPropertyValue(option);
        if (!Objects.equals(styleValue, property.get())) {
            this.pulling = true;
            try {
                property.forceSet(styleValue);
            } finally {
                this.pulling = false;
            }
        }
        this.setProperties.remove(property);
    }

    private <T> void watch(@NotNull Property<T> property) {
        property.setValueSetProcessor(value -> {
            if (!this.pulling) this.setProperties.add(property);
            return value;
        });
    }

    @Nullable
    private static Object toValue(@NotNull Property<?> property) {
        return (property instanceof Property.FloatProperty number) ? (Float) number.getFloat() : property.get();
    }

    @NotNull
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Property<?> createProperty(@NotNull MarkdownStyleOption<?> option) {
        String key = STYLE_KEY_PREFIX + option.getKey();
        String localizationKey = LOCALIZATION_KEY_BASE + "style." + option.getKey();
        Property<?> property = switch (option.getType()) {
            case BOOLEAN -> new Property.BooleanProperty(key, (Boolean) option.getValue(), localizationKey) {
                @Override
                public void reset() {
                    this.forceSet(MarkdownSettings.this.resetValues.get(this));
                }
            };
            case FLOAT -> new Property.FloatProperty(key, (Float) option.getValue(), localizationKey, Property.NumericInputBehavior.builder().build()) {
                @Override
                public void reset() {
                    this.forceSet(MarkdownSettings.this.resetValues.get(this));
                }
            };
            case COLOR -> new Property.ColorProperty(key, Objects.requireNonNullElse((String) toPropertyValue(option), ""), false, localizationKey) {
                @Override
                public void reset() {
                    this.forceSet(MarkdownSettings.this.resetValues.get(this));
                }
            };
            case ENUM -> new Property.EnumProperty(key, (Enum) option.getValue(), localizationKey, v -> getValueLocalizationKey((Enum<?>) v)) {
                @Override
                public void reset() {
                    this.forceSet(MarkdownSettings.this.resetValues.get(this));
                }
            };
            case FONT -> new Property<String>(key, (String) toPropertyValue(option), localizationKey, font -> font, font -> font) {
                @Override
                public void reset() {
                    this.forceSet(MarkdownSettings.this.resetValues.get(this));
                }
            };
        };
        property.forceSet(toPropertyValue(option));
        return property;
    }

    @Nullable
    private static Object toPropertyValue(@NotNull MarkdownStyleOption<?> option) {
        return toPropertyValue(option.getType(), option.getValue());
    }

    @Nullable
    private static Object toPropertyValue(@NotNull MarkdownStyleOption<?> option, @NotNull MarkdownLook look) {
        return toPropertyValue(option.getType(), option.getLookValue(look));
    }

    /**
     * Colors are hex texts, unset colors empty; fonts are their resource location texts.
     */
    @Nullable
    private static Object toPropertyValue(@NotNull MarkdownStyleOption.Type type, @Nullable Object value) {
        return switch (type) {
            case COLOR -> (value instanceof DrawableColor color) ? color.getHex() : "";
            case FONT -> (value != null) ? value.toString() : "";
            default -> value;
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void applyToOption(@NotNull MarkdownStyleOption option, @NotNull Property<?> property) {
        switch (option.getType()) {
            case FLOAT -> option.setValue(((Property.FloatProperty) property).getFloat());
            case COLOR -> {
                String hex = (String) property.get();
                DrawableColor color = ((hex == null) || hex.isBlank()) ? null : ((Property.ColorProperty) property).getDrawable();
                if ((color != null) || ((MarkdownStyleOption.ColorOption) option).isOptional()) option.setValue(color);
            }
            case FONT -> {
                String font = (String) property.get();
                option.setValue(((font == null) || font.isBlank()) ? null : Identifier.tryParse(font.trim()));
            }
            default -> {
                if (property.get() != null) option.setValue(property.get());
            }
        }
    }

}
