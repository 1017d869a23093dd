/*
 * Holds every adjustable look option of the markdown renderer, each created with one default per
 * look: classic, pixel, and a neutral column whose colors mostly follow the current UITheme. The
 * option fields are built by the private factory methods while the instance initializes, and each
 * factory hands this style to the option's constructor. register files options by key and keeps
 * color options in a separate list for updateFollowedColors. Per-level and per-type groups live in
 * the Headline, ListLevel and Callout inner classes, which are reached through clamping lookups.
 * onOptionChanged forwards each change to the single Listener at once, except during applyLook,
 * which gathers changes and sends one notification with the strongest Impact.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown.style;

import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyleOption.Group;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyleOption.Impact;
import de.ixlevia.fancymenu.util.rendering.ui.theme.UITheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns every look option of the markdown renderer together with its classic, pixel and theme-following default values.
 */
public final class MarkdownStyle {

    /**
     * Shorthand for LookColor.NONE. In this class it appears only as a default of options built
     * with optionalColor, never with color.
     */
    private static final MarkdownStyleOption.LookColor NONE = MarkdownStyleOption.LookColor.NONE;
    private static final MarkdownStyleOption.LookColor WHITE = rgb(255, 255, 255);

    //pixel look palette
    private static final MarkdownStyleOption.LookColor PIXEL_TEXT = rgb(236, 229, 211);
    /**
     * The palette entries below go through rgb, so they carry alpha 255. The exception is
     * PIXEL_INK, which uses rgba.
     */
    private static final MarkdownStyleOption.LookColor PIXEL_SOFT = rgb(220, 211, 188);
    private static final MarkdownStyleOption.LookColor PIXEL_DIM = rgb(164, 156, 138);
    private static final MarkdownStyleOption.LookColor PIXEL_ACCENT = rgb(255, 201, 77);
    private static final MarkdownStyleOption.LookColor PIXEL_ACCENT_DIM = rgb(168, 120, 44);
    private static final MarkdownStyleOption.LookColor PIXEL_LINK = rgb(127, 216, 255);
    private static final MarkdownStyleOption.LookColor PIXEL_FRAME = rgb(57, 65, 95);
    /**
     * Packed by rgba as 0xD1080A16: alpha 209 in the top byte, then red 8, green 10 and blue 22.
     */
    private static final MarkdownStyleOption.LookColor PIXEL_INK = rgba(8, 10, 22, 209);
    private static final MarkdownStyleOption.LookColor PIXEL_MINT = rgb(180, 240, 198);

    /** Font used for code in the pixel look. */
    public static final Identifier PIXEL_CODE_FONT = Identifier.fromNamespaceAndPath("fancymenu", "markdown_code");

    //how far muted theme text colors move from the background towards the text color
    private static final float MUTED_TEXT_STRENGTH = 0.7F;

    /**
     * Receives every change notification. It is assigned in the constructor body, which Java runs
     * only after all field initializers, including every option creation below.
     */
    private final Listener listener;
    /**
     * Read inside the theme-following color lambdas each time they are evaluated rather than
     * captured when they are built. Those lambdas are created by field initializers that run
     * before the constructor assigns this field.
     */
    private final Supplier<UITheme> theme;

    /**
     * Declared above every option field because Java runs instance initializers in textual order.
     * This collection and the two below therefore already exist before any option initializer
     * runs, and register writes to all three.
     */
    private final List<MarkdownStyleOption<?>> options = new ArrayList<>();
    /**
     * Backs getOption. register also uses the return value of put on this map to detect a key that
     * is already taken.
     */
    private final Map<String, MarkdownStyleOption<?>> optionsByKey = new HashMap<>();
    /**
     * Holds only the ColorOption entries of options, in the same relative order, so
     * updateFollowedColors can walk colors without type checks on the full list.
     */
    private final List<MarkdownStyleOption.ColorOption> colorOptions = new ArrayList<>();
    /**
     * Reported by getLook. It stays CLASSIC until applyLook is first called, and the constructor
     * never calls applyLook.
     */
    @NotNull
    private MarkdownLook look = MarkdownLook.CLASSIC;
    /**
     * True only while applyLook walks the options. While it is set, onOptionChanged records
     * impacts in collectedImpact instead of calling the listener.
     */
    private boolean collectingChanges = false;
    /**
     * Strongest impact seen during the current applyLook batch; null means no option has reported
     * a change yet. applyLook's finally block resets it to null.
     */
    @Nullable
    private MarkdownStyleOption.Impact collectedImpact = null;

    //region general text
    public final MarkdownStyleOption.ColorOption textColor = color("text_color", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.DRAW, WHITE, PIXEL_TEXT, theme(t -> t.ui_interface_generic_text_color));
    public final MarkdownStyleOption.FloatOption blockEdgeInset = size("block_edge_inset", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.DRAW, 1.0F, 0.0F, 0.0F);
    public final MarkdownStyleOption.BooleanOption trimGlyphSpacing = bool("trim_glyph_spacing", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.LAYOUT, false, true, true);
    public final MarkdownStyleOption.BooleanOption smoothCorners = bool("smooth_corners", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.DRAW, false, false, true);
    public final MarkdownStyleOption.BooleanOption textShadow = bool("text_shadow", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.DRAW, true, true, false);
    /**
     * Four-number form of size: the first 2.0 is the min handed to FloatOption, followed by
     * classic 2.0, pixel 4.0 and neutral 4.0. The three-number calls pass Float.NEGATIVE_INFINITY
     * as min instead.
     */
    public final MarkdownStyleOption.FloatOption padding = size("padding", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.LAYOUT, 2.0F, 2.0F, 4.0F, 4.0F);
    public final MarkdownStyleOption.ColorOption boldTextColor = optionalColor("bold_text_color", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.COMPONENTS, NONE, WHITE, NONE);
    public final MarkdownStyleOption.FloatOption lineSpacing = size("line_spacing", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.LAYOUT, 2.0F, 2.0F, 3.0F);
    public final MarkdownStyleOption.EnumOption<MarkdownBlankLineMode> blankLineMode = mode("blank_line_mode", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.LAYOUT, MarkdownBlankLineMode.EMPTY_LINE, MarkdownBlankLineMode.PARAGRAPH_GAP, MarkdownBlankLineMode.PARAGRAPH_GAP);
    public final MarkdownStyleOption.BooleanOption collapseBlankLines = bool("collapse_blank_lines", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.LAYOUT, false, true, true);
    public final MarkdownStyleOption.EnumOption<MarkdownBlockGapMode> blockGapMode = mode("block_gap_mode", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.LAYOUT, MarkdownBlockGapMode.ADD, MarkdownBlockGapMode.LARGEST, MarkdownBlockGapMode.LARGEST);
    public final MarkdownStyleOption.FloatOption paragraphSpaceAbove = size("paragraph_space_above", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 5.0F, 8.0F);
    public final MarkdownStyleOption.FloatOption paragraphSpaceBelow = size("paragraph_space_below", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 5.0F, 8.0F);
    public final MarkdownStyleOption.BooleanOption scaleSizesWithText = bool("scale_sizes_with_text", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.LAYOUT, false, true, true);
    public final MarkdownStyleOption.BooleanOption snapTextScale = bool("snap_text_scale", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.LAYOUT, false, true, false);
    public final MarkdownStyleOption.BooleanOption snapPositions = bool("snap_positions", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.DRAW, false, true, false);
    public final MarkdownStyleOption.BooleanOption snapStrikethrough = bool("snap_strikethrough", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.COMPONENTS, false, true, false);
    public final MarkdownStyleOption.BooleanOption fullLineHeight = bool("full_line_height", MarkdownStyleOption.Group.TEXT, MarkdownStyleOption.Impact.PARSE, false, true, true);
    //endregion general text

