/*
 * A convert dialog that splits a text variable into list entries through VariableLists.split. It
 * uses the separator from the base window and two toggles for trimming entries and skipping empty
 * ones. Each toggle writes its flag and calls onOptionsChanged. The preview rows, the entry count
 * and the delivered result all come from buildResult with the current separator and flags.
 */
package de.ixlevia.fancymenu.customization.variables;

import de.ixlevia.fancymenu.util.cycle.CommonCycles;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.CycleButton;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Converts a text variable to a list: the text is split at the separator (into its lines when the
 * separator is empty), with the entries trimmed and the empty ones left out as chosen.
 */
public class ConvertTextToListWindowBody extends ConvertVariableWindowBody<List<String>> {

    /**
     * The toggles' labels and tooltips are looked up under this key prefix.
     */
    private static final String SET_LIST_KEY = "fancymenu.actions.variables.set_list.edit";

    @NotNull
    private final String text;
    /**
     * Both options start enabled, and the toggles open showing these values.
     */
    private boolean trimEntries = true;
    private boolean skipEmptyEntries = true;

    public ConvertTextToListWindowBody(@NotNull String text, @NotNull Consumer<List<String>> callback) {
        super(Component.translatable("fancymenu.overlay.menu_bar.variables.manage.convert.to_list"), ",", callback);
        this.text = text;
    }

    @Override
    protected void initOptions() {
        // Each callback stores the new flag before calling onOptionsChanged, so anything rebuilt
        // there already sees it.
        CycleButton<CommonCycles.CycleEnabledDisabled> trimButton = new CycleButton<>(0, 0, 20, ROW_HEIGHT,
                CommonCycles.cycleEnabledDisabled(SET_LIST_KEY + ".trim_entries", this.trimEntries), (value, button) -> {
            this.trimEntries = value.getAsBoolean();
            this.onOptionsChanged();
        });
        trimButton.setUITooltip(UITooltip.of(Component.translatable(SET_LIST_KEY + ".trim_entries.desc")));
        CycleButton<CommonCycles.CycleEnabledDisabled> skipButton = new CycleButton<>(0, 0, 20, ROW_HEIGHT,
                CommonCycles.cycleEnabledDisabled(SET_LIST_KEY + ".skip_empty_entries", this.skipEmptyEntries), (value, button) -> {
            this.skipEmptyEntries = value.getAsBoolean();
            this.onOptionsChanged();
        });
        skipButton.setUITooltip(UITooltip.of(Component.translatable(SET_LIST_KEY + ".skip_empty_entries.desc")));
        this.addOptionRow(trimButton, skipButton);
    }

    @Override
    @NotNull
    protected Component getSeparatorTooltip() {
        return Component.translatable(SET_LIST_KEY + ".separator.desc");
    }

    @Override
    protected void buildPreview(@NotNull ScrollArea scrollArea, float entryWidth) {
        List<String> entries = this.buildResult();
        // The index column is sized for the largest index, entries.size() - 1, so all rows line
        // up; 12 entries give index 11.
        float indexWidth = VariableRowEntry.getIndexColumnWidth(entries.size() - 1);
        for (int i = 0; i < entries.size(); i++) {
            // Indices start at 0, matching list positions.
            scrollArea.addEntry(makeStatic(new EntryPreviewRow(scrollArea, String.valueOf(i), entries.get(i), indexWidth, this.getPreviewRowHeight())));
        }
    }

    @Override
    @NotNull
    protected String getPreviewInfo() {
        // Splits the text again on each call, so the count follows the current separator and
        // toggles.
        return ManageVariablesWindowBody.getEntryCountText(this.buildResult().size());
    }

    @Override
    @NotNull
    protected Component getEmptyPreviewHint() {
        return Component.translatable("fancymenu.overlay.menu_bar.variables.manage.convert.to_list.empty");
    }

    @Override
    @NotNull
    protected List<String> buildResult() {
        // Always splits the text given at construction; the dialog changes only how it is split,
        // never the text.
        return VariableLists.split(this.text, this.separator, this.trimEntries, this.skipEmptyEntries);
    }

    /**
     * An entry of the list to be, after its index.
     */
    protected static class EntryPreviewRow extends VariableRowEntry {

        /**
         * The index is kept as text, ready to render in the leading column.
         */
        @NotNull
        private final String index;
        @NotNull
        private final String entry;
        private final float indexWidth;

        protected EntryPreviewRow(@NotNull ScrollArea parent, @NotNull String index, @NotNull String entry, float indexWidth, float height) {
            super(parent, height);
            this.index = index;
            this.entry = entry;
            this.indexWidth = indexWidth;
        }

        @Override
        protected float getLeadingWidth() {
            // The leading column uses the shared index width, not the width of this row's own
            // index.
            return this.indexWidth;
        }

        @Override
        protected void renderLeading(@NotNull GuiGraphicsExtractor graphics, float x, float entryCenterY) {
            renderIndex(graphics, this.index, x, this.indexWidth, entryCenterY);
        }

        @Override
        @NotNull
        protected List<Segment> buildSegments() {
            List<Segment> segments = new ArrayList<>();
            addSingleLineSegments(segments, this.entry, TextStyle.LABEL);
            return segments;
        }

        @Override
        public void onClick(ScrollAreaEntry entry, double mouseX, double mouseY, int button) {
        }

    }

}
