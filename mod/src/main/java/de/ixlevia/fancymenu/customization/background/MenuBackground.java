/*
 * Base class of screen backgrounds. Each instance keeps a reference to the builder of its type,
 * its own instance identifier, and an ordered map of properties that its builder serializes and
 * restores. Subclasses add properties with putProperty in field initializers and draw themselves
 * through Renderable.
 */
package de.ixlevia.fancymenu.customization.background;

import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import net.minecraft.client.gui.components.Renderable;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The background of a screen, set by a layout. Rendered by the screen's customization layer
 * behind everything else.
 *
 * @param <B> The background's own type
 */
public abstract class MenuBackground<B extends MenuBackground<B>> implements Renderable, PropertyHolder {

    @NotNull
    public final MenuBackgroundBuilder<B> builder;
    /**
     * Starts as a random UUID. _deserializeBackground replaces it with the saved value when the
     * container has one.
     */
    @NotNull
    public String instanceIdentifier = UUID.randomUUID().toString();
    /**
     * A LinkedHashMap, so anyone iterating the properties sees them in the order they were put in.
     */
    private final Map<String, Property<?>> propertyMap = new LinkedHashMap<>();

    /**
     * This field must stay below propertyMap: field initializers run top to bottom, and
     * putProperty registers into that map. Because it runs in the superclass, show_background is
     * always put before any property a subclass adds.
     */
    public final Property.BooleanProperty showBackground = this.putProperty(Property.booleanProperty("show_background", true, "fancymenu.backgrounds.show_background"));

    public MenuBackground(@NotNull MenuBackgroundBuilder<B> builder) {
        this.builder = builder;
    }

    @Override
    @NotNull
    public Map<String, Property<?>> getPropertyMap() {
        return this.propertyMap;
    }

    /** Called when the screen the background is on got opened. */
    public void onOpenScreen() {
    }

    /** Called when the background stops being used: its layout got disabled or it got removed. */
    public void onDisableOrRemove() {
    }

}