    //region headlines
    private final Headline[] headlines = new Headline[] { new Headline(1), new Headline(2), new Headline(3) };
    public final MarkdownStyleOption.FloatOption headlineRuleFadeLength = size("headline_rule_fade_length", MarkdownStyleOption.Group.HEADLINES, MarkdownStyleOption.Impact.DRAW, 0.0F, 28.0F, 0.0F);
    public final MarkdownStyleOption.ColorOption headlineRuleShadowColor = optionalColor("headline_rule_shadow_color", MarkdownStyleOption.Group.HEADLINES, MarkdownStyleOption.Impact.DRAW, NONE, rgba(0, 0, 0, 115), NONE);
    public final MarkdownStyleOption.FloatOption headlineLeaderGap = size("headline_leader_gap", MarkdownStyleOption.Group.HEADLINES, MarkdownStyleOption.Impact.DRAW, 3.0F, 3.0F, 3.0F);
    //endregion headlines

    //region lists
    public final MarkdownStyleOption.FloatOption listIndent = size("list_indent", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.LAYOUT, 8.0F, 9.0F, 12.0F);
    public final MarkdownStyleOption.FloatOption listTextOffset = size("list_text_offset", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.LAYOUT, 5.0F, 0.0F, 0.0F);
    public final MarkdownStyleOption.FloatOption listMarkerGap = size("list_marker_gap", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, 7.0F, 4.0F, 5.0F);
    public final MarkdownStyleOption.FloatOption listMarkerSize = size("list_marker_size", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, 3.0F, 5.0F, 4.0F);
    public final MarkdownStyleOption.EnumOption<MarkdownMarkerAlignment> listMarkerAlignment = mode("list_marker_alignment", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, MarkdownMarkerAlignment.LINE_CENTER, MarkdownMarkerAlignment.X_HEIGHT, MarkdownMarkerAlignment.X_HEIGHT);
    public final MarkdownStyleOption.FloatOption listItemSpacing = size("list_item_spacing", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.LAYOUT, 3.0F, 3.0F, 4.0F);
    public final MarkdownStyleOption.FloatOption listSpaceAbove = size("list_space_above", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.LAYOUT, 3.0F, 4.0F, 6.0F);
    public final MarkdownStyleOption.FloatOption listSpaceBelow = size("list_space_below", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 5.0F, 8.0F);
    /**
     * One entry per nesting depth 1 to 3 at index depth minus 1. listLevel clamps deeper requests,
     * so depth 5 reuses the third entry's options.
     */
    private final ListLevel[] listLevels = new ListLevel[] { new ListLevel(1), new ListLevel(2), new ListLevel(3) };
    public final MarkdownStyleOption.EnumOption<MarkdownMarkerShape> listPlusMarkerShape = mode("list_plus_marker_shape", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, MarkdownMarkerShape.PLUS, MarkdownMarkerShape.PLUS, MarkdownMarkerShape.ICON_ADD);
    /**
     * The plus, minus, tilde and asterisk marker options each pair a shape with a color. The
     * neutral colors map to the theme's success, error, info and warning colors respectively.
     */
    public final MarkdownStyleOption.ColorOption listPlusMarkerColor = color("list_plus_marker_color", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, rgb(85, 255, 85), rgb(134, 223, 108), theme(t -> t.success_color));
    public final MarkdownStyleOption.EnumOption<MarkdownRemovedMarkerMode> listMinusMarkerMode = mode("list_minus_marker_mode", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, MarkdownRemovedMarkerMode.AUTOMATIC, MarkdownRemovedMarkerMode.AUTOMATIC, MarkdownRemovedMarkerMode.AUTOMATIC);
    public final MarkdownStyleOption.EnumOption<MarkdownMarkerShape> listMinusMarkerShape = mode("list_minus_marker_shape", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, MarkdownMarkerShape.MINUS, MarkdownMarkerShape.MINUS, MarkdownMarkerShape.ICON_REMOVE);
    public final MarkdownStyleOption.ColorOption listMinusMarkerColor = color("list_minus_marker_color", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, rgb(255, 85, 85), rgb(255, 123, 107), theme(t -> t.error_color));
    public final MarkdownStyleOption.EnumOption<MarkdownMarkerShape> listTildeMarkerShape = mode("list_tilde_marker_shape", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, MarkdownMarkerShape.WAVE, MarkdownMarkerShape.WAVE, MarkdownMarkerShape.ICON_EDIT);
    public final MarkdownStyleOption.ColorOption listTildeMarkerColor = color("list_tilde_marker_color", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, rgb(85, 255, 255), PIXEL_LINK, theme(t -> t.info_color));
    public final MarkdownStyleOption.EnumOption<MarkdownMarkerShape> listAsteriskMarkerShape = mode("list_asterisk_marker_shape", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, MarkdownMarkerShape.STAR, MarkdownMarkerShape.STAR, MarkdownMarkerShape.ICON_STAR);
    public final MarkdownStyleOption.ColorOption listAsteriskMarkerColor = color("list_asterisk_marker_color", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, rgb(255, 170, 0), PIXEL_ACCENT, theme(t -> t.warning_color));
    /**
     * The neutral value comes from mutedThemeText, a blend of theme text and background, rather
     * than a single theme field. Text 200 over background 100 gives 170 per channel.
     */
    public final MarkdownStyleOption.ColorOption listNumberColor = color("list_number_color", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, rgb(169, 169, 169), PIXEL_ACCENT, mutedThemeText());
    public final MarkdownStyleOption.EnumOption<MarkdownNumberAlignment> listNumberAlignment = mode("list_number_alignment", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, MarkdownNumberAlignment.RIGHT, MarkdownNumberAlignment.RIGHT, MarkdownNumberAlignment.RIGHT);
    public final MarkdownStyleOption.FloatOption listNumberIndent = size("list_number_indent", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.LAYOUT, 6.0F, 6.0F, 6.0F);
    public final MarkdownStyleOption.FloatOption listNumberGap = size("list_number_gap", MarkdownStyleOption.Group.LISTS, MarkdownStyleOption.Impact.DRAW, 3.0F, 3.0F, 4.0F);
    //endregion lists

