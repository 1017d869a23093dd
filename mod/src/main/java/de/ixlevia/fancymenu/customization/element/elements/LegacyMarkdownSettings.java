/*
 * Converts old markdown settings in a serialized element's property container into the newer
 * markdown_style_ keys, at most once per container. Each public upgrade first calls isLegacy,
 * which stamps markdown_look so any later call returns early, then upgradeSharedValues, then keys
 * specific to its element. The copy helpers read one old key, normalize its value as a boolean,
 * color or number, and write the result to every key in a target array. A missing old key writes
 * nothing, and a value containing placeholders is not parsed but wrapped in placeholder JSON that
 * clamps it to zero and floors or doubles it where needed.
 */
package de.ixlevia.fancymenu.customization.element.elements;

import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.util.MathUtils;
import de.ixlevia.fancymenu.util.SerializationHelper;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.rendering.DrawableColor;

import org.jetbrains.annotations.NotNull;

public final class LegacyMarkdownSettings {

    /**
     * Each constant is an array because one old value can feed several new keys; put writes the
     * same value to each entry.
     */
    private static final String STYLE = "markdown_style_";
    private static final String[] TEXT_SHADOW = new String[] { STYLE + "text_shadow" };
    private static final String[] TEXT_COLOR = new String[] { STYLE + "text_color" };
    private static final String[] PADDING = new String[] { STYLE + "padding" };
    private static final String[] LINE_SPACING = new String[] { STYLE + "line_spacing" };
    private static final String[] INLINE_CODE_BACKGROUND_COLOR = new String[] { STYLE + "inline_code_background_color" };
    private static final String[] CODE_BLOCK_BACKGROUND_COLOR = new String[] { STYLE + "code_block_background_color" };
    /**
     * The single old headline line color becomes the decoration color of all three headline
     * levels.
     */
    private static final String[] HEADLINE_DECORATION_COLORS = new String[] {
            STYLE + "headline_1_decoration_color",
            STYLE + "headline_2_decoration_color",
            STYLE + "headline_3_decoration_color"
    };
    private static final String[] SEPARATOR_COLOR = new String[] { STYLE + "separator_color" };
    private static final String[] HYPERLINK_COLOR = new String[] { STYLE + "hyperlink_color" };
    private static final String[] CLICK_EVENT_COLOR = new String[] { STYLE + "click_event_color" };
    private static final String[] HOVER_EVENT_COLOR = new String[] { STYLE + "hover_event_color" };
    private static final String[] QUOTE_COLORS = new String[] {
            STYLE + "quote_text_color",
            STYLE + "quote_bar_color"
    };
    private static final String[] QUOTE_ITALIC = new String[] { STYLE + "quote_italic" };
    private static final String[] QUOTE_INDENT = new String[] { STYLE + "quote_indent" };
    private static final String[] LIST_MARKER_COLORS = new String[] {
            STYLE + "list_level_1_marker_color",
            STYLE + "list_level_2_marker_color",
            STYLE + "list_level_3_marker_color"
    };
    private static final String[] LIST_INDENT = new String[] { STYLE + "list_indent" };
    private static final String[] LIST_SPACINGS = new String[] {
            STYLE + "list_item_spacing",
            STYLE + "list_space_above"
    };
    private static final String[] TABLE_SHOW_HEADER = new String[] { STYLE + "table_show_header" };
    private static final String[] TABLE_ALTERNATE_ROWS = new String[] { STYLE + "table_alternate_rows" };
    private static final String[] TABLE_LINE_COLORS = new String[] {
            STYLE + "table_line_color",
            STYLE + "table_header_separator_color"
    };
    private static final String[] TABLE_HEADER_BACKGROUND_COLOR = new String[] { STYLE + "table_header_background_color" };
    private static final String[] TABLE_ROW_BACKGROUND_COLOR = new String[] { STYLE + "table_row_background_color" };
    private static final String[] TABLE_ALTERNATE_ROW_BACKGROUND_COLOR = new String[] { STYLE + "table_alternate_row_background_color" };
    private static final String[] TABLE_LINE_THICKNESS = new String[] { STYLE + "table_line_thickness" };
    private static final String[] TABLE_HEADER_SEPARATOR_THICKNESS = new String[] { STYLE + "table_header_separator_thickness" };
    /**
     * One old table padding value is spread over all four sides.
     */
    private static final String[] TABLE_CELL_PADDINGS = new String[] {
            STYLE + "table_cell_padding_left",
            STYLE + "table_cell_padding_right",
            STYLE + "table_cell_padding_top",
            STYLE + "table_cell_padding_bottom"
    };
    private static final String[] TABLE_SPACES = new String[] { STYLE + "table_space_above", STYLE + "table_space_below" };
    private static final String CLASSIC_LOOK = "classic";

    private LegacyMarkdownSettings() {
    }

