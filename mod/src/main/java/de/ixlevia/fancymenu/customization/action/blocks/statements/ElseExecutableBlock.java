/*
 * A block of type "else" with no condition and no execute override. The deserializer builds it
 * from a chain's "appended" object.
 */
package de.ixlevia.fancymenu.customization.action.blocks.statements;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;

import org.jetbrains.annotations.NotNull;

/**
 * Appended to an IF or ELSE-IF: runs its content when the blocks before it did not run.
 */
public class ElseExecutableBlock extends AbstractExecutableBlock {

    @Override
    public @NotNull String getBlockType() {
        return "else";
    }

}