    //region links
    public final MarkdownStyleOption.ColorOption hyperlinkColor = color("hyperlink_color", MarkdownStyleOption.Group.LINKS, MarkdownStyleOption.Impact.COMPONENTS, rgb(7, 113, 252), PIXEL_LINK, theme(t -> t.input_field_suggestions_text_color_selected));
    public final MarkdownStyleOption.ColorOption clickEventColor = color("click_event_color", MarkdownStyleOption.Group.LINKS, MarkdownStyleOption.Impact.COMPONENTS, rgb(7, 113, 252), PIXEL_LINK, theme(t -> t.input_field_suggestions_text_color_selected));
    public final MarkdownStyleOption.ColorOption hoverEventColor = color("hover_event_color", MarkdownStyleOption.Group.LINKS, MarkdownStyleOption.Impact.COMPONENTS, rgb(7, 113, 252), PIXEL_LINK, theme(t -> t.input_field_suggestions_text_color_selected));
    public final MarkdownStyleOption.EnumOption<MarkdownUnderlineMode> linkUnderline = mode("link_underline", MarkdownStyleOption.Group.LINKS, MarkdownStyleOption.Impact.COMPONENTS, MarkdownUnderlineMode.ON_HOVER, MarkdownUnderlineMode.ALWAYS, MarkdownUnderlineMode.ALWAYS);
    /**
     * The neutral value keeps the theme color's red, green and blue but replaces its alpha with
     * 110, through the two-argument theme factory.
     */
    public final MarkdownStyleOption.ColorOption linkUnderlineColor = optionalColor("link_underline_color", MarkdownStyleOption.Group.LINKS, MarkdownStyleOption.Impact.COMPONENTS, NONE, rgb(62, 124, 158), theme(t -> t.input_field_suggestions_text_color_selected, 110));
    public final MarkdownStyleOption.ColorOption linkHoverColor = optionalColor("link_hover_color", MarkdownStyleOption.Group.LINKS, MarkdownStyleOption.Impact.COMPONENTS, NONE, WHITE, NONE);
    public final MarkdownStyleOption.ColorOption linkHoverUnderlineColor = optionalColor("link_hover_underline_color", MarkdownStyleOption.Group.LINKS, MarkdownStyleOption.Impact.DRAW, NONE, PIXEL_LINK, theme(t -> t.input_field_suggestions_text_color_selected));
    //endregion links

    //region code
    public final MarkdownStyleOption.ColorOption inlineCodeBackgroundColor = color("inline_code_background_color", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.DRAW, rgb(115, 115, 115), PIXEL_INK, theme(t -> t.ui_interface_generic_text_color, 26));
    public final MarkdownStyleOption.ColorOption inlineCodeTextColor = optionalColor("inline_code_text_color", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.COMPONENTS, NONE, PIXEL_MINT, NONE);
    public final MarkdownStyleOption.FloatOption inlineCodePaddingLeft = size("inline_code_padding_left", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.LAYOUT, 1.0F, 2.0F, 3.0F);
    public final MarkdownStyleOption.FloatOption inlineCodePaddingRight = size("inline_code_padding_right", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.LAYOUT, 1.0F, 2.0F, 3.0F);
    public final MarkdownStyleOption.FloatOption inlineCodePaddingTop = size("inline_code_padding_top", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.DRAW, 2.0F, 1.0F, 1.0F);
    public final MarkdownStyleOption.FloatOption inlineCodePaddingBottom = size("inline_code_padding_bottom", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.DRAW, 0.0F, 0.0F, 1.0F);
    public final MarkdownStyleOption.FontOption codeFont = font("code_font", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.PARSE, null, PIXEL_CODE_FONT, null);
    public final MarkdownStyleOption.ColorOption codeBlockBackgroundColor = color("code_block_background_color", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.DRAW, rgb(86, 86, 86), PIXEL_INK, theme(t -> t.ui_interface_generic_text_color, 18));
    public final MarkdownStyleOption.ColorOption codeBlockTextColor = optionalColor("code_block_text_color", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.COMPONENTS, NONE, PIXEL_MINT, NONE);
    public final MarkdownStyleOption.FloatOption codeBlockPaddingHorizontal = size("code_block_padding_horizontal", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.LAYOUT, 10.0F, 6.0F, 8.0F);
    public final MarkdownStyleOption.FloatOption codeBlockPaddingVertical = size("code_block_padding_vertical", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.LAYOUT, 10.0F, 5.0F, 7.0F);
    public final MarkdownStyleOption.ColorOption codeBlockFrameTopColor = optionalColor("code_block_frame_top_color", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.DRAW, NONE, rgb(4, 5, 11), theme(t -> t.ui_interface_generic_text_color, 30));
    public final MarkdownStyleOption.ColorOption codeBlockFrameBottomColor = optionalColor("code_block_frame_bottom_color", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.DRAW, NONE, PIXEL_FRAME, theme(t -> t.ui_interface_generic_text_color, 30));
    public final MarkdownStyleOption.ColorOption codeBlockInnerShadowColor = optionalColor("code_block_inner_shadow_color", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.DRAW, NONE, rgba(0, 0, 0, 102), NONE);
    public final MarkdownStyleOption.BooleanOption codeBlockFixedWidth = bool("code_block_fixed_width", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.PARSE, false, true, false);
    /**
     * Min 0, and zero in every look.
     */
    public final MarkdownStyleOption.FloatOption codeBlockCellWidth = size("code_block_cell_width", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.PARSE, 0.0F, 0.0F, 0.0F, 0.0F);
    public final MarkdownStyleOption.FloatOption codeCornerRadius = size("code_corner_radius", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.DRAW, 1.0F, 1.0F, 3.0F);
    public final MarkdownStyleOption.FloatOption codeBlockSpaceAbove = size("code_block_space_above", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 6.0F, 8.0F);
    public final MarkdownStyleOption.FloatOption codeBlockSpaceBelow = size("code_block_space_below", MarkdownStyleOption.Group.CODE, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 6.0F, 8.0F);
    //endregion code

