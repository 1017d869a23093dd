/*
 * Stand-in for the browser host (an embedded web browser engine, not served): a browser shows one
 * page at a view size. It keeps the page address it is given; with no engine, it renders nothing,
 * so the view size doesn't matter and it never has a frame to hand out.
 */
package browserhost;

import org.jetbrains.annotations.Nullable;

public class Browser implements AutoCloseable {

    private final String url;

    /** Opens the page at the address in a view of the given size. */
    public Browser(String url, int width, int height) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    /** Changes the view size; nothing renders, so there is nothing to lay out anew. */
    public void resize(int width, int height) {
    }

    /** The page's frame rendered since the last call, or null when there is none (always here: nothing renders). */
    @Nullable
    public Frame takeFrame() {
        return null;
    }

    /** Closes the page; the stand-in holds nothing to free. */
    @Override
    public void close() {
    }

    /** One rendered frame of the page: ARGB pixels, row by row. */
    public record Frame(int[] argb, int width, int height) {
    }

}
