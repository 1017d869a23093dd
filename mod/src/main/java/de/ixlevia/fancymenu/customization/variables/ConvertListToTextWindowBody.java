/*
 * A convert dialog that turns list entries into one text by joining them with the chosen
 * separator, which starts as a comma. The base window holds the separator and the callback. This
 * body supplies the result, a one-row preview and the hint text for an empty list.
 */
package de.ixlevia.fancymenu.customization.variables;

import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Converts a list variable to a text: the entries joined by the separator.
 */
public class ConvertListToTextWindowBody extends ConvertVariableWindowBody<String> {

    @NotNull
    private final List<String> entries;

    public ConvertListToTextWindowBody(@NotNull List<String> entries, @NotNull Consumer<String> callback) {
        super(Component.translatable("fancymenu.overlay.menu_bar.variables.manage.convert.to_text"), ",", callback);
        // List.copyOf keeps a private unmodifiable copy, so later changes to the caller's list do
        // not reach the preview or the result.
        this.entries = List.copyOf(entries);
    }

    /**
     * Joining needs only the separator, so there are no extra options.
     */
    @Override
    protected void initOptions() {
    }

    @Override
    @NotNull
    protected Component getSeparatorTooltip() {
        return Component.translatable("fancymenu.overlay.menu_bar.variables.manage.convert.to_text.separator.desc");
    }

    /** One row: the entries with the separator between them in the muted colour. */
    @Override
    protected void buildPreview(@NotNull ScrollArea scrollArea, float entryWidth) {
        // An empty list adds no preview row at all.
        if (this.entries.isEmpty()) return;
        scrollArea.addEntry(makeStatic(new TextPreviewRow(scrollArea, this.entries, this.separator, this.getPreviewRowHeight())));
    }

    @Override
    @Nullable
    protected String getPreviewInfo() {
        return null;
    }

    @Override
    @NotNull
    protected Component getEmptyPreviewHint() {
        return Component.translatable("fancymenu.overlay.menu_bar.variables.manage.convert.to_text.empty");
    }

    @Override
    @NotNull
    protected String buildResult() {
        // Example: entries a, b, c with separator ", " give "a, b, c"; an empty separator gives
        // "abc", and an empty list gives an empty text.
        return String.join(this.separator, this.entries);
    }

    /**
     * Keeps the separator it was built with, so a changed separator shows only in a newly built
     * row.
     */
    protected static class TextPreviewRow extends VariableRowEntry {

        @NotNull
        private final List<String> entries;
        @NotNull
        private final String separator;

        protected TextPreviewRow(@NotNull ScrollArea parent, @NotNull List<String> entries, @NotNull String separator, float height) {
            super(parent, height);
            this.entries = entries;
            this.separator = separator;
        }

        @Override
        protected float getLeadingWidth() {
            return 0;
        }

        @Override
        protected void renderLeading(@NotNull GuiGraphicsExtractor graphics, float x, float entryCenterY) {
        }

        @Override
        @NotNull
        protected List<Segment> buildSegments() {
            List<Segment> segments = new ArrayList<>();
            for (int i = 0; i < this.entries.size(); i++) {
                // The separator goes only between entries, never before the first, and an empty
                // separator adds no segment.
                if ((i > 0) && !this.separator.isEmpty()) addSingleLineSegments(segments, this.separator, TextStyle.MUTED);
                addSingleLineSegments(segments, this.entries.get(i), TextStyle.LABEL);
            }
            return segments;
        }

        @Override
        public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button) {
        }

    }

}