    //region quotes
    public final MarkdownStyleOption.ColorOption quoteTextColor = color("quote_text_color", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.COMPONENTS, rgb(129, 129, 129), PIXEL_SOFT, mutedThemeText());
    public final MarkdownStyleOption.ColorOption quoteBarColor = color("quote_bar_color", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.DRAW, rgb(129, 129, 129), PIXEL_ACCENT, theme(t -> t.ui_interface_generic_text_color, 72));
    public final MarkdownStyleOption.FloatOption quoteIndent = size("quote_indent", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.LAYOUT, 8.0F, 8.0F, 11.0F);
    public final MarkdownStyleOption.BooleanOption quoteItalic = bool("quote_italic", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.PARSE, false, false, false);
    public final MarkdownStyleOption.FloatOption quoteBarWidth = size("quote_bar_width", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.DRAW, 2.0F, 2.0F, 3.0F);
    public final MarkdownStyleOption.EnumOption<MarkdownQuoteBarPosition> quoteBarPosition = mode("quote_bar_position", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.DRAW, MarkdownQuoteBarPosition.INSIDE, MarkdownQuoteBarPosition.INSIDE, MarkdownQuoteBarPosition.INSIDE);
    public final MarkdownStyleOption.FloatOption quoteBarOverhangTop = size("quote_bar_overhang_top", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.DRAW, 2.0F, 0.0F, 0.0F);
    public final MarkdownStyleOption.FloatOption quoteBarOverhangBottom = size("quote_bar_overhang_bottom", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.DRAW, 1.0F, 0.0F, 0.0F);
    public final MarkdownStyleOption.ColorOption quoteBackgroundColor = optionalColor("quote_background_color", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.DRAW, NONE, rgba(255, 201, 77, 23), theme(t -> t.ui_interface_generic_text_color, 14));
    public final MarkdownStyleOption.FloatOption quotePaddingTop = size("quote_padding_top", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 4.0F, 5.0F);
    public final MarkdownStyleOption.FloatOption quotePaddingBottom = size("quote_padding_bottom", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 4.0F, 5.0F);
    public final MarkdownStyleOption.FloatOption quotePaddingSide = size("quote_padding_side", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 4.0F, 6.0F);
    public final MarkdownStyleOption.FloatOption quoteCornerRadius = size("quote_corner_radius", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.DRAW, 0.0F, 0.0F, 3.0F);
    public final MarkdownStyleOption.FloatOption quoteSpaceAbove = size("quote_space_above", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 6.0F, 8.0F);
    public final MarkdownStyleOption.FloatOption quoteSpaceBelow = size("quote_space_below", MarkdownStyleOption.Group.QUOTES, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 6.0F, 8.0F);
    //endregion quotes

    //region callouts
    //indexed by callout type: note, tip, important, warning, caution
    private final Callout[] callouts = new Callout[] {
            new Callout("note", rgb(85, 153, 255), PIXEL_LINK, rgba(127, 216, 255, 23), t -> t.info_color),
            new Callout("tip", rgb(85, 255, 85), rgb(134, 223, 108), rgba(134, 223, 108, 23), t -> t.success_color),
            new Callout("important", rgb(170, 119, 255), rgb(199, 155, 255), rgba(199, 155, 255, 23), t -> t.input_field_suggestions_text_color_selected),
            new Callout("warning", rgb(255, 170, 0), rgb(255, 162, 77), rgba(255, 162, 77, 28), t -> t.warning_color),
            new Callout("caution", rgb(255, 85, 85), rgb(255, 123, 107), rgba(255, 123, 107, 28), t -> t.error_color)
    };
    /**
     * Only the neutral look supplies a callout text color; classic and pixel default to NONE
     * through optionalColor.
     */
    public final MarkdownStyleOption.ColorOption calloutTextColor = optionalColor("callout_text_color", MarkdownStyleOption.Group.CALLOUTS, MarkdownStyleOption.Impact.COMPONENTS, NONE, NONE, theme(t -> t.ui_interface_generic_text_color));
    public final MarkdownStyleOption.EnumOption<MarkdownCalloutIcons> calloutIcons = mode("callout_icons", MarkdownStyleOption.Group.CALLOUTS, MarkdownStyleOption.Impact.LAYOUT, MarkdownCalloutIcons.PIXEL, MarkdownCalloutIcons.PIXEL, MarkdownCalloutIcons.SMOOTH);
    /**
     * The same fixed color is used in all three looks, including neutral, which here does not
     * follow the theme.
     */
    public final MarkdownStyleOption.ColorOption calloutIconDetailColor = color("callout_icon_detail_color", MarkdownStyleOption.Group.CALLOUTS, MarkdownStyleOption.Impact.DRAW, rgb(12, 15, 30), rgb(12, 15, 30), rgb(12, 15, 30));
    public final MarkdownStyleOption.FloatOption calloutIconGap = size("callout_icon_gap", MarkdownStyleOption.Group.CALLOUTS, MarkdownStyleOption.Impact.LAYOUT, 3.0F, 3.0F, 4.0F);
    public final MarkdownStyleOption.BooleanOption calloutLabelBold = bool("callout_label_bold", MarkdownStyleOption.Group.CALLOUTS, MarkdownStyleOption.Impact.PARSE, true, true, true);
    public final MarkdownStyleOption.FloatOption calloutHeaderGap = size("callout_header_gap", MarkdownStyleOption.Group.CALLOUTS, MarkdownStyleOption.Impact.LAYOUT, 1.0F, 1.0F, 2.0F);
    //endregion callouts

