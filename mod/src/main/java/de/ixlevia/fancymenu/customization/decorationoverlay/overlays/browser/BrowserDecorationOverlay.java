/*
 * Shows a web page over the screen. update keeps one Browser open at the configured URL, replaces
 * it whenever the URL differs, and copies each new frame into a screen-sized pixel canvas that
 * drawFront paints at the top-left. Size changes go to the open browser, and closing the screen
 * closes and drops it, so the next update opens a new one.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay.overlays.browser;

import browserhost.Browser;
import de.ixlevia.fancymenu.customization.decorationoverlay.PixelDecorationOverlay;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelCanvas;
import de.ixlevia.fancymenu.util.rendering.overlay.pixel.PixelGraphics;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Browser: a web page shown over the whole screen. The page is opened in the browser host at the screen's size; the
 * frames it renders land in a screen-sized canvas that is drawn in front.
 */
public class BrowserDecorationOverlay extends PixelDecorationOverlay<BrowserDecorationOverlay> {

    public final Property<String> url = this.putProperty(new Property<>("browser_url", "https://example.com", "fancymenu.decoration_overlays.browser.url", text -> text, String::trim));

    private final PixelCanvas frame = this.createScreenCanvas("browser_frame");
    @Nullable
    private Browser browser = null;

    @Override
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        this.url.buildContextMenuEntryAndAddTo(menu, this).setIcon(MaterialIcons.WEB);
    }

    @Override
    protected void update(float deltaSeconds) {
        String page = this.url.tryGetNonNullElse("");
        // A missing URL counts as an empty string, and a changed URL closes the old browser before
        // the new one is opened.
        if ((this.browser == null) || !page.equals(this.browser.getUrl())) {
            if (this.browser != null) this.browser.close();
            // Opened at the overlay's current size; later size changes reach it through onResize.
            this.browser = new Browser(page, this.getWidth(), this.getHeight());
        }
        Browser.Frame rendered = this.browser.takeFrame();
        // When takeFrame gives null, the canvas keeps the last frame it was given.
        if (rendered != null) this.acceptFrame(rendered.argb(), rendered.width(), rendered.height());
    }

    @Override
    protected void onResize(int width, int height) {
        if (this.browser != null) this.browser.resize(width, height);
    }

    @Override
    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
        super.onCloseScreen(closedScreen, newScreen);
        // Closed after super runs and then cleared, so the next update opens a new browser.
        if (this.browser != null) this.browser.close();
        this.browser = null;
    }

    /**
     * Copies one frame of the page (ARGB, screen-sized rows) into the canvas.
     */
    private void acceptFrame(@NotNull int[] argb, int width, int height) {
        // Only the overlap is copied; for example, a 1000x600 frame into a 960x540 canvas copies
        // 540 rows of 960 columns.
        int rows = Math.min(height, this.frame.height());
        int columns = Math.min(width, this.frame.width());
        // Source rows step by the frame width and target rows by the canvas width, so the two
        // widths may differ.
        for (int y = 0; y < rows; y++) System.arraycopy(argb, y * width, this.frame.pixels(), y * this.frame.width(), columns);
        this.frame.markDirty(0, 0, columns, rows);
    }

    @Override
    protected void drawFront(@NotNull PixelGraphics graphics) {
        graphics.canvas(this.frame, 0, 0);
    }

}
