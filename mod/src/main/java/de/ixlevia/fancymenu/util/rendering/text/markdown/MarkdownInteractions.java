/*
 * Finds the link fragment under the mouse and opens it on a left click. Both steps read the
 * renderer's current layout and lines, so only fragments in the visible line range can be hit.
 * resetHoveredFragments clears the hovered flag on every fragment of the given list without
 * looking at the layout.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.WebUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mouse interaction with the rendered text: hovered links and link clicks.
 */
final class MarkdownInteractions {

    private final MarkdownRenderer renderer;

    MarkdownInteractions(@NotNull MarkdownRenderer renderer) {
        this.renderer = renderer;
    }

    void resetHoveredFragments(@NotNull List<MarkdownTextFragment> fragments) {
        for (MarkdownTextFragment fragment : fragments) {
            fragment.hovered = false;
        }
    }

    /**
     * @return the link fragment under the mouse among the visible lines, or null.
     */
    @Nullable
    MarkdownTextFragment getLinkAt(double mouseX, double mouseY) {
        MarkdownLayout layout = this.renderer.layout;
        // The end is capped at the line count, so a visibleLinesEnd past the last line does not
        // index out of range. The first link fragment in line order that contains the point wins.
        for (int i = layout.firstVisibleLine; i < Math.min(layout.visibleLinesEnd, this.renderer.lines.size()); i++) {
            for (MarkdownTextFragment fragment : this.renderer.lines.get(i).fragments) {
                if ((fragment.hyperlink != null) && fragment.isMouseOver(mouseX, mouseY)) return fragment;
            }
        }
        return null;
    }

    /**
     * A left click on a link opens it.
     */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 is handled; any other button returns false so the click stays unhandled.
        // The hyperlink passed on is never null, because getLinkAt only returns fragments that
        // have one.
        if (button != 0) return false;
        MarkdownTextFragment link = this.getLinkAt(mouseX, mouseY);
        if (link == null) return false;
        WebUtils.openWebLink(link.hyperlink);
        return true;
    }

}
