package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.glsl;

import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GLSL: a fragment shader from the mod's resources, run over the whole screen by the game's renderer. The overlay
 * reads the shader's source when its setting changes; the renderer compiles and draws it.
 */
public class GlslDecorationOverlay extends PixelDecorationOverlay<GlslDecorationOverlay> {

    private static final Logger LOGGER = LogManager.getLogger();

    public final Property<String> shader = this.putProperty(new Property<>("glsl_shader", "assets/fancymenu/shaders/decoration_overlay.fsh", "fancymenu.decoration_overlays.glsl.shader", text -> text, String::trim));

    @Nullable
    private String loadedPath = null;
    @Nullable
    private String source = null;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        this.shader.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.GRADIENT);
    }

    @Override
    protected void update(float deltaSeconds) {
        String path = this.shader.tryGetNonNullElse("");
        if (Objects.equals(path, this.loadedPath)) return;
        this.loadedPath = path;
        this.source = readSource(path);
    }

    /**
     * The source of the shader at the resource path, or null when the mod has no such resource.
     */
    @Nullable
    static String readSource(@NotNull String path) {
        try (InputStream in = GlslDecorationOverlay.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                LOGGER.error("[FANCYMENU] GLSL decoration overlay: no shader found at " + path);
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOGGER.error("[FANCYMENU] GLSL decoration overlay: failed to read shader " + path, ex);
            return null;
        }
    }

    /** The loaded shader source, null while none could be read. */
    @Nullable
    public String getSource() {
        return this.source;
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
    }

}
