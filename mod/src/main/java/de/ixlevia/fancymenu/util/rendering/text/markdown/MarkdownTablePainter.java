/*
 * Lays out and draws markdown tables whose cells hold already-parsed text fragments.
 * prepareHeaders flags header fragments and re-measures them when bold headers are on. measure
 * then derives column widths, row heights and row offsets from the fragment widths. render
 * repositions the cells through positionCells, then paints the backgrounds, the header separator,
 * the cell contents and finally the frame or grid lines. All geometry lives in the shared
 * TableContext, so measure must run after fragment widths change and before positionCells,
 * getHeight or render read that geometry. The tableGrid style switches between an outer frame that
 * insets the cells by the line thickness and a grid of lines drawn over the rows.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyle;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownStyleOption;
import de.ixlevia.fancymenu.util.rendering.text.markdown.style.MarkdownTableGrid;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jetbrains.annotations.NotNull;

final class MarkdownTablePainter {

    private MarkdownTablePainter() {
    }

    /**
     * Header fragments are flagged before measuring because bold header text can be wider.
     * updateWidth only reruns when bold headers would actually show, which needs both the
     * show-header and the header-bold options.
     */
    static void prepareHeaders(@NotNull MarkdownRenderer renderer, @NotNull List<MarkdownTextFragment> fragments) {
        boolean tableHeaderBold = renderer.style.tableShowHeader.get() && renderer.style.tableHeaderBold.get();
        for (MarkdownTextFragment tableFragment : fragments) {
            if (!tableFragment.isTable()) {
                continue;
            }
            for (MarkdownTextFragment.TableRow row : tableFragment.tableContext.rows) {
                if (!row.isHeader) {
                    continue;
                }
                for (MarkdownTextFragment.TableCell cell : row.cells) {
                    for (MarkdownTextFragment fragment : cell.fragments) {
                        fragment.tableHeader = true;
                        if (tableHeaderBold) {
                            fragment.updateWidth();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the size data from scratch on each call, since widths and totals are reset first,
     * so repeated calls give the same result instead of piling up. The column count comes from the
     * first row, and an empty table gets zero columns. Cells past that count in longer rows still
     * feed text width and row height but never widen a column.
     */
    static void measure(@NotNull MarkdownRenderer renderer, @NotNull MarkdownTextFragment.TableContext table) {
        MarkdownStyle style = renderer.style;
        MarkdownScaling scaling = renderer.scaling;
        float padding = scaling.sized(style.tableCellPaddingLeft.get()) + scaling.sized(style.tableCellPaddingRight.get());
        float paddingV = scaling.sized(style.tableCellPaddingTop.get()) + scaling.sized(style.tableCellPaddingBottom.get());
        int columns = table.rows.isEmpty() ? 0 : table.rows.get(0).cells.size();
        // Reuses the existing array when the column count is unchanged, zeroing it so the max
        // below starts fresh.
        if (table.columnWidths.length != columns) {
            table.columnWidths = new float[columns];
        } else {
            Arrays.fill(table.columnWidths, 0);
        }
        table.totalWidth = 0;
        table.totalRowHeight = 0;
        for (MarkdownTextFragment.TableRow row : table.rows) {
            float rowHeight = 0;
            for (int c = 0; c < row.cells.size(); c++) {
                MarkdownTextFragment.TableCell cell = row.cells.get(c);
                float cellTextWidth = 0;
                for (MarkdownTextFragment fragment : cell.fragments) {
                    // The fragments of a cell sit side by side on one line, so their widths add up
                    // while the row height is the tallest fragment.
                    cellTextWidth += fragment.getRenderWidth();
                    rowHeight = Math.max(rowHeight, fragment.getTextRenderHeight());
                }
                cell.textWidth = cellTextWidth;
                if (c < columns) {
                    // Example: with left and right padding each sizing to 4, a cell with 30 of
                    // visible text makes its column at least 38; the widest cell in the column
                    // wins.
                    table.columnWidths[c] = Math.max(table.columnWidths[c], getVisibleTextWidth(renderer, cell) + padding);
                }
            }
            // Vertical padding is added once per row on top of the tallest text.
            row.height = rowHeight + paddingV;
            table.totalRowHeight += row.height;
        }
        for (float columnWidth : table.columnWidths) {
            table.totalWidth += columnWidth;
        }
        // In frame mode the outline adds one line thickness on each side of the cells.
        boolean hasFrame = style.tableGrid.get() == MarkdownTableGrid.FRAME;
        if (hasFrame) {
            table.totalWidth += getLineThickness(renderer) * 2.0f;
        }
        // Offsets are relative to the table's top. A frame pushes the first row down by the line
        // thickness, and the header separator gap is inserted only after row 0. Example: thickness
        // 1, separator 2 and row heights 20 and 15 give offsets 1 and 23.
        float rowY = hasFrame ? getLineThickness(renderer) : 0;
        for (int r = 0; r < table.rows.size(); r++) {
            MarkdownTextFragment.TableRow row = table.rows.get(r);
            row.offsetY = rowY;
            rowY += row.height;
            if (r == 0) {
                rowY += getHeaderSeparatorSpace(renderer, table);
            }
        }
    }

    /**
     * Places each fragment in absolute coordinates from the table fragment's current x and y, so
     * it has to run whenever the table moves; render calls it on every draw. Cells beyond the
     * measured column count are left unplaced.
     */
    static void positionCells(@NotNull MarkdownTextFragment tableFragment) {
        MarkdownRenderer renderer = tableFragment.parent;
        MarkdownStyle style = renderer.style;
        MarkdownScaling scaling = renderer.scaling;
        MarkdownTextFragment.TableContext table = tableFragment.tableContext;
        float cellPaddingLeft = scaling.sized(style.tableCellPaddingLeft.get());
        float cellPaddingRight = scaling.sized(style.tableCellPaddingRight.get());
        float cellPaddingTop = scaling.sized(style.tableCellPaddingTop.get());
        float cellStartX = getCellsX(renderer, tableFragment);
        for (MarkdownTextFragment.TableRow row : table.rows) {
            float cellY = tableFragment.y + row.offsetY + cellPaddingTop;
            float cellX = cellStartX;
            for (int i = 0; i < row.cells.size() && i < table.columnWidths.length; i++) {
                MarkdownTextFragment.TableCell cell = row.cells.get(i);
                float columnWidth = table.columnWidths[i];
                // The space left inside the padding decides alignment. For a 50-wide column with 4
                // + 4 padding and 30 of visible text it is 12, giving offsets of 0, 6 or 12 for
                // left, center and right.
                float availableWidth = columnWidth - cellPaddingLeft - cellPaddingRight - getVisibleTextWidth(renderer, cell);
                float xOffset = 0;
                if (cell.alignment == MarkdownTextFragment.TableCell.TableCellAlignment.CENTER) {
                    xOffset = availableWidth / 2.0f;
                } else if (cell.alignment == MarkdownTextFragment.TableCell.TableCellAlignment.RIGHT) {
                    xOffset = availableWidth;
                }
                // The offset and the resulting x both go through the scaling's snapping, and the
                // cell's fragments are then laid out one after another from that x.
                float xPos = scaling.snapX(cellX + cellPaddingLeft + scaling.snapOffset(xOffset));
                for (MarkdownTextFragment fragment : cell.fragments) {
                    fragment.x = xPos;
                    fragment.y = cellY;
                    xPos += fragment.getRenderWidth();
                }
                cellX += columnWidth;
            }
        }
    }

    private static float getCellsX(@NotNull MarkdownRenderer renderer, @NotNull MarkdownTextFragment tableFragment) {
        return renderer.style.tableGrid.get() == MarkdownTableGrid.FRAME
                ? tableFragment.x + getLineThickness(renderer)
                : tableFragment.x;
    }

    /**
     * Frame mode counts the two outline lines plus the header separator gap already reserved in
     * the row offsets. Grid mode instead adds one line thickness per row boundary, rows + 1 in
     * total, so three rows at thickness 1 add 4.
     */
    static float getHeight(@NotNull MarkdownRenderer renderer, @NotNull MarkdownTextFragment.TableContext table) {
        float lineThickness = getLineThickness(renderer);
        if (renderer.style.tableGrid.get() == MarkdownTableGrid.FRAME) {
            return table.totalRowHeight + lineThickness * 2.0f + getHeaderSeparatorSpace(renderer, table);
        }
        return table.totalRowHeight + lineThickness * (table.rows.size() + 1);
    }

    /**
     * Relies on cell.textWidth set by measure. With trimGlyphSpacing on, the trailing glyph
     * spacing of the last fragment, scaled by that fragment's scale, is dropped so alignment
     * ignores the gap after the final glyph. The result never goes below zero, and empty cells
     * keep their raw width.
     */
    private static float getVisibleTextWidth(@NotNull MarkdownRenderer renderer, @NotNull MarkdownTextFragment.TableCell cell) {
        if (renderer.style.trimGlyphSpacing.get() && !cell.fragments.isEmpty()) {
            MarkdownTextFragment last = cell.fragments.get(cell.fragments.size() - 1);
            return Math.max(0, cell.textWidth - renderer.textFont.metrics().glyphSpacing * last.getScale());
        }
        return cell.textWidth;
    }

    private static float getLineThickness(@NotNull MarkdownRenderer renderer) {
        return renderer.scaling.sized(renderer.style.tableLineThickness.get());
    }

    /**
     * Nonzero only in frame mode with a shown header in row 0. measure, getHeight and render all
     * take it from here, so the reserved gap and the painted separator stay the same size.
     */
    private static float getHeaderSeparatorSpace(@NotNull MarkdownRenderer renderer,
            @NotNull MarkdownTextFragment.TableContext table) {
        if (renderer.style.tableGrid.get() == MarkdownTableGrid.FRAME && isHeaderRow(renderer, table, 0)) {
            return renderer.scaling.sized(renderer.style.tableHeaderSeparatorThickness.get());
        }
        return 0;
    }

    /**
     * False when headers are hidden or the index is out of range, so callers can pass any row
     * index.
     */
    static boolean isHeaderRow(@NotNull MarkdownRenderer renderer, @NotNull MarkdownTextFragment.TableContext table, int rowIndex) {
        return renderer.style.tableShowHeader.get() && rowIndex < table.rows.size() && table.rows.get(rowIndex).isHeader;
    }

    @NotNull
    static MarkdownStyleOption.ColorOption getRowBackgroundColor(@NotNull MarkdownRenderer renderer,
            @NotNull MarkdownTextFragment.TableContext table, int rowIndex) {
        if (isHeaderRow(renderer, table, rowIndex)) {
            return renderer.style.tableHeaderBackgroundColor;
        }
        // Alternation counts data rows from zero after a shown header. With a header, rows 1, 3,
        // ... use the normal color and rows 2, 4, ... the alternate one. With the header hidden,
        // row 0 counts as the first data row.
        int dataRowIndex = isHeaderRow(renderer, table, 0) ? rowIndex - 1 : rowIndex;
        return renderer.style.tableAlternateRows.get() && dataRowIndex % 2 == 1
                ? renderer.style.tableAlternateRowBackgroundColor
                : renderer.style.tableRowBackgroundColor;
    }

    /**
     * Paints back to front: the table background, then each row's background, header separator and
     * cells, then the outline or grid on top so that cell content never covers the lines.
     */
    static void render(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownTextFragment tableFragment,
            int mouseX, int mouseY, float partialTicks) {
        MarkdownRenderer renderer = tableFragment.parent;
        MarkdownStyle style = renderer.style;
        MarkdownTextFragment.TableContext table = tableFragment.tableContext;
        boolean renderOutline = style.tableGrid.get() == MarkdownTableGrid.FRAME;
        float lineThickness = getLineThickness(renderer);
        float radius = MarkdownPaint.cornerRadius(renderer, style.tableCornerRadius.get());
        // Rows sit inside the frame, so their corners use the outer radius minus the line
        // thickness to follow the frame's inner edge. Without a frame, rows get no rounding.
        float innerRadius = renderOutline ? Math.max(0.0f, radius - lineThickness) : 0.0f;
        float x = tableFragment.x;
        float y = tableFragment.y;
        float width = table.totalWidth;
        float height = getHeight(renderer, table);
        float cellsX = getCellsX(renderer, tableFragment);
        float cellsWidth = renderOutline ? width - lineThickness * 2.0f : width;
        float headerSeparatorSpace = getHeaderSeparatorSpace(renderer, table);

        // Cells are re-placed before painting so their text follows the table's current position.
        positionCells(tableFragment);
        MarkdownPaint.box(graphics, renderer, x, y, x + width, y + height, radius,
                renderer.getRenderColor(style.tableBackgroundColor));

        // After the loop rowBottom holds the bottom of the last row, which becomes the end of the
        // vertical grid lines; with no rows it stays at y.
        float rowBottom = y;
        for (int r = 0; r < table.rows.size(); r++) {
            MarkdownTextFragment.TableRow row = table.rows.get(r);
            float rowY = y + row.offsetY;
            rowBottom = rowY + row.height;
            int rowBackground = renderer.getRenderColor(getRowBackgroundColor(renderer, table, r));
            // Only the first row passes a radius as the first corner argument and only the last
            // row as the second, so inner rounding happens just at the table's top and bottom; a
            // single row gets both.
            MarkdownPaint.box(graphics, renderer, cellsX, rowY, cellsX + cellsWidth, rowBottom,
                    r == 0 ? innerRadius : 0.0f,
                    r == table.rows.size() - 1 ? innerRadius : 0.0f,
                    rowBackground);
            // Fills the gap that measure reserved below row 0. This gap is zero outside frame
            // mode, where renderGrid draws the separator instead.
            if (r == 0 && headerSeparatorSpace > 0) {
                RenderingUtils.fillF(graphics, cellsX, rowBottom, cellsX + cellsWidth,
                        rowBottom + headerSeparatorSpace,
                        renderer.getRenderColor(style.tableHeaderSeparatorColor));
            }
            for (MarkdownTextFragment.TableCell cell : row.cells) {
                renderCell(graphics, cell, mouseX, mouseY, partialTicks);
            }
        }
        int gridColor = renderer.getRenderColor(style.tableLineColor);
        if (renderOutline) {
            MarkdownPaint.frame(graphics, renderer, x, y, x + width, y + height,
                    lineThickness, radius, gridColor, gridColor);
        } else {
            renderGrid(graphics, renderer, table, x, y, rowBottom, lineThickness, gridColor);
        }
        RenderingUtils.resetShaderColor(graphics);
    }

    /**
     * Works in two passes. First, each run of consecutive fragments sharing the same single-line
     * code block gets one inline code background from its first to its last fragment. Then all
     * fragments draw their text over those backgrounds. Example: [text, codeA, codeA, text] makes
     * one renderInline call spanning both codeA fragments.
     */
    private static void renderCell(@NotNull GuiGraphicsExtractor graphics,
            @NotNull MarkdownTextFragment.TableCell cell, int mouseX, int mouseY, float partialTicks) {
        MarkdownTextFragment codeStart = null;
        for (int i = 0; i < cell.fragments.size(); i++) {
            MarkdownTextFragment fragment = cell.fragments.get(i);
            if (fragment.codeBlockContext != null && fragment.codeBlockContext.singleLine) {
                // A new run starts when none is open or the code block changes, so adjacent
                // separate code spans get separate backgrounds.
                if (codeStart == null || codeStart.codeBlockContext != fragment.codeBlockContext) {
                    codeStart = fragment;
                }
                boolean codeEnd = i == cell.fragments.size() - 1
                        || cell.fragments.get(i + 1).codeBlockContext != fragment.codeBlockContext;
                if (codeEnd) {
                    MarkdownCodePainter.renderInline(graphics, codeStart, fragment);
                }
            }
        }
        for (MarkdownTextFragment fragment : cell.fragments) {
            fragment.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        }
    }

    /**
     * The height parameter receives the absolute bottom y of the last row, not a size.
     */
    private static void renderGrid(@NotNull GuiGraphicsExtractor graphics, @NotNull MarkdownRenderer renderer,
            @NotNull MarkdownTextFragment.TableContext table, float x, float y, float height, float lineThickness,
            int gridColor) {
        float rowLineY = y;
        // Draws rows + 1 horizontal lines, one at the top and one after each row's height. They
        // lie over the row areas because grid-mode offsets reserve no space for lines.
        for (int lineIndex = 0; lineIndex <= table.rows.size(); lineIndex++) {
            RenderingUtils.fillF(graphics, x, rowLineY, x + table.totalWidth,
                    rowLineY + lineThickness, gridColor);
            if (lineIndex < table.rows.size()) {
                rowLineY += table.rows.get(lineIndex).height;
            }
        }
        // hasHeader alone is not enough, because the header must also be shown for row 0 to get a
        // separator.
        if (table.hasHeader && isHeaderRow(renderer, table, 0)) {
            float separatorY = y + table.rows.get(0).height;
            RenderingUtils.fillF(graphics, x, separatorY, x + table.totalWidth,
                    separatorY + renderer.scaling.sized(renderer.style.tableHeaderSeparatorThickness.get()),
                    renderer.getRenderColor(renderer.style.tableHeaderSeparatorColor));
        }
        float columnX = x;
        // Draws columns + 1 vertical lines, each running from the top to one thickness below the
        // last row's bottom so it meets the bottom horizontal line.
        for (int columnIndex = 0; columnIndex <= table.columnWidths.length; columnIndex++) {
            RenderingUtils.fillF(graphics, columnX, y, columnX + lineThickness,
                    height + lineThickness, gridColor);
            if (columnIndex < table.columnWidths.length) {
                columnX += table.columnWidths[columnIndex];
            }
        }
    }

}
