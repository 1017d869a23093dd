/*
 * Resolves placeholders that report one scroll value of a scrollable layout element: the scroll
 * position rounded to a whole number, the scroll percent, or the content size. Three factory pairs
 * build this same class, each with a different ValueReader. The public factories find elements by
 * instance identifier, and the package-private overloads take any lookup function.
 * getReplacementFor finds the element from the "element_identifier" value, picks an axis, reads
 * the value through the reader and formats it as text.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.gui;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollableElement;
import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.customization.placeholder.Placeholder;
import de.ixlevia.fancymenu.util.LocalizationUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScrollAreaValuePlaceholder extends Placeholder {

    /**
     * Axis names are compared case-insensitively against the "axis" value, so "Horizontal" and
     * "HORIZONTAL" both select the horizontal axis.
     */
    private static final String AXIS_VERTICAL = "vertical";
    private static final String AXIS_HORIZONTAL = "horizontal";

    @NotNull
    private final String localizationKey;
    @NotNull
    private final ValueReader valueReader;
    /**
     * Maps an element identifier to an element; a null or non-scrollable result makes the
     * placeholder return "0".
     */
    @NotNull
    private final Function<String, AbstractElement> elementLookup;

    @NotNull
    public static ScrollAreaValuePlaceholder scrollPosition() {
        return scrollPosition(AbstractElement::getElementByInstanceIdentifier);
    }

    @NotNull
    static ScrollAreaValuePlaceholder scrollPosition(@NotNull Function<String, AbstractElement> elementLookup) {
        // The position is rounded with Math.round, so 12.6 becomes 13 and prints as "13".
        return new ScrollAreaValuePlaceholder("scroll_area_scroll_position",
                "fancymenu.placeholders.scroll_area_scroll_position",
                (scrollable, horizontal) -> Math.round(scrollable.getScroller().axis(horizontal).getPosition()),
                elementLookup);
    }

    @NotNull
    public static ScrollAreaValuePlaceholder scrollPercent() {
        return scrollPercent(AbstractElement::getElementByInstanceIdentifier);
    }

    @NotNull
    static ScrollAreaValuePlaceholder scrollPercent(@NotNull Function<String, AbstractElement> elementLookup) {
        // The percent is not rounded, so a fractional value keeps its decimals in the output.
        return new ScrollAreaValuePlaceholder("scroll_area_scroll_percent",
                "fancymenu.placeholders.scroll_area_scroll_percent",
                (scrollable, horizontal) -> scrollable.getScroller().axis(horizontal).getPercent(),
                elementLookup);
    }

    @NotNull
    public static ScrollAreaValuePlaceholder contentSize() {
        return contentSize(AbstractElement::getElementByInstanceIdentifier);
    }

    @NotNull
    static ScrollAreaValuePlaceholder contentSize(@NotNull Function<String, AbstractElement> elementLookup) {
        // The horizontal axis reads the content width; any other case reads the content height.
        return new ScrollAreaValuePlaceholder("scroll_area_content_size",
                "fancymenu.placeholders.scroll_area_content_size",
                (scrollable, horizontal) -> horizontal
                        ? scrollable.getScrollGeometry().getContentWidth()
                        : scrollable.getScrollGeometry().getContentHeight(),
                elementLookup);
    }

    private ScrollAreaValuePlaceholder(@NotNull String identifier, @NotNull String localizationKey, @NotNull ValueReader valueReader, @NotNull Function<String, AbstractElement> elementLookup) {
        super(identifier);
        this.localizationKey = Objects.requireNonNull(localizationKey);
        this.valueReader = Objects.requireNonNull(valueReader);
        this.elementLookup = Objects.requireNonNull(elementLookup);
    }

    @Override
    public boolean canRunAsync() {
        return false;
    }

    @Override
    public String getReplacementFor(DeserializedPlaceholderString dps) {
        String elementIdentifier = dps.values.get("element_identifier");
        // A missing or blank identifier yields "0" rather than an empty string, as does an unknown
        // or non-scrollable element below.
        if ((elementIdentifier == null) || elementIdentifier.isBlank()) return "0";
        AbstractElement element = this.elementLookup.apply(elementIdentifier);
        if (!(element instanceof ScrollableElement scrollable)) return "0";

        String axis = dps.values.get("axis");
        // An explicit "horizontal" wins and an explicit "vertical" forces vertical. Any other or
        // missing value falls back to horizontal only when the element does not scroll along Y,
        // e.g. no axis on an element that scrolls only along X gives horizontal.
        boolean horizontal = AXIS_HORIZONTAL.equalsIgnoreCase(axis)
                || (!AXIS_VERTICAL.equalsIgnoreCase(axis) && !scrollable.getScrollDirection().scrollsY());
        double value = this.valueReader.read(scrollable, horizontal);
        // Whole numbers print without a fraction through the long cast, e.g. 42.0 gives "42" while
        // 37.5 stays "37.5".
        return (value == Math.rint(value)) ? String.valueOf((long) value) : String.valueOf(value);
    }

    @Override
    @Nullable
    public List<String> getValueNames() {
        return List.of("element_identifier", "axis");
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return I18n.get(this.localizationKey);
    }

    @Override
    public List<String> getDescription() {
        // The description key is the display-name key plus ".desc", split into separate lines.
        return List.of(LocalizationUtils.splitLocalizedStringLines(this.localizationKey + ".desc"));
    }

    @Override
    public String getCategory() {
        return I18n.get("fancymenu.requirements.categories.gui");
    }

    @Override
    @NotNull
    public DeserializedPlaceholderString getDefaultPlaceholderString() {
        // The LinkedHashMap keeps element_identifier ahead of axis in the default placeholder.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("element_identifier", "some.element.id");
        values.put("axis", AXIS_VERTICAL);
        return new DeserializedPlaceholderString(this.getIdentifier(), values, "");
    }

    @FunctionalInterface
    private interface ValueReader {
        double read(@NotNull ScrollableElement scrollable, boolean horizontal);
    }
}
