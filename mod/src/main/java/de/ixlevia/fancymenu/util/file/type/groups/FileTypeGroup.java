/*
 * Groups file types and tells whether a file matches any of them, asking each type in order and
 * stopping at the first match.
 */
package de.ixlevia.fancymenu.util.file.type.groups;

import de.ixlevia.fancymenu.util.file.type.FileType;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.List;

/**
 * File types taken together, e.g. the types a file chooser shows.
 */
public class FileTypeGroup<T extends FileType<?>> {

    @NotNull
    protected final List<T> types;

    protected FileTypeGroup(@NotNull List<T> types) {
        this.types = types;
    }

    @SafeVarargs
    @NotNull
    public static <T extends FileType<?>> FileTypeGroup<T> of(@NotNull T... types) {
        // The list can't change after this and List.of throws on a null type; an empty group
        // matches no file.
        return new FileTypeGroup<>(List.of(types));
    }

    /** If the file is of one of the group's types. */
    public boolean isFileTypeLocal(@NotNull File file) {
        for (T type : this.types) {
            if (type.isFileTypeLocal(file)) return true;
        }
        return false;
    }

}
