/*
 * A block of type "folder" that carries only a display name. The deserializer passes the block's
 * "text" field as that name, or an empty string when the field is missing.
 */
package de.ixlevia.fancymenu.customization.action.blocks;

import org.jetbrains.annotations.NotNull;

/**
 * Only groups its actions and blocks, under a name.
 */
public class FolderExecutableBlock extends AbstractExecutableBlock {

    @NotNull
    protected String name;

    public FolderExecutableBlock(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    @Override
    public @NotNull String getBlockType() {
        return "folder";
    }

}
