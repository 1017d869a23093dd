/*
 * An IOException subtype for a changed AnimatedImageSource, so any handler catching IOException
 * also catches it, with a message and an optional cause.
 */
package de.ixlevia.fancymenu.util.resource.resources.texture.animated;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thrown when an {@link AnimatedImageSource} changed.
 */
public class AnimatedImageSourceChangedException extends IOException {

    public AnimatedImageSourceChangedException(@NotNull String message) {
        super(message);
    }

    /**
     * A null cause is allowed and means the cause is unknown.
     */
    public AnimatedImageSourceChangedException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }

}