    /**
     * The text element falls back to its own defaults (8 for indents, 3 for list spacing, 1.0, 8.0
     * and 4.0 for table sizes) when an old number cannot be parsed.
     */
    public static void upgradeTextElement(@NotNull PropertyContainer serialized) {
        if (!isLegacy(serialized)) return;
        upgradeSharedValues(serialized);
        copyBoolean(serialized, "table_show_header", TABLE_SHOW_HEADER);
        copyBoolean(serialized, "table_alternate_row_colors", TABLE_ALTERNATE_ROWS);
        copyPlainColor(serialized, "table_line_color", TABLE_LINE_COLORS);
        copyPlainColor(serialized, "table_header_background_color", TABLE_HEADER_BACKGROUND_COLOR);
        copyPlainColor(serialized, "table_row_background_color", TABLE_ROW_BACKGROUND_COLOR);
        copyPlainColor(serialized, "table_alternate_row_color", TABLE_ALTERNATE_ROW_BACKGROUND_COLOR);
        // Unlike the tooltip path, base_color is copied as-is here, without the color check in
        // copyPlainColor.
        String textColor = serialized.getValue("base_color");
        if (textColor != null) put(serialized, TEXT_COLOR, textColor);
        copyWholeNumber(serialized, "quote_indent", 8, QUOTE_INDENT);
        copyWholeNumber(serialized, "bullet_list_indent", 8, LIST_INDENT);
        // The old bullet spacing sets both list_item_spacing and list_space_above.
        copyWholeNumber(serialized, "bullet_list_spacing", 3, LIST_SPACINGS);
        copyNumber(serialized, "table_line_thickness", 1.0F, false, TABLE_LINE_THICKNESS);
        // The same old thickness is read again, but doubled for the header separator: "1.5" yields
        // a line thickness of "1.5" and a separator of "3.0".
        copyNumber(serialized, "table_line_thickness", 1.0F, true, TABLE_HEADER_SEPARATOR_THICKNESS);
        copyNumber(serialized, "table_cell_padding", 8.0F, false, TABLE_CELL_PADDINGS);
        copyNumber(serialized, "table_margin", 4.0F, false, TABLE_SPACES);
    }

    /**
     * The tooltip path uses copyPlainWholeNumber, so a non-integer or placeholder value leaves the
     * new key unset rather than falling back to a default.
     */
    public static void upgradeTooltipElement(@NotNull PropertyContainer serialized) {
        if (!isLegacy(serialized)) return;
        upgradeSharedValues(serialized);
        copyPlainColor(serialized, "base_color", TEXT_COLOR);
        copyPlainWholeNumber(serialized, "quote_indent", QUOTE_INDENT);
        copyPlainWholeNumber(serialized, "bullet_list_indent", LIST_INDENT);
        copyPlainWholeNumber(serialized, "bullet_list_spacing", LIST_SPACINGS);
    }

    /** Returns true if the container has no markdown look yet and marks it with the classic look. */
    private static boolean isLegacy(@NotNull PropertyContainer serialized) {
        if (serialized.hasProperty("markdown_look")) {
            return false;
        }
        // The marker is written before any value is copied, so a second upgrade of the same
        // container, even through the other public method, does nothing.
        serialized.putProperty("markdown_look", CLASSIC_LOOK);
        return true;
    }

    private static void upgradeSharedValues(@NotNull PropertyContainer serialized) {
        String parseMarkdown = serialized.getValue("parse_markdown");
        if (parseMarkdown != null) {
            // parse_markdown is rewritten under its own key with the result of deserializeBoolean,
            // passing true as its first argument.
            serialized.putProperty("parse_markdown", SerializationHelper.INSTANCE.deserializeBoolean(true, parseMarkdown));
        }
        // Only the literal strings "true" and "false" are copied; any other value leaves the new
        // key unset.
        copyExactBoolean(serialized, "shadow", TEXT_SHADOW);
        copyExactBoolean(serialized, "quote_italic", QUOTE_ITALIC);
        copyPlainColor(serialized, "code_block_single_color", INLINE_CODE_BACKGROUND_COLOR);
        copyPlainColor(serialized, "code_block_multi_color", CODE_BLOCK_BACKGROUND_COLOR);
        copyPlainColor(serialized, "headline_line_color", HEADLINE_DECORATION_COLORS);
        copyPlainColor(serialized, "separation_line_color", SEPARATOR_COLOR);
        copyPlainColor(serialized, "hyperlink_color", HYPERLINK_COLOR);
        copyPlainColor(serialized, "click_event_color", CLICK_EVENT_COLOR);
        copyPlainColor(serialized, "hover_event_color", HOVER_EVENT_COLOR);
        copyPlainColor(serialized, "quote_color", QUOTE_COLORS);
        copyPlainColor(serialized, "bullet_list_dot_color", LIST_MARKER_COLORS);
        copyWholeNumber(serialized, "text_border", 2, PADDING);
        copyWholeNumber(serialized, "line_spacing", 2, LINE_SPACING);
    }

