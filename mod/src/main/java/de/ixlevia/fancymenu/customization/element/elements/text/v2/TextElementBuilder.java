/*
 * Registers text elements under "text_v2". New ones get a 200 by 50 base size, and loaded ones
 * have their legacy markdown keys upgraded on the serialized data before a fresh element is built.
 * In the editor each gets a right-click menu with the markdown settings. Saving returns the target
 * unchanged, so this builder writes no fields of its own.
 */
package de.ixlevia.fancymenu.customization.element.elements.text.v2;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.SerializedElement;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.element.elements.LegacyMarkdownSettings;
import de.ixlevia.fancymenu.customization.element.elements.MarkdownSettingsMenu;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds text elements. Text elements saved before the markdown settings had their own keys get
 * them upgraded when loaded.
 */
public class TextElementBuilder extends ElementBuilder<TextElement, AbstractEditorElement<?, ?>> {

    /**
     * The base size of a newly placed element before the user resizes it.
     */
    private static final int DEFAULT_WIDTH = 200;
    private static final int DEFAULT_HEIGHT = 50;

    public TextElementBuilder() {
        super("text_v2");
    }

    @Override
    @NotNull
    public TextElement buildDefaultInstance() {
        TextElement element = new TextElement(this);
        element.baseWidth = DEFAULT_WIDTH;
        element.baseHeight = DEFAULT_HEIGHT;
        return element;
    }

    @Override
    public TextElement deserializeElement(@NotNull SerializedElement serialized) {
        // Runs on serialized before the element is built; nothing is returned here, so any upgrade
        // acts on serialized itself.
        LegacyMarkdownSettings.upgradeTextElement(serialized);
        return new TextElement(this);
    }

    @Override
    protected SerializedElement serializeElement(@NotNull TextElement element, @NotNull SerializedElement serializeTo) {
        return serializeTo;
    }

    @Override
    @NotNull
    public AbstractEditorElement<?, ?> wrapIntoEditorElement(@NotNull TextElement element, @NotNull LayoutEditorScreen editor) {
        // An anonymous editor element is used, so no separate class is needed. init builds the
        // base menu first, and the markdown entries are added after it.
        return new AbstractEditorElement<AbstractEditorElement<?, ?>, TextElement>(element, editor) {
            @Override
            public void init() {
                super.init();
                // The cast back to TextElement holds because this wrapper is only ever built
                // around a TextElement.
                MarkdownSettingsMenu.addTo(this.rightClickMenu, this, editorElement -> ((TextElement) editorElement.element).markdownSettings);
            }
        };
    }

    @Override
    @NotNull
    public Component getDisplayName(@Nullable AbstractElement element) {
        return Component.translatable("fancymenu.elements.text");
    }

    @Override
    @Nullable
    public Component[] getDescription(@Nullable AbstractElement element) {
        // A single description line, given as a translation key.
        return new Component[] { Component.translatable("fancymenu.elements.text.desc") };
    }

}
