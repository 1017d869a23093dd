/*
 * Caches, for one export, the serialized default instance of each element, background and
 * decoration overlay type the export uses. Each for-method looks up the builder's identifier in
 * its own map. On a miss, it builds a fresh default instance, serializes it with the builder and
 * pairs the result with the instance's property map. The three maps are separate, so an element
 * type and a background type with the same identifier never collide. Failed builds are cached as
 * UNKNOWN too, so a broken type is built and logged only once per instance.
 */
package de.ixlevia.fancymenu.customization.aiexport;

import de.ixlevia.fancymenu.customization.background.MenuBackground;
import de.ixlevia.fancymenu.customization.background.MenuBackgroundBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The defaults of the types used in one export: a fresh instance of each type, serialized, so
 * exporters can list only what differs from it. Each type is built once per export.
 */
public class AiExportDefaults {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These are plain HashMaps, and computeIfAbsent on them is not thread-safe, so an instance
     * should be used from one thread.
     */
    private final Map<String, TypeDefaults> elements = new HashMap<>();
    private final Map<String, TypeDefaults> backgrounds = new HashMap<>();
    private final Map<String, TypeDefaults> decorationOverlays = new HashMap<>();

    @NotNull
    public TypeDefaults forElement(@NotNull ElementBuilder<?, ?> builder) {
        // build runs inside computeIfAbsent, so the supplier runs only on the first call for an
        // identifier. Later calls return the cached record, even when a different builder with the
        // same identifier is passed.
        return this.elements.computeIfAbsent(builder.getIdentifier(), id -> build(id, () -> {
            AbstractElement element = builder.buildDefaultInstance();
            // The serialized container is what exporters compare a real instance against; the
            // property map gives them labels for its keys.
            return new TypeDefaults(builder.serializeElementInternal(element), element.getPropertyMap());
        }));
    }

    @NotNull
    public TypeDefaults forBackground(@NotNull MenuBackgroundBuilder<?> builder) {
        return this.backgrounds.computeIfAbsent(builder.getIdentifier(), id -> build(id, () -> {
            MenuBackground<?> background = builder.buildDefaultInstance();
            return new TypeDefaults(builder._serializeBackground(background), background.getPropertyMap());
        }));
    }

    @NotNull
    public TypeDefaults forDecorationOverlay(@NotNull AbstractDecorationOverlayBuilder<?> builder) {
        return this.decorationOverlays.computeIfAbsent(builder.getIdentifier(), id -> build(id, () -> {
            AbstractDecorationOverlay<?> overlay = builder.buildDefaultInstance();
            return new TypeDefaults(builder._serialize(overlay), overlay.getPropertyMap());
        }));
    }

    /**
     * A type whose default instance can't be built gets {@link TypeDefaults#UNKNOWN}, so its
     * properties are listed without claiming they differ from a default.
     */
    @NotNull
    private static TypeDefaults build(@NotNull String identifier, @NotNull Supplier<TypeDefaults> builder) {
        // The supplier both builds the instance and serializes it, so an exception in either step
        // lands here.
        try {
            return builder.get();
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to build the defaults of a type for an AI export: " + identifier, ex);
            return TypeDefaults.UNKNOWN;
        }
    }

    /**
     * @param serialized The serialized default instance, or null when the defaults are unknown.
     * @param properties The properties of the default instance, by key (for their labels).
     */
    public record TypeDefaults(@Nullable PropertyContainer serialized, @NotNull Map<String, Property<?>> properties) {

        /**
         * With a null container and an empty immutable map, callers can check serialized for null
         * to tell that no comparison is possible.
         */
        public static final TypeDefaults UNKNOWN = new TypeDefaults(null, Map.of());

    }

}
