/*
 * Builds the Markdown settings submenu of a context menu from a static tree of item descriptions.
 * addTo registers a LazyContextMenu whose callback creates a fresh instance, reads the settings
 * object from the builder's current holder, and walks LAYOUT with addItems. addItems turns style
 * options, boolean toggles, nested menus, separators and the look chooser into entries. Each
 * option resolves to a property on the settings object and becomes one of three entry kinds: a
 * value submenu for enums with many values, a string input for fonts, or the property's own entry.
 * Value clicks go through applyToStack, which saves a snapshot and then runs the builder's stack
 * appliers.
 */
package de.ixlevia.fancymenu.customization.element.elements;

import de.ixlevia.fancymenu.util.LocalizationUtils;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownLook;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownMarkerShape;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyleOption;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuBuilder;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.LazyContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * H is the holder type the builder edits. An instance lives for one run of the lazy menu callback
 * and carries that run's separator counter.
 */
public final class MarkdownSettingsMenu<H extends PropertyHolder> {

    /**
     * Identifier of the root submenu entry and prefix for nested submenu and separator
     * identifiers, such as markdown_text or markdown_separator_0.
     */
    public static final String MENU_IDENTIFIER = "markdown";

    private static final String LOCALIZATION_KEY_BASE = "fancymenu.elements.text.markdown.";
    /**
     * Submenu titles use this prefix plus the MenuItem name, so the "text" menu reads the key
     * fancymenu.elements.text.markdown.style.menu.text.
     */
    private static final String MENU_LOCALIZATION_KEY_BASE = LOCALIZATION_KEY_BASE + "style.menu.";

    /**
     * Enum options with more values than this get a submenu listing every value, while those with
     * this many or fewer use the property's own entry. A five-value enum takes the submenu; a
     * four-value one does not.
     */
    final static int MOST_VALUES_TO_CYCLE_THROUGH = 4;

    /**
     * Style option accessors in the same form as the OptionItem lambdas; the list holds only the
     * full line height option.
     */
    final static List<Function<MarkdownStyle, MarkdownStyleOption<?>>> WITHOUT_EFFECT_IN_ELEMENTS = List.of(
            style -> style.fullLineHeight
    );

