/*
 * Routes shader and include lookups between two sources. An id in the fancymenu namespace, or one
 * whose last path segment starts with fancymenu_, is read as text from the provider that the
 * supplier returns at the moment of reading. Every other id goes unchanged to the wrapped source.
 * Includes that are found are kept per id until close(), which then also closes the wrapped
 * source.
 */
package de.ixlevia.fancymenu.util.rendering;

import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link ShaderSource} wrapper that resolves its resource provider lazily through a supplier.
 * <p>
 * This source only owns sources with a {@code fancymenu} namespace or a shader path whose file name uses
 * the {@code fancymenu_} prefix and forwards everything else to the wrapped vanilla source.
 * Loaded includes are cached until the source is closed.
 */
public final class EarlyShaderSource implements ShaderSource {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String FANCYMENU_NAMESPACE = "fancymenu";
    private static final String FANCYMENU_SHADER_PREFIX = "fancymenu_";
    private static final String INCLUDE_DIRECTORY = "shaders/include/";

    private final ShaderSource vanillaSource;
    private final Supplier<? extends ResourceProvider> resources;
    /**
     * Holds only includes that were read successfully, keyed by the id as requested.
     */
    private final Map<Identifier, CachedIncludeSource> includes = new ConcurrentHashMap<>();

    public EarlyShaderSource(@NotNull ShaderSource vanillaSource, @NotNull Supplier<? extends ResourceProvider> resources) {
        this.vanillaSource = Objects.requireNonNull(vanillaSource);
        this.resources = Objects.requireNonNull(resources);
    }

    @NotNull
    public static EarlyShaderSource forClientResources(@NotNull ShaderSource vanillaSource) {
        // The lambda asks for the client's resource manager on each read rather than once here, so
        // a manager swapped in later is the one used.
        return new EarlyShaderSource(vanillaSource, () -> Minecraft.getInstance().getResourceManager());
    }

    @Override
    @Nullable
    public String getShader(@NotNull Identifier id, @NotNull ShaderType type) {
        if (!isFancyMenuShader(id)) {
            return this.vanillaSource.getShader(id, type);
        }
        // The shader type's id converter turns the id into the file location for that type, and a
        // missing or unreadable file yields null.
        return this.read(type.idConverter().idToFile(id));
    }

    @Override
    @Nullable
    public CachedIncludeSource getInclude(@NotNull Identifier id) {
        if (!isFancyMenuShader(id)) {
            return this.vanillaSource.getInclude(id);
        }
        // ConcurrentHashMap stores no entry when the mapping function returns null, so a missing
        // include is not cached and is looked up again on the next call.
        return this.includes.computeIfAbsent(id, includeId -> {
            String contents = this.read(includeId.withPrefix(INCLUDE_DIRECTORY));
            return contents != null ? CachedIncludeSource.create(includeId, contents) : null;
        });
    }

    @Override
    public void close() {
        // Cached includes are closed before the map is cleared so none stay open, and any include
        // asked for after close is read again from resources.
        this.includes.values().forEach(CachedIncludeSource::close);
        this.includes.clear();
        this.vanillaSource.close();
    }

    static boolean isFancyMenuShader(@NotNull Identifier id) {
        if (FANCYMENU_NAMESPACE.equals(id.getNamespace())) {
            return true;
        }
        String path = id.getPath();
        // For core/fancymenu_blur, lastIndexOf gives 4, so the prefix is checked from index 5 and
        // matches; for a path with no slash, -1 + 1 checks from index 0.
        return path.startsWith(FANCYMENU_SHADER_PREFIX, path.lastIndexOf('/') + 1);
    }

    @Nullable
    private String read(@NotNull Identifier location) {
        // The supplier is called on every read, never stored.
        Optional<Resource> resource = this.resources.get().getResource(location);
        if (resource.isEmpty()) {
            LOGGER.error("[FANCYMENU] Couldn't find shader source: {}", location);
            return null;
        }
        try {
            return resource.get().readAllAsString();
        } catch (IOException ex) {
            LOGGER.error("[FANCYMENU] Couldn't read shader source: {}", location, ex);
            return null;
        }
    }
}
