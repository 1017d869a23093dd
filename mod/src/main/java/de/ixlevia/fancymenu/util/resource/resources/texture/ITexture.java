/*
 * Describes a drawable texture by its pixel size and the location it is registered at. The aspect
 * ratio and the ready state are both derived from these, so an implementation only has to supply
 * the width, the height and the location.
 */
package de.ixlevia.fancymenu.util.resource.resources.texture;

import de.ixlevia.fancymenu.util.rendering.AspectRatio;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A texture the mod loaded, registered with the game's texture manager.
 */
public interface ITexture {

    int getWidth();

    int getHeight();

    @NotNull
    default AspectRatio getAspectRatio() {
        // A new ratio object is built on every call from the current size, so it follows any later
        // change of width or height.
        return new AspectRatio(this.getWidth(), this.getHeight());
    }

    /**
     * @return the location the texture is registered at, or null while it is not loaded.
     */
    @Nullable
    Identifier getResourceLocation();

    /** If the texture is loaded and can be drawn. */
    default boolean isReady() {
        // Readiness rests only on the location being non-null, so an implementation that clears
        // its location when released stops being ready.
        return this.getResourceLocation() != null;
    }

}
