/*
 * Pairs one formatting code character with the DrawableColor it applies; both are final and are
 * looked up through TextColorFormatterRegistry by the code.
 */
package de.ixlevia.fancymenu.util.rendering.text.color;

import de.ixlevia.fancymenu.util.rendering.DrawableColor;

import org.jetbrains.annotations.NotNull;

/** A formatting code (the character after the section sign) that colours the text after it. */
public class TextColorFormatter {

    /**
     * The key under which the registry stores this formatter.
     */
    private final char code;
    private final DrawableColor color;

    public TextColorFormatter(char code, @NotNull DrawableColor color) {
        this.code = code;
        this.color = color;
    }

    public char getCode() {
        return this.code;
    }

    @NotNull
    public DrawableColor getColor() {
        return this.color;
    }

}
