/*
 * Loads a fragment shader from the mod's classpath resources and draws it over the whole screen.
 * update reloads only when the path setting differs from the path last tried: it reads the source
 * and has the render device compile it into a pipeline. Any failure leaves the pipeline null and
 * is logged once, because the failed path is still remembered. drawFront adds a screen-sized quad
 * bound to the current pipeline and pose, and draws nothing while there is no pipeline.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.glsl;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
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

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.resources.Identifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * GLSL: a fragment shader from the mod's resources, run over the whole screen by the game's renderer. The overlay
 * reads the shader's source when its setting changes and has the render device compile it into a pipeline; each
 * frame it submits a screen-covering quad drawn with that pipeline.
 */
public class GlslDecorationOverlay extends PixelDecorationOverlay<GlslDecorationOverlay> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Fixed id passed to compilePipeline for every shader this overlay compiles.
     */
    private static final Identifier PIPELINE_LOCATION = Identifier.fromNamespaceAndPath("fancymenu", "pipeline/decoration_overlay_glsl");

    /**
     * The value is a classpath resource path, as readSource loads it through the class loader, not
     * a file path.
     */
    public final Property<String> shader = this.putProperty(new Property<>("glsl_shader", "assets/fancymenu/shaders/decoration_overlay.fsh", "fancymenu.decoration_overlays.glsl.shader", text -> text, String::trim));

    @Nullable
    private String loadedPath = null;
    @Nullable
    private RenderPipeline pipeline = null;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        this.shader.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.GRADIENT);
    }

    @Override
    protected void update(float deltaSeconds) {
        String path = this.shader.tryGetNonNullElse("");
        if (Objects.equals(path, this.loadedPath)) return;
        // Stored before loading, so a failing path is not read and logged again every frame; it is
        // tried again only after the setting changes.
        this.loadedPath = path;
        String source = readSource(path);
        // Cleared before compiling, so after a failed load nothing is drawn instead of the
        // previous shader.
        this.pipeline = null;
        if (source == null) return;
        try {
            this.pipeline = RenderSystem.getDevice().compilePipeline(PIPELINE_LOCATION, source);
        } catch (IllegalArgumentException ex) {
            LOGGER.error("[FANCYMENU] GLSL decoration overlay: failed to compile shader " + path, ex);
        }
    }

    /**
     * The source of the shader at the resource path, or null when the mod has no such resource.
     */
    @Nullable
    static String readSource(@NotNull String path) {
        // The class loader resolves the path from the classpath root, so paths are written without
        // a leading slash, as the default is; try-with-resources closes the stream.
        try (InputStream in = GlslDecorationOverlay.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                LOGGER.error("[FANCYMENU] GLSL decoration overlay: no shader found at " + path);
                return null;
            }
            // The whole resource is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOGGER.error("[FANCYMENU] GLSL decoration overlay: failed to read shader " + path, ex);
            return null;
        }
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        if (this.pipeline == null) return;
        // The pose is copied, so later changes to the graphics' pose stack do not move the quad;
        // the rectangle spans the full size of the graphics.
        graphics.graphics().getRenderState().addGuiElement(new ShaderQuad(this.pipeline, new Matrix3x2f(graphics.graphics().pose()), new ScreenRectangle(0, 0, graphics.width(), graphics.height())));
    }

    /**
     * The screen-covering quad the shader runs over.
     */
    private record ShaderQuad(@NotNull RenderPipeline pipeline, @NotNull Matrix3x2f pose, @NotNull ScreenRectangle bounds) implements GuiElementRenderState {

        @Override
        public void buildVertices(@NotNull VertexConsumer consumer) {
            // Corners go top-left, bottom-left, bottom-right, top-right, with UV running from 0 to
            // 1 across the quad. A colour of -1 sets every channel to full, opaque white.
            consumer.addVertexWith2DPose(this.pose, 0, 0).setUv(0.0F, 0.0F).setColor(-1);
            consumer.addVertexWith2DPose(this.pose, 0, this.bounds.height()).setUv(0.0F, 1.0F).setColor(-1);
            consumer.addVertexWith2DPose(this.pose, this.bounds.width(), this.bounds.height()).setUv(1.0F, 1.0F).setColor(-1);
            consumer.addVertexWith2DPose(this.pose, this.bounds.width(), 0).setUv(1.0F, 0.0F).setColor(-1);
        }

        @Override
        public @NotNull TextureSetup textureSetup() {
            // No texture is bound; the shader gets only UV and colour from the vertices.
            return TextureSetup.noTexture();
        }

        @Override
        public @Nullable ScreenRectangle scissorArea() {
            // No scissor area is set, so the quad is not clipped here.
            return null;
        }

    }

}
