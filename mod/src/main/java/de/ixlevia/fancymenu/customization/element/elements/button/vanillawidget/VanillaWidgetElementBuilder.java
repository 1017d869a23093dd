/*
 * One shared builder makes vanilla widget customizations under the identifier "vanilla_button",
 * wraps them into VanillaWidgetEditorElement for the layout editor and gives their display name.
 * Loading reads nothing from the serialized data, and saving writes nothing of its own, so this
 * builder adds no fields to the saved form.
 */
package de.ixlevia.fancymenu.customization.element.elements.button.vanillawidget;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.SerializedElement;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the customizations of vanilla widgets. Layouts keep them apart from their elements, so
 * the builder is not in the element registry.
 */
public class VanillaWidgetElementBuilder extends ElementBuilder<VanillaWidgetElement, VanillaWidgetEditorElement> {

    /**
     * The only instance, since the constructor is private; every caller shares it.
     */
    public static final VanillaWidgetElementBuilder INSTANCE = new VanillaWidgetElementBuilder();

    private VanillaWidgetElementBuilder() {
        super("vanilla_button");
    }

    @Override
    @NotNull
    public VanillaWidgetElement buildDefaultInstance() {
        return new VanillaWidgetElement(this);
    }

    @Override
    public VanillaWidgetElement deserializeElement(@NotNull SerializedElement serialized) {
        // The serialized data is not read; the result is the same fresh element that
        // buildDefaultInstance gives.
        return new VanillaWidgetElement(this);
    }

    @Override
    protected SerializedElement serializeElement(@NotNull VanillaWidgetElement element, @NotNull SerializedElement serializeTo) {
        return serializeTo;
    }

    @Override
    @NotNull
    public VanillaWidgetEditorElement wrapIntoEditorElement(@NotNull VanillaWidgetElement element, @NotNull LayoutEditorScreen editor) {
        return new VanillaWidgetEditorElement(element, editor);
    }

    @Override
    @NotNull
    public Component getDisplayName(@Nullable AbstractElement element) {
        return Component.translatable("fancymenu.elements.vanilla_button");
    }

    @Override
    @Nullable
    public Component[] getDescription(@Nullable AbstractElement element) {
        // Callers get null, not an empty array, so they must check for it.
        return null;
    }

}
