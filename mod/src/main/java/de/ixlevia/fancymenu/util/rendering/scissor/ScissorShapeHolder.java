package de.ixlevia.fancymenu.util.rendering.scissor;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a {@link ScissorShape}.
 */
public interface ScissorShapeHolder {

    /**
     * @return The held shape, or {@code null} if none is set
     */
    @Nullable
    ScissorShape getScissorShape_FancyMenu();

    /**
     * null means no shape, matching what the getter reports when none is set.
     */
    void setScissorShape_FancyMenu(@Nullable ScissorShape shape);

}