    /**
     * Declarative menu tree. The order here is the entry order in the built menu, and MenuItem
     * names feed both identifiers and localization keys. Toggle lambdas receive the settings
     * object and option lambdas receive its style, and both are evaluated against the current
     * settings each time the menu is built, not when LAYOUT is created.
     */
    final static List<Item> LAYOUT = List.of(
            toggle(settings -> settings.parseMarkdown, MaterialIcons.CODE),
            Separator.INSTANCE,
            Look.INSTANCE,
            Separator.INSTANCE,
            menu("text", MaterialIcons.TEXT_FIELDS,
                    option(style -> style.textColor),
                    option(style -> style.boldTextColor),
                    option(style -> style.textShadow),
                    Separator.INSTANCE,
                    option(style -> style.padding),
                    option(style -> style.lineSpacing),
                    option(style -> style.paragraphSpaceAbove),
                    option(style -> style.paragraphSpaceBelow),
                    Separator.INSTANCE,
                    option(style -> style.blankLineMode),
                    option(style -> style.collapseBlankLines),
                    option(style -> style.blockGapMode),
                    Separator.INSTANCE,
                    menu("text_fine_tuning", MaterialIcons.TUNE,
                            option(style -> style.scaleSizesWithText),
                            option(style -> style.smoothCorners),
                            option(style -> style.blockEdgeInset),
                            Separator.INSTANCE,
                            option(style -> style.snapTextScale),
                            option(style -> style.snapPositions),
                            option(style -> style.snapStrikethrough),
                            option(style -> style.trimGlyphSpacing)
                    )

            ),
            menu("headlines", MaterialIcons.TITLE,
                    headlineLevel(1),
                    headlineLevel(2),
                    headlineLevel(3),
                    Separator.INSTANCE,
                    option(style -> style.headlineRuleFadeLength),
                    option(style -> style.headlineRuleShadowColor),
                    option(style -> style.headlineLeaderGap)
            ),
            menu("lists", MaterialIcons.FORMAT_LIST_BULLETED,
                    listLevel(1),
                    listLevel(2),
                    listLevel(3),
                    Separator.INSTANCE,
                    option(style -> style.listIndent),
                    option(style -> style.listTextOffset),
                    option(style -> style.listMarkerGap),
                    option(style -> style.listMarkerSize),
                    option(style -> style.listMarkerAlignment),
                    Separator.INSTANCE,
                    option(style -> style.listItemSpacing),
                    option(style -> style.listSpaceAbove),
                    option(style -> style.listSpaceBelow),
                    Separator.INSTANCE,
                    menu("numbered_lists", MaterialIcons.FORMAT_LIST_NUMBERED,
                            toggle(settings -> settings.numberedLists, MaterialIcons.FORMAT_LIST_NUMBERED),
                            Separator.INSTANCE,
                            option(style -> style.listNumberColor),
                            option(style -> style.listNumberAlignment),
                            option(style -> style.listNumberIndent),
                            option(style -> style.listNumberGap)
                    ),
                    menu("extended_list_markers", MaterialIcons.INTERESTS,
                            toggle(settings -> settings.extendedListMarkers, MaterialIcons.INTERESTS),
                            Separator.INSTANCE,
                            option(style -> style.listPlusMarkerShape),
                            option(style -> style.listPlusMarkerColor),
                            Separator.INSTANCE,
                            option(style -> style.listMinusMarkerShape),
                            option(style -> style.listMinusMarkerColor),
                            option(style -> style.listMinusMarkerMode),
                            Separator.INSTANCE,
                            option(style -> style.listTildeMarkerShape),
                            option(style -> style.listTildeMarkerColor),
                            Separator.INSTANCE,
                            option(style -> style.listAsteriskMarkerShape),
                            option(style -> style.listAsteriskMarkerColor)
                    )
            ),
            menu("links", MaterialIcons.LINK,
                    option(style -> style.hyperlinkColor),
                    option(style -> style.clickEventColor),
                    option(style -> style.hoverEventColor),
                    Separator.INSTANCE,
                    option(style -> style.linkUnderline),
                    option(style -> style.linkUnderlineColor),
                    Separator.INSTANCE,
                    option(style -> style.linkHoverColor),
                    option(style -> style.linkHoverUnderlineColor)
            ),
            menu("code", MaterialIcons.CODE_BLOCKS,
                    menu("inline_code", MaterialIcons.DATA_OBJECT,
                            option(style -> style.inlineCodeBackgroundColor),
                            option(style -> style.inlineCodeTextColor),
                            Separator.INSTANCE,
                            option(style -> style.inlineCodePaddingLeft),
                            option(style -> style.inlineCodePaddingRight),
                            option(style -> style.inlineCodePaddingTop),
                            option(style -> style.inlineCodePaddingBottom)
                    ),
                    menu("code_blocks", MaterialIcons.TERMINAL,
                            option(style -> style.codeBlockBackgroundColor),
                            option(style -> style.codeBlockTextColor),
                            Separator.INSTANCE,
                            option(style -> style.codeBlockFrameTopColor),
                            option(style -> style.codeBlockFrameBottomColor),
                            option(style -> style.codeBlockInnerShadowColor),
                            Separator.INSTANCE,
                            option(style -> style.codeBlockPaddingHorizontal),
                            option(style -> style.codeBlockPaddingVertical),
                            Separator.INSTANCE,
                            option(style -> style.codeBlockFixedWidth),
                            option(style -> style.codeBlockCellWidth),
                            Separator.INSTANCE,
                            option(style -> style.codeBlockSpaceAbove),
                            option(style -> style.codeBlockSpaceBelow)
                    ),
                    Separator.INSTANCE,
                    option(style -> style.codeFont),
                    option(style -> style.codeCornerRadius)
            ),
            menu("quotes", MaterialIcons.FORMAT_QUOTE,
                    option(style -> style.quoteTextColor),
                    option(style -> style.quoteItalic),
                    option(style -> style.quoteIndent),
                    Separator.INSTANCE,
                    menu("quote_bar", MaterialIcons.BORDER_LEFT,
                            option(style -> style.quoteBarColor),
                            option(style -> style.quoteBarWidth),
                            option(style -> style.quoteBarPosition),
                            option(style -> style.quoteBarOverhangTop),
                            option(style -> style.quoteBarOverhangBottom)
                    ),
                    menu("quote_background", MaterialIcons.TEXTURE,
                            option(style -> style.quoteBackgroundColor),
                            option(style -> style.quoteCornerRadius),
                            Separator.INSTANCE,
                            option(style -> style.quotePaddingTop),
                            option(style -> style.quotePaddingBottom),
                            option(style -> style.quotePaddingSide)
                    ),
                    Separator.INSTANCE,
                    option(style -> style.quoteSpaceAbove),
                    option(style -> style.quoteSpaceBelow)
            ),
            menu("callouts", MaterialIcons.CAMPAIGN,
                    toggle(settings -> settings.callouts, MaterialIcons.CAMPAIGN),
                    Separator.INSTANCE,
                    calloutType(0, "note", MaterialIcons.INFO),
                    calloutType(1, "tip", MaterialIcons.LIGHTBULB),
                    calloutType(2, "important", MaterialIcons.PRIORITY_HIGH),
                    calloutType(3, "warning", MaterialIcons.WARNING),
                    calloutType(4, "caution", MaterialIcons.REPORT),
                    Separator.INSTANCE,
                    option(style -> style.calloutTextColor),
                    option(style -> style.calloutLabelBold),
                    option(style -> style.calloutHeaderGap),
                    Separator.INSTANCE,
                    option(style -> style.calloutIcons),
                    option(style -> style.calloutIconDetailColor),
                    option(style -> style.calloutIconGap)
            ),
            menu("tables", MaterialIcons.TABLE,
                    menu("table_header", MaterialIcons.TABLE_VIEW,
                            option(style -> style.tableShowHeader),
                            option(style -> style.tableHeaderBackgroundColor),
                            option(style -> style.tableHeaderTextColor),
                            option(style -> style.tableHeaderBold),
                            Separator.INSTANCE,
                            option(style -> style.tableHeaderSeparatorColor),
                            option(style -> style.tableHeaderSeparatorThickness)
                    ),
                    menu("table_rows", MaterialIcons.TABLE_ROWS,
                            option(style -> style.tableRowBackgroundColor),
                            option(style -> style.tableAlternateRows),
                            option(style -> style.tableAlternateRowBackgroundColor),
                            option(style -> style.tableBackgroundColor)
                    ),
                    menu("table_lines", MaterialIcons.GRID_4X4,
                            option(style -> style.tableGrid),
                            option(style -> style.tableLineColor),
                            option(style -> style.tableLineThickness),
                            option(style -> style.tableCornerRadius)
                    ),
                    menu("table_cell_padding", MaterialIcons.PADDING_ICON,
                            option(style -> style.tableCellPaddingLeft),
                            option(style -> style.tableCellPaddingRight),
                            option(style -> style.tableCellPaddingTop),
                            option(style -> style.tableCellPaddingBottom)
                    ),
                    Separator.INSTANCE,
                    option(style -> style.tableSpaceAbove),
                    option(style -> style.tableSpaceBelow)
            ),
            menu("images", MaterialIcons.IMAGE,
                    option(style -> style.imageScaling),
                    option(style -> style.imageMaxScale),
                    option(style -> style.imageAlignment),
                    Separator.INSTANCE,
                    option(style -> style.imageFrameWidth),
                    option(style -> style.imageFrameOuterColor),
                    option(style -> style.imageFrameInnerColor),
                    Separator.INSTANCE,
                    option(style -> style.imageCaption),
                    option(style -> style.imageCaptionColor),
                    option(style -> style.imageCaptionGap),
                    Separator.INSTANCE,
                    option(style -> style.imageSpaceAbove),
                    option(style -> style.imageSpaceBelow)
            ),
            menu("separators", MaterialIcons.HORIZONTAL_RULE,
                    option(style -> style.separatorStyle),
                    option(style -> style.separatorColor),
                    option(style -> style.separatorThickness),
                    Separator.INSTANCE,
                    option(style -> style.separatorOrnamentShape),
                    option(style -> style.separatorOrnamentColor),
                    option(style -> style.separatorOrnamentSize),
                    option(style -> style.separatorOrnamentGap),
                    option(style -> style.separatorReach),
                    option(style -> style.separatorFadeLength),
                    Separator.INSTANCE,
                    option(style -> style.separatorSpaceAbove),
                    option(style -> style.separatorSpaceBelow)
            )
    );

