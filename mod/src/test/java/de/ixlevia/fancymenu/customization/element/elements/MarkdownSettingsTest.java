package de.ixlevia.fancymenu.customization.element.elements;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.util.input.CharacterFilter;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownRenderer;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownLook;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuBuilder;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 23: legacy settings are upgraded into the markdown settings, which reach the renderer's
 * style, and the settings menu builds its entries and applies a look through them.
 */
class MarkdownSettingsTest {

    @Test
    void legacySettingsReachTheStyleAndTheMenuAppliesALook() {
        TestGame.start();
        PropertyContainer legacy = new PropertyContainer("element");
        legacy.putProperty("parse_markdown", "nonsense");
        legacy.putProperty("shadow", "false");
        legacy.putProperty("bullet_list_indent", "3.7");
        legacy.putProperty("table_line_thickness", "1.5");
        legacy.putProperty("quote_color", "#FF0000");
        LegacyMarkdownSettings.upgradeTextElement(legacy);
        assertEquals("classic", legacy.getValue("markdown_look"));
        assertEquals("true", legacy.getValue("parse_markdown"));
        assertEquals("3", legacy.getValue("markdown_style_list_indent"));
        assertEquals("3.0", legacy.getValue("markdown_style_table_header_separator_thickness"));

        Holder holder = new Holder();
        MarkdownRenderer renderer = new MarkdownRenderer();
        MarkdownSettings settings = new MarkdownSettings(holder, renderer);
        holder.deserializeProperties(legacy);
        settings.sync();
        MarkdownStyle style = renderer.getStyle();
        assertFalse(style.textShadow.get());
        assertEquals(3.0F, style.listIndent.get());
        assertEquals(3.0F, style.tableHeaderSeparatorThickness.get());
        assertEquals(0xFFFF0000, style.quoteBarColor.argb());

        ContextMenu menu = new ContextMenu();
        MarkdownSettingsMenu.addTo(menu, new Builder(holder), h -> settings);
        ContextMenu markdown = ((ContextMenu.SubMenuContextMenuEntry) menu.getEntry(MarkdownSettingsMenu.MENU_IDENTIFIER)).getSubContextMenu();
        assertNotNull(markdown.getEntry("menu_entry_parse_markdown"));
        ContextMenu text = ((ContextMenu.SubMenuContextMenuEntry) markdown.getEntry("markdown_text")).getSubContextMenu();
        assertNotNull(text.getEntry("menu_entry_markdown_style_padding"));
        ContextMenu looks = ((ContextMenu.SubMenuContextMenuEntry) markdown.getEntry("markdown_look")).getSubContextMenu();
        ContextMenu.ClickableContextMenuEntry<?> pixel = (ContextMenu.ClickableContextMenuEntry<?>) looks.getEntry("look_pixel");
        pixel.getStackApplier().apply(pixel, null);
        assertEquals(MarkdownLook.PIXEL, style.getLook());
        assertEquals(4.0F, style.padding.get());
        assertEquals(4.0F, ((Property.FloatProperty) settings.getProperty(style.padding)).getFloat());
        assertEquals(MarkdownLook.PIXEL, settings.look.get());
    }

    @Test
    void loadedValuesWinOverTheirLoadedLook() {
        TestGame.start();
        PropertyContainer saved = new PropertyContainer("element");
        saved.putProperty("markdown_look", "pixel");
        saved.putProperty("markdown_style_padding", "2.0");
        Holder holder = new Holder();
        MarkdownRenderer renderer = new MarkdownRenderer();
        MarkdownSettings settings = new MarkdownSettings(holder, renderer);
        holder.deserializeProperties(saved);
        settings.sync();
        assertEquals(MarkdownLook.PIXEL, renderer.getStyle().getLook());
        assertEquals(5.0F, renderer.getStyle().listMarkerSize.get());
        assertEquals(2.0F, renderer.getStyle().padding.get());
    }

    private static final class Holder implements PropertyHolder {

        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        @Override
        public @NotNull Map<String, Property<?>> getPropertyMap() {
            return this.properties;
        }

    }

    /**
     * Builds the menu for one holder, as the element's editor does for a single selection.
     */
    private record Builder(Holder self) implements ContextMenuBuilder<Holder> {

        @Override
        public @NotNull StackContext<Holder> stack(ContextMenu.@NotNull ContextMenuEntry<?> entry, @NotNull Predicate<Holder> filter) {
            return new StackContext<>(filter.test(this.self) ? List.of(this.self) : List.of(), true);
        }

        @Override
        public void saveSnapshot() {
        }

        @Override
        public void applyStackAppliers(ContextMenu.@NotNull ContextMenuEntry<?> entry, @Nullable Object value) {
            ((ContextMenu.ClickableContextMenuEntry<?>) entry).getStackApplier().apply(entry, value);
        }

        @Override
        public ContextMenu.@NotNull ClickableContextMenuEntry<?> addGenericStringInputContextMenuEntryTo(@NotNull ContextMenu addTo, @NotNull String entryIdentifier, @NotNull Predicate<Holder> selectedObjectsFilter, @NotNull Function<Holder, String> defaultValueGetter, @NotNull BiConsumer<Holder, String> targetFieldSetter, @Nullable CharacterFilter inputCharacterFilter, boolean multiLineInput, boolean allowPlaceholders, @NotNull Component label, boolean addResetOption, @Nullable String defaultValue, @Nullable Predicate<String> textValidator, @Nullable Function<String, UITooltip> textValidatorUserFeedback) {
            return addTo.addClickableEntry(entryIdentifier, label, (menu, entry) -> {
            });
        }

    }

}