    private static void put(@NotNull PropertyContainer serialized, @NotNull String[] keys, @NotNull String value) {
        for (String key : keys) serialized.putProperty(key, value);
    }

    private static void copyExactBoolean(@NotNull PropertyContainer serialized, @NotNull String oldKey, @NotNull String[] keys) {
        String value = serialized.getValue(oldKey);
        if ("true".equals(value) || "false".equals(value)) put(serialized, keys, value);
    }

    /**
     * Unlike copyExactBoolean, any non-null value is passed through deserializeBoolean, with true
     * as its first argument, and written back as "true" or "false".
     */
    private static void copyBoolean(@NotNull PropertyContainer serialized, @NotNull String oldKey, @NotNull String[] keys) {
        String value = serialized.getValue(oldKey);
        if (value != null) put(serialized, keys, String.valueOf(SerializationHelper.INSTANCE.deserializeBoolean(true, value)));
    }

    private static void copyPlainColor(@NotNull PropertyContainer serialized, @NotNull String oldKey, @NotNull String[] keys) {
        String value = serialized.getValue(oldKey);
        // Comparison is by reference against DrawableColor.EMPTY: a value that yields EMPTY is
        // replaced by EMPTY's hex, and any other value is kept as written.
        if (value != null) put(serialized, keys, DrawableColor.of(value) != DrawableColor.EMPTY ? value : DrawableColor.EMPTY.getHex());
    }

    private static void copyPlainWholeNumber(@NotNull PropertyContainer serialized, @NotNull String oldKey, @NotNull String[] keys) {
        String value = serialized.getValue(oldKey);
        // Re-parsing writes the integer's canonical form, and a negative value is kept, not
        // clamped.
        if (value != null && MathUtils.isInteger(value)) put(serialized, keys, String.valueOf(Integer.parseInt(value)));
    }

    private static void copyWholeNumber(@NotNull PropertyContainer serialized, @NotNull String oldKey, int oldDefault, @NotNull String[] keys) {
        String value = serialized.getValue(oldKey);
        if (value == null) return;
        // A placeholder value cannot be parsed now, so it is wrapped as maxnum(0,
        // math_floor(value)), flooring then clamping to zero.
        if (PlaceholderParser.containsPlaceholders(value)) {
            put(serialized, keys, atLeastZero(placeholder("math_floor", "num", value)));
            return;
        }
        // Parsing tries int, then double, then float, truncating toward zero: "3.7" gives 3, "-5"
        // gives 0 after the clamp, and "abc" keeps oldDefault.
        int number = oldDefault;
        if (MathUtils.isInteger(value)) number = Integer.parseInt(value);
        else if (MathUtils.isDouble(value)) number = (int) Double.parseDouble(value);
        else if (MathUtils.isFloat(value)) number = (int) Float.parseFloat(value);
        put(serialized, keys, String.valueOf(Math.max(0, number)));
    }

    private static void copyNumber(@NotNull PropertyContainer serialized, @NotNull String oldKey, float oldDefault, boolean doubled, @NotNull String[] keys) {
        String value = serialized.getValue(oldKey);
        if (value == null) return;
        if (PlaceholderParser.containsPlaceholders(value)) {
            // Placeholder values are clamped to zero first; for the doubled key the clamp JSON
            // becomes the left operand of a calc expression " * 2" with decimal output.
            String number = atLeastZero(value);
            put(serialized, keys, doubled ? placeholder("calc", "decimal", "true", "expression", number + " * 2") : number);
            return;
        }
        // Unparseable input takes oldDefault, and the result is clamped before doubling: "abc"
        // with default 1.0 writes "1.0", or "2.0" when doubled.
        float number = Math.max(0.0F, MathUtils.isFloat(value) ? Float.parseFloat(value) : oldDefault);
        put(serialized, keys, String.valueOf(doubled ? number * 2.0F : number));
    }

    @NotNull
    private static String atLeastZero(@NotNull String number) {
        // Builds {"placeholder":"maxnum","values":{"first":"0","second":number}}, so the larger of
        // zero and the number is used.
        return placeholder("maxnum", "first", "0", "second", number);
    }

    /** Builds a placeholder JSON string from alternating value names and values; values are inserted as-is. */
    @NotNull
    private static String placeholder(@NotNull String identifier, @NotNull String... namesAndValues) {
        StringBuilder placeholder = new StringBuilder("{\"placeholder\":\"").append(identifier).append("\",\"values\":{");
        // Arguments are consumed in name/value pairs, so an odd count makes namesAndValues[i + 1]
        // go out of bounds on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // A comma goes before every pair except the first, so no comma trails the last pair.
            if (i > 0) placeholder.append(',');
            placeholder.append('"').append(namesAndValues[i]).append("\":\"").append(namesAndValues[i + 1]).append('"');
        }
        return placeholder.append("}}").toString();
    }

}