    private final ContextMenuBuilder<H> builder;
    /**
     * Kept so the look applier can fetch the settings again from the builder at apply time,
     * instead of reusing the settings field captured at construction.
     */
    private final Function<H, MarkdownSettings> settingsGetter;
    /**
     * Settings of the holder that builder.self() returned when this instance was created. All
     * option properties and toggles of one build are read from this object.
     */
    private final MarkdownSettings settings;
    /**
     * A single counter shared across all nested submenus of one build. Separators therefore get
     * distinct identifiers, such as markdown_separator_0 and markdown_separator_1, even when they
     * sit in different submenus.
     */
    private int separatorCount = 0;

    /**
     * Private because instances come only from the addTo callback. The settings lookup runs once,
     * here.
     */
    private MarkdownSettingsMenu(@NotNull ContextMenuBuilder<H> builder, @NotNull Function<H, MarkdownSettings> settingsGetter) {
        this.builder = builder;
        this.settingsGetter = settingsGetter;
        this.settings = settingsGetter.apply(builder.self());
    }

    /**
     * Registers a stackable "markdown" submenu entry with a book icon on the given menu. Its
     * contents come from the LazyContextMenu callback, which builds a new instance and the full
     * LAYOUT tree each time it runs.
     */
    public static <H extends PropertyHolder> void addTo(@NotNull ContextMenu menu, @NotNull ContextMenuBuilder<H> builder, @NotNull Function<H, MarkdownSettings> settingsGetter) {
        ContextMenu settingsMenu = new LazyContextMenu(lazyMenu -> {
            MarkdownSettingsMenu<H> entries = new MarkdownSettingsMenu<>(builder, settingsGetter);
            // Runs before any entry is added, on the same settings object the entries below will
            // read.
            entries.settings.updateResetValues();
            entries.addItems(lazyMenu, LAYOUT);
        });
        menu.addSubMenuEntry(MENU_IDENTIFIER, Component.translatable("fancymenu.elements.text.markdown"), settingsMenu).setStackable(true).setIcon(MaterialIcons.MENU_BOOK);
    }