    //region tables
    public final MarkdownStyleOption.FloatOption tableCellPaddingLeft = size("table_cell_padding_left", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.LAYOUT, 8.0F, 4.0F, 6.0F);
    public final MarkdownStyleOption.FloatOption tableCellPaddingRight = size("table_cell_padding_right", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.LAYOUT, 8.0F, 4.0F, 6.0F);
    public final MarkdownStyleOption.FloatOption tableCellPaddingTop = size("table_cell_padding_top", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.LAYOUT, 8.0F, 3.0F, 4.0F);
    public final MarkdownStyleOption.FloatOption tableCellPaddingBottom = size("table_cell_padding_bottom", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.LAYOUT, 8.0F, 1.0F, 4.0F);
    public final MarkdownStyleOption.FloatOption tableSpaceAbove = size("table_space_above", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.LAYOUT, 4.0F, 6.0F, 8.0F);
    public final MarkdownStyleOption.FloatOption tableSpaceBelow = size("table_space_below", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.LAYOUT, 4.0F, 6.0F, 8.0F);
    public final MarkdownStyleOption.BooleanOption tableShowHeader = bool("table_show_header", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.PARSE, true, true, true);
    public final MarkdownStyleOption.ColorOption tableHeaderBackgroundColor = color("table_header_background_color", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.DRAW, rgb(50, 50, 50), rgba(255, 201, 77, 41), theme(t -> t.ui_interface_generic_text_color, 20));
    public final MarkdownStyleOption.ColorOption tableHeaderTextColor = optionalColor("table_header_text_color", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.COMPONENTS, NONE, PIXEL_ACCENT, NONE);
    public final MarkdownStyleOption.BooleanOption tableHeaderBold = bool("table_header_bold", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.PARSE, false, true, true);
    public final MarkdownStyleOption.ColorOption tableHeaderSeparatorColor = color("table_header_separator_color", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.DRAW, rgb(120, 120, 120), PIXEL_ACCENT_DIM, theme(t -> t.ui_interface_generic_text_color, 46));
    public final MarkdownStyleOption.FloatOption tableHeaderSeparatorThickness = size("table_header_separator_thickness", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.LAYOUT, 2.0F, 1.0F, 1.0F);
    /**
     * Pixel and neutral rows default to rgba with alpha 0 rather than NONE, because this option is
     * built with color, not optionalColor.
     */
    public final MarkdownStyleOption.ColorOption tableRowBackgroundColor = color("table_row_background_color", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.DRAW, rgb(40, 40, 40), rgba(0, 0, 0, 0), rgba(0, 0, 0, 0));
    public final MarkdownStyleOption.BooleanOption tableAlternateRows = bool("table_alternate_rows", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.DRAW, true, true, true);
    public final MarkdownStyleOption.ColorOption tableAlternateRowBackgroundColor = color("table_alternate_row_background_color", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.DRAW, rgb(60, 60, 60), rgba(255, 255, 255, 13), theme(t -> t.ui_interface_generic_text_color, 9));
    public final MarkdownStyleOption.ColorOption tableBackgroundColor = optionalColor("table_background_color", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.DRAW, NONE, rgba(8, 10, 22, 128), NONE);
    public final MarkdownStyleOption.EnumOption<MarkdownTableGrid> tableGrid = mode("table_grid", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.LAYOUT, MarkdownTableGrid.FULL, MarkdownTableGrid.FRAME, MarkdownTableGrid.FRAME);
    public final MarkdownStyleOption.ColorOption tableLineColor = color("table_line_color", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.DRAW, rgb(120, 120, 120), PIXEL_FRAME, theme(t -> t.ui_interface_generic_text_color, 46));
    public final MarkdownStyleOption.FloatOption tableLineThickness = size("table_line_thickness", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.LAYOUT, 1.0F, 1.0F, 1.0F);
    public final MarkdownStyleOption.FloatOption tableCornerRadius = size("table_corner_radius", MarkdownStyleOption.Group.TABLES, MarkdownStyleOption.Impact.DRAW, 0.0F, 1.0F, 3.0F);
    //endregion tables

    //region images
    public final MarkdownStyleOption.EnumOption<MarkdownImageScaling> imageScaling = mode("image_scaling", MarkdownStyleOption.Group.IMAGES, MarkdownStyleOption.Impact.LAYOUT, MarkdownImageScaling.NATIVE, MarkdownImageScaling.WHOLE_MULTIPLE, MarkdownImageScaling.NATIVE);
    /**
     * Min 1. Pixel starts at 3 while classic and neutral start at the min itself.
     */
    public final MarkdownStyleOption.FloatOption imageMaxScale = size("image_max_scale", MarkdownStyleOption.Group.IMAGES, MarkdownStyleOption.Impact.LAYOUT, 1.0F, 1.0F, 3.0F, 1.0F);
    public final MarkdownStyleOption.EnumOption<MarkdownImageAlignment> imageAlignment = mode("image_alignment", MarkdownStyleOption.Group.IMAGES, MarkdownStyleOption.Impact.LAYOUT, MarkdownImageAlignment.TEXT, MarkdownImageAlignment.CENTER, MarkdownImageAlignment.TEXT);
    /**
     * Min 0. Only the pixel look starts with a nonzero frame width, 1.
     */
    public final MarkdownStyleOption.FloatOption imageFrameWidth = size("image_frame_width", MarkdownStyleOption.Group.IMAGES, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 0.0F, 1.0F, 0.0F);
    public final MarkdownStyleOption.ColorOption imageFrameOuterColor = optionalColor("image_frame_outer_color", MarkdownStyleOption.Group.IMAGES, MarkdownStyleOption.Impact.DRAW, NONE, rgb(4, 5, 11), NONE);
    public final MarkdownStyleOption.ColorOption imageFrameInnerColor = optionalColor("image_frame_inner_color", MarkdownStyleOption.Group.IMAGES, MarkdownStyleOption.Impact.DRAW, NONE, PIXEL_FRAME, NONE);
    public final MarkdownStyleOption.BooleanOption imageCaption = bool("image_caption", MarkdownStyleOption.Group.IMAGES, MarkdownStyleOption.Impact.LAYOUT, false, true, false);
    public final MarkdownStyleOption.ColorOption imageCaptionColor = color("image_caption_color", MarkdownStyleOption.Group.IMAGES, MarkdownStyleOption.Impact.DRAW, rgb(169, 169, 169), PIXEL_DIM, mutedThemeText());
    public final MarkdownStyleOption.FloatOption imageCaptionGap = size("image_caption_gap", MarkdownStyleOption.Group.IMAGES, MarkdownStyleOption.Impact.LAYOUT, 3.0F, 3.0F, 4.0F);
    public final MarkdownStyleOption.FloatOption imageSpaceAbove = size("image_space_above", MarkdownStyleOption.Group.IMAGES, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 6.0F, 8.0F);
    public final MarkdownStyleOption.FloatOption imageSpaceBelow = size("image_space_below", MarkdownStyleOption.Group.IMAGES, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 6.0F, 8.0F);
    //endregion images

