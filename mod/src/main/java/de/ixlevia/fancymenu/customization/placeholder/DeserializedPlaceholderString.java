/*
 * Carries one parsed placeholder occurrence, that is its identifier, its ordered values and its
 * source text, and can write itself back in the placeholder text form.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One placeholder occurrence read into its identifier and values.
 */
public class DeserializedPlaceholderString {

    public String placeholderIdentifier;
    /** Value name to value. Keeps the order the values were put in. */
    @NotNull
    public final Map<String, String> values = new LinkedHashMap<>();
    /** The occurrence as written in the text, or an empty string. */
    @NotNull
    public String originalString;

    public DeserializedPlaceholderString() {
        // The no-argument form leaves the identifier null and the values empty.
        this(null, null, "");
    }

    public DeserializedPlaceholderString(String placeholderIdentifier, @Nullable Map<String, String> values, @NotNull String originalString) {
        this.placeholderIdentifier = placeholderIdentifier;
        // The entries of the given map are copied into this object's own map, so later changes to
        // the argument don't show here.
        if (values != null) this.values.putAll(values);
        this.originalString = originalString;
    }

    /**
     * Writes the placeholder in its text form: {@code {"placeholder":"id","values":{"name":"value"}}}.
     */
    @Override
    public String toString() {
        // A null identifier is written as the text null.
        StringBuilder builder = new StringBuilder("{\"placeholder\":\"").append(this.placeholderIdentifier).append("\"");
        // Example: identifier id with values a=1 and b=2 gives
        // {"placeholder":"id","values":{"a":"1","b":"2"}}. With no values, the values part is left
        // out entirely.
        if (!this.values.isEmpty()) {
            builder.append(",\"values\":{");
            boolean first = true;
            for (Map.Entry<String, String> value : this.values.entrySet()) {
                if (!first) builder.append(",");
                builder.append("\"").append(value.getKey()).append("\":\"").append(value.getValue()).append("\"");
                first = false;
            }
            builder.append("}");
        }
        return builder.append("}").toString();
    }

}