    /**
     * Walks the items in order and recurses into nested menus. The record types are checked first
     * and the Look singleton after them. Every other item, which in LAYOUT means
     * Separator.INSTANCE, falls through to the separator branch.
     */
    private void addItems(@NotNull ContextMenu menu, @NotNull List<Item> items) {
        for (Item item : items) {
            if (item instanceof OptionItem optionItem) {
                // The option lambda picks one option from the current style. addOptionEntry then
                // maps that option to its backing property.
                this.addOptionEntry(menu, optionItem.option().apply(this.settings.getStyle()));
            } else if (item instanceof ToggleItem toggleItem) {
                Property.BooleanProperty property = toggleItem.property().apply(this.settings);
                // Toggle entries are built by the boolean property itself. The tooltip key comes
                // from the property's localization base.
                describe(property.buildContextMenuEntryAndAddTo(menu, this.builder).setStackable(true).setIcon(toggleItem.icon()), property.getContextMenuEntryLocalizationKeyBase());
            } else if (item instanceof MenuItem menuItem) {
                // Each submenu gets a fresh ContextMenu. The recursive call below fills it after
                // the entry has been registered.
                ContextMenu subMenu = new ContextMenu();
                String localizationKey = MENU_LOCALIZATION_KEY_BASE + menuItem.name();
                // The entry identifier and the title key both derive from the menu name. For
                // "lists" they are markdown_lists and
                // fancymenu.elements.text.markdown.style.menu.lists.
                describe(menu.addSubMenuEntry(MENU_IDENTIFIER + "_" + menuItem.name(), Component.translatable(localizationKey), subMenu).setStackable(true).setIcon(menuItem.icon()), localizationKey);
                this.addItems(subMenu, menuItem.items());
            } else if (item == Look.INSTANCE) {
                this.addLookEntry(menu);
            } else {
                // Post-increment gives each separator of this build its own identifier.
                menu.addSeparatorEntry(MENU_IDENTIFIER + "_separator_" + this.separatorCount++).setStackable(true);
            }
        }
    }

    /**
     * Picks the entry kind for one style option, then applies the shared decoration: stackable, an
     * icon from getIcon, and a tooltip from the property's localization base. The enum size check
     * comes first, so an enum with more than four values never reaches the font or default paths.
     */
    private void addOptionEntry(@NotNull ContextMenu menu, @NotNull MarkdownStyleOption<?> option) {
        Property<?> property = this.settings.getProperty(option);
        ContextMenu.ClickableContextMenuEntry<?> entry;
        if ((option instanceof MarkdownStyleOption.EnumOption<?> enumOption) && (enumOption.getValues().length > MOST_VALUES_TO_CYCLE_THROUGH)) {
            entry = this.addChoiceEntry(menu, enumOption);
        } else if (option.getType() == MarkdownStyleOption.Type.FONT) {
            entry = this.addFontEntry(menu, property);
        } else {
            entry = property.buildContextMenuEntryAndAddTo(menu, this.builder);
        }
        describe(entry.setStackable(true).setIcon(getIcon(option)), property.getContextMenuEntryLocalizationKeyBase());
    }