    //region separators
    public final MarkdownStyleOption.EnumOption<MarkdownSeparatorStyle> separatorStyle = mode("separator_style", MarkdownStyleOption.Group.SEPARATORS, MarkdownStyleOption.Impact.LAYOUT, MarkdownSeparatorStyle.LINE, MarkdownSeparatorStyle.ORNAMENT, MarkdownSeparatorStyle.LINE);
    public final MarkdownStyleOption.ColorOption separatorColor = color("separator_color", MarkdownStyleOption.Group.SEPARATORS, MarkdownStyleOption.Impact.DRAW, rgb(169, 169, 169), PIXEL_ACCENT_DIM, theme(t -> t.ui_interface_generic_text_color, 46));
    public final MarkdownStyleOption.FloatOption separatorThickness = size("separator_thickness", MarkdownStyleOption.Group.SEPARATORS, MarkdownStyleOption.Impact.LAYOUT, 1.0F, 1.0F, 1.0F);
    public final MarkdownStyleOption.EnumOption<MarkdownMarkerShape> separatorOrnamentShape = mode("separator_ornament_shape", MarkdownStyleOption.Group.SEPARATORS, MarkdownStyleOption.Impact.DRAW, MarkdownMarkerShape.DIAMOND, MarkdownMarkerShape.DIAMOND, MarkdownMarkerShape.DISC);
    public final MarkdownStyleOption.ColorOption separatorOrnamentColor = color("separator_ornament_color", MarkdownStyleOption.Group.SEPARATORS, MarkdownStyleOption.Impact.DRAW, rgb(169, 169, 169), PIXEL_ACCENT, theme(t -> t.input_field_suggestions_text_color_selected));
    public final MarkdownStyleOption.FloatOption separatorOrnamentSize = size("separator_ornament_size", MarkdownStyleOption.Group.SEPARATORS, MarkdownStyleOption.Impact.LAYOUT, 5.0F, 5.0F, 5.0F);
    public final MarkdownStyleOption.FloatOption separatorOrnamentGap = size("separator_ornament_gap", MarkdownStyleOption.Group.SEPARATORS, MarkdownStyleOption.Impact.DRAW, 2.0F, 2.0F, 4.0F);
    /**
     * Min 0. Only the pixel look has a nonzero default reach, 62; the fade length below follows
     * the same pattern with 26.
     */
    public final MarkdownStyleOption.FloatOption separatorReach = size("separator_reach", MarkdownStyleOption.Group.SEPARATORS, MarkdownStyleOption.Impact.DRAW, 0.0F, 0.0F, 62.0F, 0.0F);
    public final MarkdownStyleOption.FloatOption separatorFadeLength = size("separator_fade_length", MarkdownStyleOption.Group.SEPARATORS, MarkdownStyleOption.Impact.DRAW, 0.0F, 0.0F, 26.0F, 0.0F);
    public final MarkdownStyleOption.FloatOption separatorSpaceAbove = size("separator_space_above", MarkdownStyleOption.Group.SEPARATORS, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 7.0F, 10.0F);
    public final MarkdownStyleOption.FloatOption separatorSpaceBelow = size("separator_space_below", MarkdownStyleOption.Group.SEPARATORS, MarkdownStyleOption.Impact.LAYOUT, 0.0F, 7.0F, 10.0F);
    //endregion separators

    public MarkdownStyle(@NotNull Listener listener, @NotNull Supplier<UITheme> theme) {
        // requireNonNull throws NullPointerException for a missing listener or theme supplier, but
        // only after every option field has already been created.
        this.listener = Objects.requireNonNull(listener);
        this.theme = Objects.requireNonNull(theme);
    }

    //region API
    /**
     * Switches the whole look and applies its values to all options. The listener is notified once with the strongest impact of all changes.
     */
    public void applyLook(@NotNull MarkdownLook look) {
        // Stored before the loop, so any code calling getLook while options update, and the
        // listener notified at the end, already sees the new look.
        this.look = Objects.requireNonNull(look);
        // From here until the finally block, every onOptionChanged call adds to collectedImpact
        // instead of reaching the listener.
        this.collectingChanges = true;
        try {
            // Walks options in the order register received them, which follows the field
            // initialization order.
            for (MarkdownStyleOption<?> option : this.options) {
                option.applyLook(look);
            }
        } finally {
            // The finally block runs even if an option throws, so the flag is always cleared and
            // later changes are never silently collected.
            this.collectingChanges = false;
            // The pending impact is read and cleared before the listener runs. Changes the
            // listener itself causes then start a fresh, uncollected path and are forwarded
            // directly.
            MarkdownStyleOption.Impact impact = this.collectedImpact;
            this.collectedImpact = null;
            // No option reported a change, so no notification is sent. At most one call reaches
            // the listener per applyLook.
            if (impact != null) {
                this.listener.onStyleChanged(impact);
            }
        }
    }

    @NotNull
    public MarkdownLook getLook() {
        return this.look;
    }

    /**
     * Read-only view of the live list, so later register calls show through it. Modifying it
     * throws UnsupportedOperationException.
     */
    @NotNull
    public List<MarkdownStyleOption<?>> getOptions() {
        return Collections.unmodifiableList(this.options);
    }

    /**
     * Returns null for an unknown key. Generated keys follow the patterns built in the inner
     * classes, such as headline_2_scale or callout_note_color.
     */
    @Nullable
    public MarkdownStyleOption<?> getOption(@NotNull String key) {
        return this.optionsByKey.get(key);
    }

    /**
     * Clamps level into 1 to 3 before subtracting 1. Level 0 gives index 0, level 5 gives min(3,
     * 5) = 3 and so index 2, and level 2 gives index 1.
     */
    @NotNull
    public Headline headline(int level) {
        return this.headlines[Math.max(1, Math.min(this.headlines.length, level)) - 1];
    }

    /**
     * Same clamping as headline: any depth below 1 maps to the first entry, and any depth above 3
     * maps to the third.
     */
    @NotNull
    public ListLevel listLevel(int level) {
        return this.listLevels[Math.max(1, Math.min(this.listLevels.length, level)) - 1];
    }

    /**
     * Unlike headline and listLevel, type is zero-based and clamped to 0 through 4. -1 selects the
     * first entry and 7 selects the last.
     */
    @NotNull
    public Callout callout(int type) {
        return this.callouts[Math.max(0, Math.min(this.callouts.length - 1, type))];
    }

    /**
     * Refreshes all theme-following colors and returns the strongest impact among the options whose color changed, or null if none changed.
     */
    @Nullable
    public MarkdownStyleOption.Impact updateFollowedColors() {
        // Starts as null so the result stays null when no color changed. This method never calls
        // the listener; the caller decides what to do with the returned impact.
        MarkdownStyleOption.Impact impact = null;
        for (int i = 0; i < this.colorOptions.size(); i++) {
            MarkdownStyleOption.ColorOption option = this.colorOptions.get(i);
            // updateFollowedColor sits first in the condition so it runs for every color option.
            // Swapping the operands would let the impact comparison short-circuit and skip
            // refreshing colors. The later-declared Impact constant counts as stronger, because
            // enum compareTo follows declaration order.
            if (option.updateFollowedColor() && (impact == null || option.getImpact().compareTo(impact) > 0)) {
                impact = option.getImpact();
            }
        }
        return impact;
    }
    //endregion API

    //region option registry
    void register(@NotNull MarkdownStyleOption<?> option) {
        // put has already stored the option when a previous mapping is returned. The duplicate
        // case then throws instead of adding the option to the lists. Keys built by concatenation
        // in the inner classes must stay distinct from every field key.
        if (this.optionsByKey.put(option.getKey(), option) != null) {
            throw new IllegalStateException("Duplicate option key: " + option.getKey());
        }
        this.options.add(option);
        // Color options are kept in both lists: options for applyLook and getOptions, and
        // colorOptions for updateFollowedColors.
        if (option instanceof MarkdownStyleOption.ColorOption colorOption) {
            this.colorOptions.add(colorOption);
        }
    }

