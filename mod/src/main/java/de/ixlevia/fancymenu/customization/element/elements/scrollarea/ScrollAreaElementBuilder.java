/*
 * Builds scroll area elements for the layout system under the identifier "scroll_area". New
 * instances are 200 by 120 with content twice as tall, and each element is paired with a
 * ScrollAreaEditorElement when placed in the layout editor. The display name and description come
 * from localization keys.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.SerializedElement;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.LocalizationUtils;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScrollAreaElementBuilder extends ElementBuilder<ScrollAreaElement, ScrollAreaEditorElement> {

    /**
     * Default base size of new elements; for example, with a height of 120 the content height in
     * buildDefaultInstance becomes 240.
     */
    private static final int DEFAULT_WIDTH = 200;
    private static final int DEFAULT_HEIGHT = 120;

    public ScrollAreaElementBuilder() {
        super("scroll_area");
    }

    @Override
    @NotNull
    public ScrollAreaElement buildDefaultInstance() {

        ScrollAreaElement element = new ScrollAreaElement(this);

        element.baseWidth = DEFAULT_WIDTH;
        element.baseHeight = DEFAULT_HEIGHT;

        // Content twice as tall as the area, so a new scroll area is scrollable.
        element.contentHeight.set(DEFAULT_HEIGHT * 2);

        element.background.applyDefaultsOfNewElements();

        return element;

    }

    @Override
    public ScrollAreaElement deserializeElement(@NotNull SerializedElement serialized) {
        return new ScrollAreaElement(this);
    }

    @Override
    protected SerializedElement serializeElement(@NotNull ScrollAreaElement element, @NotNull SerializedElement serializeTo) {
        return serializeTo;
    }

    @Override
    @NotNull
    public ScrollAreaEditorElement wrapIntoEditorElement(@NotNull ScrollAreaElement element, @NotNull LayoutEditorScreen editor) {
        // The editor wrapper gets both the element and the editor screen that hosts it.
        return new ScrollAreaEditorElement(element, editor);
    }

    @Override
    @NotNull
    public Component getDisplayName(@Nullable AbstractElement element) {
        return Component.translatable("fancymenu.elements.scroll_area");
    }

    @Override
    @Nullable
    public Component[] getDescription(@Nullable AbstractElement element) {
        // The localized description is split into one Component per line.
        return LocalizationUtils.splitLocalizedLines("fancymenu.elements.scroll_area.desc");
    }

}