    /**
     * Adds a submenu whose title shows the current look, followed by one clickable entry per
     * MarkdownLook value in declaration order.
     */
    private void addLookEntry(@NotNull ContextMenu menu) {
        ContextMenu lookMenu = new ContextMenu();
        String localizationKey = this.settings.look.getContextMenuEntryLocalizationKeyBase();
        // The title starts empty and is replaced by a ValueLabel that reads the look through
        // this.settings. The label therefore follows look changes without the menu being rebuilt.
        describe(menu.addSubMenuEntry(MENU_IDENTIFIER + "_look", Component.empty(), lookMenu).setLabelSupplier(new ValueLabel(localizationKey, this.settings::getLook)).setStackable(true).setIcon(MaterialIcons.STYLE), localizationKey);
        for (MarkdownLook look : MarkdownLook.values()) {
            String lookKey = MarkdownSettings.getValueLocalizationKey(look);
            // A click only starts applyToStack. The actual change is made by the stack applier,
            // which applies this loop's look to settings fetched again through settingsGetter.
            // Identifiers are lowercased with Locale.ROOT, so PIXEL becomes look_pixel.
            describe(lookMenu.addClickableEntry("look_" + look.name().toLowerCase(Locale.ROOT), Component.translatable(lookKey), (contextMenu, entry) -> this.applyToStack(entry, MENU_IDENTIFIER + "_look")).setStackable(true).setStackApplier((entry, value) -> this.settingsGetter.apply(this.builder.self()).applyLook(look)).setIcon(getIcon(look)), lookKey);
        }
    }

    /**
     * Builds a submenu with one clickable entry per value of the option and returns the entry that
     * opens it. Each choice writes its value by property key inside the stack applier, looking the
     * property up on builder.self() when the appliers run rather than using the property captured
     * here.
     */
    @NotNull
    @SuppressWarnings({"ClassEscapesDefinedScope", "unchecked"})
    private <E extends Enum<E>> ContextMenu.ClickableContextMenuEntry<?> addChoiceEntry(@NotNull ContextMenu menu, @NotNull MarkdownStyleOption.EnumOption<E> option) {
        Property<?> property = this.settings.getProperty(option);
        // The key is captured by the lambdas below so that each applier can resolve the property
        // again.
        String key = property.getKey();
        ContextMenu choiceMenu = new ContextMenu();
        for (E value : option.getValues()) {
            // Identifiers are value_ plus the lowercase constant name. The click handler only
            // triggers applyToStack with this property's key, and the stack applier ignores its
            // value argument.
            ContextMenu.ClickableContextMenuEntry<?> choice = choiceMenu.addClickableEntry("value_" + value.name().toLowerCase(Locale.ROOT), Component.translatable(MarkdownSettings.getValueLocalizationKey(value)), (contextMenu, entry) -> this.applyToStack(entry, key)).setStackable(true).setStackApplier((entry, ignored) -> {
                // A holder without a property under this key is skipped instead of failing. The
                // unchecked cast relies on the key naming an enum-typed property, since the value
                // set is an enum constant.
                Property<?> resolved = ((PropertyHolder) this.builder.self()).getProperty(key);
                if (resolved != null) {
                    ((Property<Enum<?>>) resolved).forceSet(value);
                }
            });
            // Only marker shapes get per-value icons; all other enum values are left without one.
            if (value instanceof MarkdownMarkerShape shape) {
                choice.setIcon(getIcon(shape));
            }
        }
        // The label shows the property's current enum value through ValueLabel, so the title
        // follows applied choices. The caller adds stacking, the icon and the tooltip to the
        // returned entry.
        return menu.addSubMenuEntry("menu_entry_" + key, Component.empty(), choiceMenu).setLabelSupplier(new ValueLabel(property.getContextMenuEntryLocalizationKeyBase(), () -> (Enum<?>) property.get()));
    }

