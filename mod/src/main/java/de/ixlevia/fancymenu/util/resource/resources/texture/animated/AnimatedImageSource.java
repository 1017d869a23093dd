package de.ixlevia.fancymenu.util.resource.resources.texture.animated;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Abstraction over the raw bytes backing an animated image.
 */
public interface AnimatedImageSource extends AutoCloseable {

    /**
     * Reads up to {@code target.remaining()} bytes starting at the given absolute {@code position}.
     *
     * @return the amount of bytes read.
     */
    int read(@NotNull ByteBuffer target, long position) throws IOException;

    /**
     * The total size of this source in bytes.
     */
    long size() throws IOException;

    /**
     * Releases any underlying resources.
     */
    @Override
    void close();

}