    /**
     * Outside applyLook, each change reaches the listener at once with that option's impact.
     * During applyLook only the strongest impact so far is kept, and the method returns without
     * notifying.
     */
    void onOptionChanged(@NotNull MarkdownStyleOption<?> option) {
        if (this.collectingChanges) {
            if (this.collectedImpact == null || option.getImpact().compareTo(this.collectedImpact) > 0) {
                this.collectedImpact = option.getImpact();
            }
            return;
        }
        this.listener.onStyleChanged(option.getImpact());
    }
    //endregion option registry

    //region option factories
    private MarkdownStyleOption.BooleanOption bool(String key, MarkdownStyleOption.Group group, MarkdownStyleOption.Impact impact, boolean classic, boolean pixel, boolean neutral) {
        return new MarkdownStyleOption.BooleanOption(this, key, group, impact, classic, pixel, neutral);
    }

    /**
     * Three-value form: it passes Float.NEGATIVE_INFINITY as min to the four-value form, so only
     * calls that state a min hand FloatOption a finite one.
     */
    private MarkdownStyleOption.FloatOption size(String key, MarkdownStyleOption.Group group, MarkdownStyleOption.Impact impact, float classic, float pixel, float neutral) {
        return size(key, group, impact, Float.NEGATIVE_INFINITY, classic, pixel, neutral);
    }

    /**
     * Argument order is min first, then the classic, pixel and neutral defaults.
     */
    private MarkdownStyleOption.FloatOption size(String key, MarkdownStyleOption.Group group, MarkdownStyleOption.Impact impact, float min, float classic, float pixel, float neutral) {
        return new MarkdownStyleOption.FloatOption(this, key, group, impact, min, classic, pixel, neutral);
    }

    /**
     * The enum type E is inferred from the three defaults, so all three must be constants of the
     * same enum.
     */
    private <E extends Enum<E>> MarkdownStyleOption.EnumOption<E> mode(String key, MarkdownStyleOption.Group group, MarkdownStyleOption.Impact impact, E classic, E pixel, E neutral) {
        return new MarkdownStyleOption.EnumOption<>(this, key, group, impact, classic, pixel, neutral);
    }

    /**
     * All three identifiers may be null; codeFont uses this for the classic and neutral looks.
     */
    private MarkdownStyleOption.FontOption font(String key, MarkdownStyleOption.Group group, MarkdownStyleOption.Impact impact, @Nullable Identifier classic, @Nullable Identifier pixel, @Nullable Identifier neutral) {
        return new MarkdownStyleOption.FontOption(this, key, group, impact, classic, pixel, neutral);
    }

    /**
     * Passes false as the ColorOption flag. Every option built here gets a concrete color or a
     * theme-following color in each look, never NONE.
     */
    private MarkdownStyleOption.ColorOption color(String key, MarkdownStyleOption.Group group, MarkdownStyleOption.Impact impact, MarkdownStyleOption.LookColor classic, MarkdownStyleOption.LookColor pixel, MarkdownStyleOption.LookColor neutral) {
        return new MarkdownStyleOption.ColorOption(this, key, group, impact, false, classic, pixel, neutral);
    }

    /**
     * Passes true as the ColorOption flag. Every default of NONE in this class is created through
     * this factory.
     */
    private MarkdownStyleOption.ColorOption optionalColor(String key, MarkdownStyleOption.Group group, MarkdownStyleOption.Impact impact, MarkdownStyleOption.LookColor classic, MarkdownStyleOption.LookColor pixel, MarkdownStyleOption.LookColor neutral) {
        return new MarkdownStyleOption.ColorOption(this, key, group, impact, true, classic, pixel, neutral);
    }

    /**
     * Fixes alpha at 255, so rgb(255, 255, 255) packs to 0xFFFFFFFF.
     */
    private static MarkdownStyleOption.LookColor rgb(int r, int g, int b) {
        return rgba(r, g, b, 255);
    }

    /**
     * Packs ARGB with alpha in the top byte; rgba(255, 201, 77, 23) gives 0x17FFC94D. Channels are
     * not masked, so each must stay within 0 to 255 or it spills into its neighbor.
     */
    private static MarkdownStyleOption.LookColor rgba(int r, int g, int b, int a) {
        return MarkdownStyleOption.LookColor.of((a << 24) | (r << 16) | (g << 8) | b);
    }

    /**
     * Level 1 returns one and level 2 returns two. Every other level, including 0 or 4, returns
     * three. The callers here only pass 1 to 3.
     */
    private static <T> T pick(int level, T one, T two, T three) {
        return level == 1 ? one : (level == 2 ? two : three);
    }

    /**
     * Builds a following color whose supplier looks up the theme and the chosen field on every
     * call, so it reflects the theme current at that moment.
     */
    private MarkdownStyleOption.LookColor theme(Function<UITheme, DrawableColor> color) {
        return MarkdownStyleOption.LookColor.following(() -> color.apply(this.theme.get()).getColorInt());
    }

    /**
     * Keeps red, green and blue from the theme color and replaces its alpha. A theme color of
     * 0xFFE0E0E0 with alpha 46 becomes 0x2EE0E0E0. alpha is not masked and must stay within 0 to
     * 255.
     */
    private MarkdownStyleOption.LookColor theme(Function<UITheme, DrawableColor> color, int alpha) {
        return MarkdownStyleOption.LookColor.following(() -> (color.apply(this.theme.get()).getColorInt() & 0x00FFFFFF) | (alpha << 24));
    }

    /** Theme text color muted towards the theme background color. */
    private MarkdownStyleOption.LookColor mutedThemeText() {
        // Each evaluation reads both theme colors again, blends red, green and blue separately,
        // and forces alpha to 0xFF regardless of either input's alpha.
        return MarkdownStyleOption.LookColor.following(() -> {
            UITheme theme = this.theme.get();
            int text = theme.ui_interface_generic_text_color.getColorInt();
            int background = theme.ui_interface_background_color.getColorInt();
            return 0xFF000000 | (mutedChannel(text, background, 16) << 16) | (mutedChannel(text, background, 8) << 8) | mutedChannel(text, background, 0);
        });
    }

    /**
     * Moves from the background channel towards the text channel by MUTED_TEXT_STRENGTH. Text 200
     * and background 100 give 100 + round(100 * 0.7) = 170, and text 0 over background 100 gives
     * 30. The mask keeps the shift result within 0 to 255 before blending.
     */
    private static int mutedChannel(int text, int background, int shift) {
        int t = (text >> shift) & 0xFF;
        int b = (background >> shift) & 0xFF;
        return b + Math.round((t - b) * MUTED_TEXT_STRENGTH);
    }
    //endregion option factories

    public final class Headline {