    /**
     * Adds a string input entry for a font property, resolved by key on each holder the builder
     * passes in. Input is accepted when it is blank or when its trimmed form parses as an
     * Identifier. For example, minecraft:default passes, while text with a space inside does not.
     */
    @NotNull
    private ContextMenu.ClickableContextMenuEntry<?> addFontEntry(@NotNull ContextMenu menu, @NotNull Property<?> property) {
        String key = property.getKey();
        // The first lambda limits the entry to holders that own this property. The second feeds
        // the current font into the input, reporting a non-string or empty value as null.
        return this.builder.addGenericStringInputContextMenuEntryTo(menu, "menu_entry_" + key, holder -> holder.getProperty(key) != null, holder -> {
            Property<?> resolved = holder.getProperty(key);
            if ((resolved != null) && (resolved.get() instanceof String font) && !font.isEmpty()) {
                return font;
            }
            return null;
        }, (holder, font) -> {
            // The setter also resolves by key, so a holder lacking the property is left unchanged.
            Property<?> resolved = holder.getProperty(key);
            if (resolved != null) {
                // A null result resets the property to the current look's font; any other input is
                // trimmed before storing. Blank input therefore stores an empty string, which the
                // getter above reports back as null.
                if (font != null) {
                    resolved.forceSet(font.trim());
                } else {
                    resolved.reset();
                }
            }
        }, null, false, false, Component.translatable(property.getContextMenuEntryLocalizationKeyBase()), true, null, font -> font.isBlank() || (Identifier.tryParse(font.trim()) != null), null);
    }

    /**
     * Shared apply path for a clicked entry. The stack is limited to holders that own a property
     * under propertyKey. Nothing happens unless this call comes from the primary entry and the
     * stack holds at least one holder. The snapshot is saved before the appliers run. The value
     * passed is null because each applier registered in this class ignores its value argument and
     * carries its own value.
     */
    private void applyToStack(@NotNull ContextMenu.ContextMenuEntry<?> entry, @NotNull String propertyKey) {
        ContextMenuBuilder.StackContext<H> stack = this.builder.stack(entry, holder -> holder.getProperty(propertyKey) != null);
        if (!stack.isPrimary() || stack.isEmpty()) {
            return;
        }
        this.builder.saveSnapshot();
        this.builder.applyStackAppliers(entry, null);
    }

    /**
     * Attaches a tooltip only when a ".desc" key exists next to the given key. For
     * fancymenu.elements.text.markdown.style.menu.text it checks
     * fancymenu.elements.text.markdown.style.menu.text.desc; entries without such a key get no
     * tooltip.
     */
    private static void describe(@NotNull ContextMenu.ContextMenuEntry<?> entry, @NotNull String localizationKey) {
        String descriptionKey = localizationKey + ".desc";
        if (LocalizationUtils.isLocalizationKey(descriptionKey)) {
            // The localized text is split into lines inside the supplier, each time the tooltip is
            // requested.
            entry.setTooltipSupplier((menu, entryRef) -> UITooltip.of(LocalizationUtils.splitLocalizedLines(descriptionKey)));
        }
    }

    /**
     * Chooses an icon first from the option type, then from key suffixes. An enum option counts as
     * a marker shape when its CLASSIC look value is a MarkdownMarkerShape. In the default branch
     * the order of the tests matters. _max_scale is tested before _scale, decoration_offset before
     * _offset, and _cell_width before _width. A key ending in image_max_scale therefore gets
     * ZOOM_IN rather than FORMAT_SIZE. A key matching none of the tests gets HEIGHT.
     */
    @NotNull
    @SuppressWarnings({"ClassEscapesDefinedScope", "UnnecessaryDefault", "java:S3776"})
    private static MaterialIcon getIcon(@NotNull MarkdownStyleOption<?> option) {
        String key = option.getKey();
        return switch (option.getType()) {
            case COLOR -> MaterialIcons.PALETTE;
            case FONT -> MaterialIcons.FONT_DOWNLOAD;
            case ENUM -> option.getLookValue(MarkdownLook.CLASSIC) instanceof MarkdownMarkerShape ? MaterialIcons.CATEGORY : MaterialIcons.REPEAT;
            case BOOLEAN -> {
                // Boolean keys are matched only by their ending, so a key ending in label_bold
                // gets the bold icon and any unmatched boolean gets TOGGLE_ON.
                if (key.endsWith("bold")) {
                    yield MaterialIcons.FORMAT_BOLD;
                }
                if (key.endsWith("italic")) {
                    yield MaterialIcons.FORMAT_ITALIC;
                }
                if (key.endsWith("shadow")) {
                    yield MaterialIcons.SHADOW;
                }
                yield MaterialIcons.TOGGLE_ON;
            }
            default -> {
                if (key.endsWith("_space_above")) {
                    yield MaterialIcons.VERTICAL_ALIGN_TOP;
                }
                if (key.endsWith("_space_below")) {
                    yield MaterialIcons.VERTICAL_ALIGN_BOTTOM;
                }
                if (key.endsWith("_spacing")) {
                    yield MaterialIcons.FORMAT_LINE_SPACING;
                }
                // "padding" is matched anywhere in the key, so padding keys with a side suffix,
                // such as ones ending in padding_left, still land here.
                if (key.contains("padding") || key.endsWith("_inset")) {
                    yield MaterialIcons.PADDING_ICON;
                }
                // Keys ending in decoration_offset are caught here, before the general _offset
                // test below, so they get the spacing icon rather than the indent icon.
                if (key.endsWith("_gap") || key.endsWith("decoration_offset")) {
                    yield MaterialIcons.SPACE_BAR;
                }
                if (key.endsWith("indent") || key.endsWith("_offset")) {
                    yield MaterialIcons.FORMAT_INDENT_INCREASE;
                }
                if (key.endsWith("_max_scale")) {
                    yield MaterialIcons.ZOOM_IN;
                }
                // Only reached once _max_scale keys have been handled above.
                if (key.endsWith("_scale") || key.endsWith("_size")) {
                    yield MaterialIcons.FORMAT_SIZE;
                }
                if (key.endsWith("_cell_width") || key.endsWith("_reach")) {
                    yield MaterialIcons.ARROW_RANGE;
                }
                // _cell_width keys were taken by the range test above, so only the remaining width
                // keys get the line weight icon.
                if (key.endsWith("_thickness") || key.endsWith("_width")) {
                    yield MaterialIcons.LINE_WEIGHT;
                }
                if (key.endsWith("_radius")) {
                    yield MaterialIcons.ROUNDED_CORNER;
                }
                if (key.endsWith("_fade_length")) {
                    yield MaterialIcons.GRADIENT;
                }
                yield MaterialIcons.HEIGHT;
            }
        };
    }

