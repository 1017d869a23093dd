/*
 * Each frame, and each height query, first pushes the settings, width and placeholder-replaced
 * text into the element's own MarkdownRenderer. It then either reads the height from it or renders
 * it at the element's position and opacity. onDestroyElement empties the renderer.
 */
package de.ixlevia.fancymenu.customization.element.elements.text.v2;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.elements.MarkdownSettings;
import de.ixlevia.fancymenu.customization.placeholder.PlaceholderParser;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.text.markdown.MarkdownRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.jetbrains.annotations.NotNull;

/**
 * A text element: its text (with placeholders) rendered as markdown, wrapped to the element's
 * width.
 */
public class TextElement extends AbstractElement {

    /**
     * One renderer per element; markdownSettings is declared after it because its constructor
     * takes the renderer, and fields start in declaration order.
     */
    public final MarkdownRenderer markdownRenderer = new MarkdownRenderer();
    /** The text, with placeholders and markdown. */
    public final Property<String> source = this.putProperty(new Property<>("source", "", "fancymenu.elements.text.source", text -> text, text -> text));
    public final MarkdownSettings markdownSettings = new MarkdownSettings(this, this.markdownRenderer);

    public TextElement(@NotNull ElementBuilder<?, ?> builder) {
        super(builder);
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Refreshed every frame, so placeholder values and width changes show at once.
        this.updateContent();
        this.markdownRenderer.setX(this.getAbsoluteX());
        this.markdownRenderer.setY(this.getAbsoluteY());
        this.markdownRenderer.setTextOpacity(this.opacity);
        this.markdownRenderer.extractRenderState(graphics, mouseX, mouseY, partial);
    }

    /** Without text, the renderer gives the textures of its images back. */
    @Override
    public void onDestroyElement() {
        this.markdownRenderer.setText(null);
        this.markdownRenderer.refresh();
    }

    /** The height of the rendered text. */
    public int getContentHeight() {
        this.updateContent();
        // Rounded up so a fractional height is not cut off; 37.2 gives 38.
        return (int) Math.ceil(this.markdownRenderer.getRealHeight());
    }

    /** Gives the renderer the current text and width. */
    protected void updateContent() {
        this.markdownSettings.sync();
        // The element's absolute width is the wrap width, so resizing the element rewraps the
        // text.
        this.markdownRenderer.setOptimalWidth(this.getAbsoluteWidth());
        // A missing source counts as empty text.
        this.markdownRenderer.setText(PlaceholderParser.replacePlaceholders(this.source.tryGetNonNullElse("")));
    }

}
