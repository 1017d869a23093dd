package de.ixlevia.fancymenu.customization.layout;

import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayRegistry;
import de.ixlevia.fancymenu.util.Pair;
import de.ixlevia.fancymenu.customization.background.MenuBackground;
import de.ixlevia.fancymenu.customization.background.MenuBackgroundBuilder;
import de.ixlevia.fancymenu.customization.background.MenuBackgroundRegistry;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.element.SerializedElement;
import de.ixlevia.fancymenu.customization.screen.identifier.ScreenIdentifierHandler;
import de.ixlevia.fancymenu.util.properties.PropertiesParser;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import de.ixlevia.fancymenu.util.properties.PropertyContainerSet;
import net.minecraft.client.gui.screens.Screen;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A layout: the customizations of one screen (or of every screen, for a universal layout), saved
 * as a file in {@link LayoutHandler#LAYOUT_DIR}. It holds its elements in their saved form; the
 * screen's customization layer builds them.
 */
public class Layout {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String TYPE = "fancymenu_layout";
    public static final String UNIVERSAL_LAYOUT_IDENTIFIER = "%fancymenu:universal_layout%";

    @Nullable
    public File layoutFile;
    /** The identifier of the screen the layout is for. */
    @NotNull
    public String screenIdentifier = UNIVERSAL_LAYOUT_IDENTIFIER;
    public boolean enabled = true;
    /** When more layouts are active on a screen, they get applied from low to high index. */
    public int layoutIndex = 0;
    public boolean renderElementsBehindVanilla = false;
    /** The GUI scale forced on the screen; 0 keeps the game's scale. */
    public int forcedScale = 0;
    public final List<MenuBackground<?>> menuBackgrounds = new ArrayList<>();
    public final List<Pair<AbstractDecorationOverlayBuilder<?>, AbstractDecorationOverlay<?>>> decorationOverlays = new ArrayList<>();
    public final List<SerializedElement> serializedElements = new ArrayList<>();
    public final List<SerializedElement> serializedVanillaButtonElements = new ArrayList<>();

    /** An empty layout for the screen. */
    @NotNull
    public static Layout buildForScreen(@NotNull Screen screen) {
        Layout layout = new Layout();
        layout.screenIdentifier = ScreenIdentifierHandler.getIdentifierOfScreen(screen);
        return layout;
    }

    public boolean isUniversalLayout() {
        return UNIVERSAL_LAYOUT_IDENTIFIER.equals(this.screenIdentifier);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /** The layout's file name without its extension; empty while the layout has no file. */
    @NotNull
    public String getLayoutName() {
        if (this.layoutFile == null) return "";
        String name = this.layoutFile.getName();
        return name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name;
    }

    /** Builds the layout's elements, split by whether they render behind or above the screen's widgets. */
    @NotNull
    public OrderedElementCollection buildElementInstances() {
        OrderedElementCollection collection = new OrderedElementCollection();
        List<AbstractElement> target = this.renderElementsBehindVanilla ? collection.backgroundElements : collection.foregroundElements;
        for (SerializedElement serialized : this.serializedElements) {
            String type = serialized.getValue("element_type");
            ElementBuilder<?, ?> builder = (type != null) ? ElementRegistry.getBuilder(type) : null;
            if (builder == null) {
                LOGGER.warn("[FANCYMENU] Skipping an element of the unknown type '" + type + "' in layout '" + this.getLayoutName() + "'.");
                continue;
            }
            AbstractElement element = builder.deserializeElementInternal(serialized);
            if (element != null) target.add(element);
        }
        return collection;
    }

    @NotNull
    public PropertyContainerSet serialize() {
        PropertyContainerSet set = new PropertyContainerSet(TYPE);
        PropertyContainer meta = new PropertyContainer("layout-meta");
        meta.putProperty("identifier", this.screenIdentifier);
        meta.putProperty("enabled", this.enabled);
        meta.putProperty("layout_index", this.layoutIndex);
        meta.putProperty("render_custom_elements_behind_vanilla", this.renderElementsBehindVanilla);
        meta.putProperty("forced_scale", this.forcedScale);
        set.putContainer(meta);
        for (MenuBackground<?> background : this.menuBackgrounds) {
            set.putContainer(background.builder._serializeBackground(background));
        }
        for (Pair<AbstractDecorationOverlayBuilder<?>, AbstractDecorationOverlay<?>> overlay : this.decorationOverlays) {
            set.putContainer(overlay.getFirst()._serialize(overlay.getSecond()));
        }
        this.serializedElements.forEach(set::putContainer);
        return set;
    }

    /** Reads a layout from its saved form, or null if the set is no layout. */
    @Nullable
    public static Layout deserialize(@NotNull PropertyContainerSet set, @Nullable File layoutFile) {
        if (!TYPE.equals(set.getType())) return null;
        Layout layout = new Layout();
        layout.layoutFile = layoutFile;
        for (PropertyContainer meta : set.getContainersOfType("layout-meta")) {
            String identifier = meta.getValue("identifier");
            if (identifier != null) layout.screenIdentifier = identifier;
            layout.enabled = !"false".equals(meta.getValue("enabled"));
            layout.layoutIndex = parseInt(meta.getValue("layout_index"));
            layout.renderElementsBehindVanilla = "true".equals(meta.getValue("render_custom_elements_behind_vanilla"));
            layout.forcedScale = parseInt(meta.getValue("forced_scale"));
        }
        for (PropertyContainer serialized : set.getContainersOfType(MenuBackgroundBuilder.CONTAINER_TYPE)) {
            String type = serialized.getValue("background_type");
            MenuBackgroundBuilder<?> builder = (type != null) ? MenuBackgroundRegistry.getBuilder(type) : null;
            MenuBackground<?> background = (builder != null) ? builder._deserializeBackground(serialized) : null;
            if (background != null) layout.menuBackgrounds.add(background);
        }
        for (AbstractDecorationOverlayBuilder<?> builder : DecorationOverlayRegistry.getAll()) {
            builder._deserializeAll(set).forEach(overlay -> layout.decorationOverlays.add(Pair.of(builder, overlay)));
        }
        for (PropertyContainer serialized : set.getContainersOfType("element")) {
            SerializedElement element = new SerializedElement();
            serialized.getProperties().forEach(element::putProperty);
            layout.serializedElements.add(element);
        }
        return layout;
    }

    /** Writes the layout to its file; false if it has none or the write failed. */
    public boolean saveToFileIfPossible() {
        if (this.layoutFile == null) return false;
        try {
            PropertiesParser.serializeSetToFile(this.serialize(), this.layoutFile);
            return true;
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to save the layout: " + this.layoutFile.getAbsolutePath(), ex);
            return false;
        }
    }

    private static int parseInt(@Nullable String text) {
        try {
            return (text != null) ? Integer.parseInt(text.trim()) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Elements of a layer, split by whether they render behind or above the screen's widgets. */
    public static class OrderedElementCollection {

        public final List<AbstractElement> backgroundElements = new ArrayList<>();
        public final List<AbstractElement> foregroundElements = new ArrayList<>();

    }

}
