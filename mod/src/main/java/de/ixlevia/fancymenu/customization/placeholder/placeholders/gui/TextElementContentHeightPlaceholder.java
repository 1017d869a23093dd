/*
 * Turns a placeholder into the content height of one text element, picked by its
 * "element_identifier" value. The identifier goes through a lookup function, which by default is
 * AbstractElement::getElementByInstanceIdentifier, and the height comes from
 * TextElement.getContentHeight(). If the value is missing or blank, or the lookup does not yield a
 * TextElement, the result is "0". The placeholder is not offered for async resolution.
 */
package de.ixlevia.fancymenu.customization.placeholder.placeholders.gui;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.elements.text.v2.TextElement;
import de.ixlevia.fancymenu.customization.placeholder.DeserializedPlaceholderString;
import de.ixlevia.fancymenu.customization.placeholder.Placeholder;
import de.ixlevia.fancymenu.util.LocalizationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextElementContentHeightPlaceholder extends Placeholder {

    /**
     * Maps an instance identifier to an element. It may give back null or an element of another
     * type; only a TextElement produces a height.
     */
    @NotNull
    private final Function<String, AbstractElement> elementLookup;

    public TextElementContentHeightPlaceholder() {
        this(AbstractElement::getElementByInstanceIdentifier);
    }

    /**
     * Package-private so a different lookup can be passed in. Objects.requireNonNull rejects a
     * null lookup here, so getReplacementFor never has to guard the apply call.
     */
    TextElementContentHeightPlaceholder(@NotNull Function<String, AbstractElement> elementLookup) {
        super("text_element_content_height");
        this.elementLookup = Objects.requireNonNull(elementLookup);
    }

    @Override
    public boolean canRunAsync() {
        return false;
    }

    @Override
    public String getReplacementFor(DeserializedPlaceholderString deserializedPlaceholder) {
        String elementIdentifier = deserializedPlaceholder.values.get("element_identifier");
        // The null and blank checks run before the lookup. The instanceof pattern is false for a
        // null result as well as for other element types. For example, an id that names an image
        // element ends in "0".
        if ((elementIdentifier != null) && !elementIdentifier.isBlank() && (this.elementLookup.apply(elementIdentifier) instanceof TextElement textElement)) {
            return "" + textElement.getContentHeight();
        }
        // The fallback is "0", not null, so a missing element still gives a number.
        return "0";
    }

    @Override
    @Nullable
    public List<String> getValueNames() {
        return List.of("element_identifier");
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return I18n.get("fancymenu.placeholders.text_element_content_height");
    }

    @Override
    public List<String> getDescription() {
        return List.of(LocalizationUtils.splitLocalizedStringLines("fancymenu.placeholders.text_element_content_height.desc"));
    }

    @Override
    public String getCategory() {
        return I18n.get("fancymenu.requirements.categories.gui");
    }

    @Override
    @NotNull
    public DeserializedPlaceholderString getDefaultPlaceholderString() {
        // This identifier is only a sample shown when the placeholder is first inserted.
        Map<String, String> values = new HashMap<>();
        values.put("element_identifier", "some.element.id");
        return new DeserializedPlaceholderString(this.getIdentifier(), values, "");
    }
}