    /**
     * PIXEL and NEUTRAL have their own icons; every other look falls back to HISTORY.
     */
    @NotNull
    private static MaterialIcon getIcon(@NotNull MarkdownLook look) {
        return (look == MarkdownLook.PIXEL) ? MaterialIcons.GRID_ON : ((look == MarkdownLook.NEUTRAL) ? MaterialIcons.CONTRAST : MaterialIcons.HISTORY);
    }

    /**
     * Each listed shape maps to a matching icon; any shape not listed falls back to BLOCK.
     */
    @NotNull
    private static MaterialIcon getIcon(@NotNull MarkdownMarkerShape shape) {
        return switch (shape) {
            case SQUARE -> MaterialIcons.SQUARE;
            case CURSOR -> MaterialIcons.PLAY_ARROW;
            case CURSOR_SMALL -> MaterialIcons.ARROW_RIGHT;
            case DOT -> MaterialIcons.FIBER_MANUAL_RECORD;
            case PLUS -> MaterialIcons.ADD;
            case MINUS -> MaterialIcons.REMOVE;
            case WAVE -> MaterialIcons.WAVES;
            case STAR -> MaterialIcons.STAR;
            case DIAMOND -> MaterialIcons.STAT_0;
            case DISC -> MaterialIcons.CIRCLE;
            case RING -> MaterialIcons.RADIO_BUTTON_UNCHECKED;
            case ICON_ADD -> MaterialIcons.ADD_CIRCLE;
            case ICON_REMOVE -> MaterialIcons.DO_NOT_DISTURB_ON;
            case ICON_EDIT -> MaterialIcons.EDIT;
            case ICON_STAR -> MaterialIcons.STARS;
            default -> MaterialIcons.BLOCK;
        };
    }

    /**
     * Wraps a style accessor. The accessor runs only during a build, against the style of that
     * build's settings.
     */
    @NotNull
    private static Item option(@NotNull Function<MarkdownStyle, MarkdownStyleOption<?>> option) {
        return new OptionItem(option);
    }

    /**
     * Wraps a settings accessor for a boolean property together with the icon shown on its entry.
     */
    @NotNull
    private static Item toggle(@NotNull Function<MarkdownSettings, Property.BooleanProperty> property, @NotNull MaterialIcon icon) {
        return new ToggleItem(property, icon);
    }

    /**
     * Copies the varargs into List.of, which yields an immutable list and rejects null items.
     */
    @NotNull
    private static Item menu(@NotNull String name, @NotNull MaterialIcon icon, @NotNull Item... items) {
        return new MenuItem(name, icon, List.of(items));
    }

