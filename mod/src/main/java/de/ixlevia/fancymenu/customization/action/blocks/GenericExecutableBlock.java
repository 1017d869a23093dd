/*
 * A block of type "generic" with no state of its own; it adds only its type string to the base
 * block.
 */
package de.ixlevia.fancymenu.customization.action.blocks;

import org.jetbrains.annotations.NotNull;

/**
 * A plain action script or part of one: runs its actions and blocks in order.
 */
public class GenericExecutableBlock extends AbstractExecutableBlock {

    @Override
    public @NotNull String getBlockType() {
        return "generic";
    }

}
