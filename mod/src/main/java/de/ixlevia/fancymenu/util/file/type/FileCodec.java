/*
 * Reads files into a resource type; empty() returns a new codec that reads nothing, and its Class
 * argument only fixes the type parameter.
 */
package de.ixlevia.fancymenu.util.file.type;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the files of a file type into their resource type.
 */
public class FileCodec<T> {

    protected FileCodec() {
    }

    /** A codec that reads nothing: the files are only chosen and handed on as files. */
    @NotNull
    public static <T> FileCodec<T> empty(@NotNull Class<T> type) {
        return new FileCodec<>();
    }

}