    /**
     * Levels 1 and 2 get numbered icons, and any other level gets LOOKS_3. The lambdas capture
     * level, so style.headline(level) is called when the option is resolved during a build. The
     * menu names are headline_1, headline_2 and so on.
     */
    @NotNull
    private static Item headlineLevel(int level) {
        return menu("headline_" + level, (level == 1) ? MaterialIcons.LOOKS_ONE : ((level == 2) ? MaterialIcons.LOOKS_TWO : MaterialIcons.LOOKS_3),
                option(style -> style.headline(level).scale),
                option(style -> style.headline(level).color),
                option(style -> style.headline(level).bold),
                Separator.INSTANCE,
                option(style -> style.headline(level).decoration),
                option(style -> style.headline(level).decorationColor),
                option(style -> style.headline(level).decorationThickness),
                option(style -> style.headline(level).decorationOffset),
                option(style -> style.headline(level).linePadding),
                Separator.INSTANCE,
                option(style -> style.headline(level).spaceAbove),
                option(style -> style.headline(level).spaceBelow)
        );
    }

    /**
     * Same pattern as headlineLevel. For example, listLevel(2) builds a list_level_2 submenu
     * holding that level's marker shape and marker color.
     */
    @NotNull
    private static Item listLevel(int level) {
        return menu("list_level_" + level, (level == 1) ? MaterialIcons.LOOKS_ONE : ((level == 2) ? MaterialIcons.LOOKS_TWO : MaterialIcons.LOOKS_3),
                option(style -> style.listLevel(level).markerShape),
                option(style -> style.listLevel(level).markerColor)
        );
    }

    /**
     * type is the index passed to style.callout, and name only forms the menu name. calloutType(3,
     * "warning", ...) therefore builds callout_warning reading from style.callout(3).
     */
    @NotNull
    private static Item calloutType(int type, @NotNull String name, @NotNull MaterialIcon icon) {
        return menu("callout_" + name, icon,
                option(style -> style.callout(type).color),
                option(style -> style.callout(type).backgroundColor)
        );
    }

    /**
     * Marker type for layout nodes; addItems dispatches on the concrete type.
     */
    interface Item {
    }

    /**
     * Leaf node holding the style accessor for one option.
     */
    record OptionItem(@NotNull Function<MarkdownStyle, MarkdownStyleOption<?>> option) implements Item {
    }

    /**
     * Leaf node holding a boolean property accessor on the settings and the icon for its entry.
     */
    record ToggleItem(@NotNull Function<MarkdownSettings, Property.BooleanProperty> property, @NotNull MaterialIcon icon) implements Item {
    }

    /**
     * Nested submenu node. Its name forms both the identifier suffix and the title localization
     * key.
     */
    record MenuItem(@NotNull String name, @NotNull MaterialIcon icon, @NotNull List<Item> items) implements Item {
    }

    /**
     * Single constant, so every separator in LAYOUT is the same object.
     */
    enum Separator implements Item {
        INSTANCE
    }

    /**
     * Single constant marking where the look chooser goes; addItems detects it by identity.
     */
    enum Look implements Item {
        INSTANCE
    }

    /**
     * Label supplier that inserts the name of the current enum value, colored with the theme's
     * warning color, as the argument of a translatable title, and caches the result.
     */
    private static final class ValueLabel implements ContextMenu.Supplier<Component> {

        private final String localizationKey;
        private final Supplier<Enum<?>> value;
        @Nullable
        private Component label;
        /**
         * Value the cached label was built for, compared by identity on each call.
         */
        @Nullable
        private Enum<?> labelValue;
        /**
         * Theme warning color captured when the label was built, so a theme change also triggers a
         * rebuild.
         */
        private int labelColor;

        private ValueLabel(@NotNull String localizationKey, @NotNull Supplier<Enum<?>> value) {
            this.localizationKey = localizationKey;
            this.value = value;
        }

        /**
         * Rebuilds the label on the first call, when the value changes identity, or when the theme
         * warning color changes; otherwise it returns the cached Component. A null value is shown
         * as "---". If the look changes, for example, the next call rebuilds the label with the
         * new look's name.
         */
        @SuppressWarnings({"EqualsBetweenInconvertibleTypes", "ConstantValue"})
        @Override
        public Component get(ContextMenu menu, ContextMenu.ContextMenuEntry<?> entry) {
            Enum<?> value = this.value.get();
            int color = UIBase.getUITheme().warning_color.getColorInt();
            if ((this.label == null) || (value != this.labelValue) || (color != this.labelColor)) {
                Component valueName = (value != null) ? Component.translatable(MarkdownSettings.getValueLocalizationKey(value)).withStyle(Style.EMPTY.withColor(color)) : Component.literal("---");
                this.label = Component.translatable(this.localizationKey, valueName);
                this.labelValue = value;
                this.labelColor = color;
            }
            return this.label;
        }
    }
}