        public final MarkdownStyleOption.FloatOption scale;
        public final MarkdownStyleOption.ColorOption color;
        public final MarkdownStyleOption.BooleanOption bold;
        public final MarkdownStyleOption.EnumOption<MarkdownHeadlineDecoration> decoration;
        public final MarkdownStyleOption.ColorOption decorationColor;
        public final MarkdownStyleOption.FloatOption decorationOffset;
        public final MarkdownStyleOption.FloatOption decorationThickness;
        public final MarkdownStyleOption.FloatOption linePadding;
        public final MarkdownStyleOption.FloatOption spaceAbove;
        public final MarkdownStyleOption.FloatOption spaceBelow;

        /**
         * Runs inside the outer headlines initializer. size, bold and the other factories here are
         * the outer instance's methods, so options are created in the order of these statements.
         */
        private Headline(int level) {
            // Prefixing keys with the level keeps them unique across the three Headline instances,
            // which register requires.
            String key = "headline_" + level + "_";
            // pick selects each look's value by level. Level 1 scales to 2.0 in classic and pixel
            // and 1.6 in neutral, while level 3 gets 1.2, 1.0 and 1.1.
            this.scale = size(key + "scale", Group.HEADLINES, Impact.LAYOUT, pick(level, 2.0F, 1.6F, 1.2F), pick(level, 2.0F, 1.0F, 1.0F), pick(level, 1.6F, 1.3F, 1.1F));
            this.color = optionalColor(key + "color", Group.HEADLINES, Impact.COMPONENTS, NONE, pick(level, PIXEL_ACCENT, PIXEL_ACCENT, WHITE), NONE);
            // In the pixel look only levels 2 and 3 start bold. Classic never starts bold, and
            // neutral always does.
            this.bold = bool(key + "bold", Group.HEADLINES, Impact.PARSE, false, level > 1, true);
            // The three picks give per-level decorations for classic, pixel and neutral in turn.
            // Level 2, for example, gets UNDERLINE, LEADER and NONE.
            this.decoration = mode(key + "decoration", Group.HEADLINES, Impact.LAYOUT, pick(level, MarkdownHeadlineDecoration.UNDERLINE, MarkdownHeadlineDecoration.UNDERLINE, MarkdownHeadlineDecoration.NONE), pick(level, MarkdownHeadlineDecoration.RULE, MarkdownHeadlineDecoration.LEADER, MarkdownHeadlineDecoration.NONE), pick(level, MarkdownHeadlineDecoration.RULE, MarkdownHeadlineDecoration.NONE, MarkdownHeadlineDecoration.NONE));
            this.decorationOffset = size(key + "decoration_offset", Group.HEADLINES, Impact.LAYOUT, 1.0F, 3.0F, 3.0F);
            this.decorationThickness = size(key + "decoration_thickness", Group.HEADLINES, Impact.LAYOUT, 0.5F, 1.0F, 1.0F);
            // Classic line padding varies by level (8, 8, 6), while pixel and neutral start at 0
            // for every level.
            this.linePadding = size(key + "line_padding", Group.HEADLINES, Impact.LAYOUT, pick(level, 8.0F, 8.0F, 6.0F), 0.0F, 0.0F);
            this.spaceAbove = size(key + "space_above", Group.HEADLINES, Impact.LAYOUT, 0.0F, pick(level, 10.0F, 9.0F, 7.0F), pick(level, 14.0F, 12.0F, 10.0F));
            this.spaceBelow = size(key + "space_below", Group.HEADLINES, Impact.LAYOUT, 0.0F, pick(level, 6.0F, 4.0F, 3.0F), pick(level, 7.0F, 6.0F, 5.0F));
            // Created last in the constructor although declared earlier among the fields. Its
            // neutral value is the theme text color with alpha 46.
            this.decorationColor = color(key + "decoration_color", Group.HEADLINES, Impact.DRAW, rgb(169, 169, 169), PIXEL_ACCENT_DIM, theme(t -> t.ui_interface_generic_text_color, 46));
        }
    }

    /**
     * Per-depth marker options for unordered list items, reached through listLevel.
     */
    public final class ListLevel {

        public final MarkdownStyleOption.EnumOption<MarkdownMarkerShape> markerShape;
        public final MarkdownStyleOption.ColorOption markerColor;

        /**
         * Keys are prefixed with list_level_ and the depth, so the three instances do not collide
         * in register.
         */
        private ListLevel(int level) {
            String key = "list_level_" + level + "_";
            // Classic uses SQUARE at every depth; pixel and neutral vary by depth through pick.
            this.markerShape = mode(key + "marker_shape", Group.LISTS, Impact.DRAW, MarkdownMarkerShape.SQUARE, pick(level, MarkdownMarkerShape.CURSOR, MarkdownMarkerShape.CURSOR_SMALL, MarkdownMarkerShape.DOT), pick(level, MarkdownMarkerShape.DISC, MarkdownMarkerShape.RING, MarkdownMarkerShape.DISC));
            // pick runs inside the lambda, so the matching bullet_list_dot_color field is read
            // from the current theme each time the color is evaluated.
            this.markerColor = color(key + "marker_color", Group.LISTS, Impact.DRAW, rgb(169, 169, 169), pick(level, PIXEL_ACCENT, PIXEL_DIM, PIXEL_DIM), theme(t -> pick(level, t.bullet_list_dot_color_1, t.bullet_list_dot_color_2, t.bullet_list_dot_color_3)));
        }
    }

    /**
     * Color pair for one callout type, built from the constructor arguments in the callouts array.
     */
    public final class Callout {

        public final MarkdownStyleOption.ColorOption color;
        public final MarkdownStyleOption.ColorOption backgroundColor;

        /**
         * The neutral function feeds two theme-following colors: the full theme color for the
         * callout color and an alpha-26 version for the background.
         */
        private Callout(String type, MarkdownStyleOption.LookColor classic, MarkdownStyleOption.LookColor pixel, MarkdownStyleOption.LookColor pixelBackground, Function<UITheme, DrawableColor> neutral) {
            String key = "callout_" + type + "_";
            // Built with color, so every look has a concrete callout color, and the neutral one
            // follows the given theme field.
            this.color = color(key + "color", Group.CALLOUTS, Impact.COMPONENTS, classic, pixel, theme(neutral));
            // Classic starts with NONE. Pixel uses the translucent background passed in, and
            // neutral uses the theme color at alpha 26.
            this.backgroundColor = optionalColor(key + "background_color", Group.CALLOUTS, Impact.DRAW, NONE, pixelBackground, theme(neutral, 26));
        }
    }

    /**
     * Single callback for all style changes. Implementations may be lambdas.
     */
    @FunctionalInterface
    public interface Listener {

        /**
         * Receives one option's impact for a direct change, or the strongest collected impact once
         * per applyLook batch.
         */
        void onStyleChanged(@NotNull MarkdownStyleOption.Impact impact);
    }
}
