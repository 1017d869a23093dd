/*
 * Keeps a note string as a script block of type "comment". The deserializer fills it from the
 * block's "text" field, or with an empty string when that field is missing.
 */
package de.ixlevia.fancymenu.customization.action.blocks;

import org.jetbrains.annotations.NotNull;

/**
 * A note of the user; runs nothing.
 */
public class CommentExecutableBlock extends AbstractExecutableBlock {

    @NotNull
    protected String comment;

    public CommentExecutableBlock(@NotNull String comment) {
        this.comment = comment;
    }

    @NotNull
    public String getComment() {
        return this.comment;
    }

    @Override
    public @NotNull String getBlockType() {
        return "comment";
    }

}
