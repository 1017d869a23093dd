package de.ixlevia.fancymenu.customization.variables;

import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinAbstractWidget;
import de.ixlevia.fancymenu.util.rendering.DrawableColor;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.Dialogs;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.screen.CellScreen;
import de.ixlevia.fancymenu.util.rendering.ui.screen.InitialWidgetFocusScreen;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.ScrollArea;
import de.ixlevia.fancymenu.util.rendering.ui.scroll.v2.scrollarea.entry.ScrollAreaEntry;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;
import de.ixlevia.fancymenu.util.rendering.ui.widget.button.ExtendedButton;
import de.ixlevia.fancymenu.util.rendering.ui.widget.editbox.ExtendedEditBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for the PiP-window overlays used by the variable manager's convert actions.<br><br>
 *
 * A subclass describes a single conversion:<br>
 * <ul>
 *     <li>{@link #initOptions()} creates the conversion's own option widgets.</li>
 *     <li>{@link #buildPreview(ScrollArea, float)} renders the preview rows for the current options.</li>
 *     <li>{@link #buildResult()} captures the result when the Done button gets pressed.</li>
 * </ul>
 * The layout and the Cancel/Done buttons are handled by the base class.
 */
public abstract class ConvertVariableWindowBody<T> extends PiPWindowBody implements InitialWidgetFocusScreen {

    public static final int PIP_WINDOW_WIDTH = 480;
    public static final int PIP_WINDOW_HEIGHT = 340;

    protected static final int ROW_HEIGHT = 20;
    protected static final int ROW_GAP = 5;
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_GAP = 10;
    // Height of the transparent spacer entry at the top of the preview list.
    private static final int PREVIEW_TOP_SPACER_HEIGHT = 3;

    @NotNull
    private final Consumer<T> callback;
    /**
     * Guards the callback so it gets exactly one value, whether the window closes through Done,
     * Cancel, a key press or an outside close.
     */
    private boolean resultHandled = false;

    @NotNull
    protected String separator;
    protected ExtendedEditBox separatorBox;
    protected final ScrollArea previewScrollArea = new ScrollArea(0, 0, 0, 0);

    private final List<List<AbstractWidget>> optionRows = new ArrayList<>();
    private ExtendedButton cancelButton;
    private ExtendedButton doneButton;
    private float previewTop = 0;
    /**
     * A value of -1 marks the preview as stale. renderBody rebuilds the preview whenever this
     * differs from the current inner width.
     */
    private float previewBuiltForWidth = -1;

    protected ConvertVariableWindowBody(@NotNull Component title, @NotNull String defaultSeparator, @NotNull Consumer<T> callback) {
        super(title);
        this.separator = Objects.requireNonNull(defaultSeparator);
        this.callback = Objects.requireNonNull(callback);
        // Entries are stretched to the area width and horizontal scrolling is off, so preview rows
        // must fit the width passed to buildPreview.
        this.previewScrollArea.makeEntriesWidthOfArea = true;
        this.previewScrollArea.makeAllEntriesWidthOfWidestEntry = false;
        this.previewScrollArea.horizontalScrollBar.active = false;
    }

    /**
     * Opens the given dialog in a PiP window.
     */
    public static void openInWindow(@NotNull ConvertVariableWindowBody<?> dialog) {
        // The icon can only be set once the window exists, so it is applied to the window returned
        // by openGeneric.
        PiPWindow window = Dialogs.openGeneric(dialog, dialog.getTitle(), null, PIP_WINDOW_WIDTH, PIP_WINDOW_HEIGHT).getSecond();
        window.setIcon(MaterialIcons.SWAP_HORIZ);
    }

    /**
     * Creates and adds the conversion's own option widgets via {@link #addOptionRow}.
     */
    protected abstract void initOptions();

    /**
     * Tooltip shown on the separator field.
     */
    @NotNull
    protected abstract Component getSeparatorTooltip();

    /**
     * Renders the conversion's preview rows for the current option values into the given scroll area.
     */
    protected abstract void buildPreview(@NotNull ScrollArea scrollArea, float entryWidth);

    /**
     * Small label shown on the right side of the preview section header, or {@code null} for no label.
     */
    @Nullable
    protected abstract String getPreviewInfo();

    /**
     * Text shown in the center of the preview section while it has no entries.
     */
    @NotNull
    protected abstract Component getEmptyPreviewHint();

    /**
     * Captures the conversion result. Is called when the Done button gets pressed.
     */
    @NotNull
    protected abstract T buildResult();

    /**
     * Called when any option widget changes its value. Invalidates the preview.
     */
    protected void onOptionsChanged() {
        // This only marks the preview stale. The rebuild happens on the next renderBody, so
        // several changes in one frame cost one rebuild.
        this.previewBuiltForWidth = -1;
    }

    @Override
    protected void init() {

        boolean blur = UIBase.shouldBlur();
        // Clearing here keeps a repeated run of this method from stacking rows from the previous
        // run.
        this.optionRows.clear();

        this.previewScrollArea.setSetupForBlurInterface(blur);

        // Separator row. Is always the first row of the setup area.
        this.separatorBox = new ExtendedEditBox(Minecraft.getInstance().font, 0, 0, 100, ROW_HEIGHT, Component.empty());
        // The separator may be up to 1000 characters long.
        this.separatorBox.setMaxLength(1000);
        this.separatorBox.setValue(this.separator);
        // Fires on every edit, so the preview follows the separator as it is typed.
        this.separatorBox.setResponder(s -> {
            this.separator = s;
            this.onOptionsChanged();
        });
        this.separatorBox.setUITooltip(() -> UITooltip.of(this.getSeparatorTooltip()));
        // Added before initOptions(), so this is always the first row and sits under the separator
        // label drawn in renderBody.
        this.addOptionRow(this.separatorBox);

        // Focus the separator box on open.
        this.setupInitialFocusWidget(this, this.separatorBox);

        // Subclass rows are added here and laid out in call order below the separator row.
        this.initOptions();

        this.cancelButton = new ExtendedButton(0, 0, BUTTON_WIDTH, ROW_HEIGHT, Component.translatable("fancymenu.common_components.cancel"), button -> {
            // Cancel passes null, which the callback receives the same way as an outside close.
            this.closeWithResult(null);
        });
        this.doneButton = new ExtendedButton(0, 0, BUTTON_WIDTH, ROW_HEIGHT, Component.translatable("fancymenu.common_components.done"), button -> {
            // buildResult() is only called from Done or the confirm keys, never for Cancel or an
            // outside close.
            this.closeWithResult(this.buildResult());
        });
        for (ExtendedButton button : List.of(this.cancelButton, this.doneButton)) {
            button.setNavigatable(false);
            this.addRenderableWidget(button);
            UIBase.applyDefaultWidgetSkinTo(button, blur);
        }

        this.addRenderableWidget(this.previewScrollArea);

        // updateLayout() positions both buttons, so it must run after they are created.
        this.updateLayout();
        // The widgets are new, so the preview is forced to rebuild on the next render.
        this.previewBuiltForWidth = -1;

    }

    /**
     * Adds a row of option widgets. Registered widgets get skinned and made renderable.
     */
    protected void addOptionRow(@NotNull AbstractWidget... widgets) {
        boolean blur = UIBase.shouldBlur();
        for (AbstractWidget widget : widgets) {
            UIBase.applyDefaultWidgetSkinTo(widget, blur);
            this.addRenderableWidget(widget);
        }
        this.optionRows.add(List.of(widgets));
    }

    private void updateLayout() {

        // The content area keeps a 20 px margin on both sides, matching the x = 20 used below.
        int areaWidth = this.width - (20 * 2);

        // Options rows. The first option row starts below the separator label.
        int y = this.getLabeledContentTop();
        for (List<AbstractWidget> optionRow : this.optionRows) {
            // Widgets in a row share the width equally after the gaps. For example, 440 px with 3
            // widgets gives (440 - 2*5) / 3 = 143 px each. The integer remainder is left unused on
            // the right.
            int cellWidth = (areaWidth - ((optionRow.size() - 1) * ROW_GAP)) / optionRow.size();
            int x = 20;
            for (AbstractWidget widget : optionRow) {
                boolean isEditBox = widget instanceof ExtendedEditBox;
                // Edit boxes are inset by 1 px on every side: shifted by 1 px, 2 px narrower and 2
                // px shorter. Other widgets fill the whole cell.
                widget.setX(x + (isEditBox ? 1 : 0));
                widget.setY(y + (isEditBox ? 1 : 0));
                widget.setWidth(cellWidth - (isEditBox ? 2 : 0));
                if (isEditBox) {
                    ((IMixinAbstractWidget) widget).setHeightFancyMenu(ROW_HEIGHT - 2);
                }
                x += cellWidth + ROW_GAP;
            }
            y += ROW_HEIGHT + ROW_GAP;
        }

        // After the loop, y is one ROW_GAP below the last row, so the gap is removed. Then space
        // for the preview header line and its padding above and below is added.
        this.previewTop = y - ROW_GAP + UIBase.getAreaLabelVerticalPadding() + UIBase.getUITextHeightNormal() + UIBase.getAreaLabelVerticalPadding();

        // Buttons
        int buttonsY = this.height - 20 - ROW_HEIGHT;
        int buttonsWidth = (BUTTON_WIDTH * 2) + BUTTON_GAP;
        // The button pair is centered. For a body width of 480 this gives (480 - 210) / 2 = 135.
        int buttonsX = (this.width - buttonsWidth) / 2;
        this.cancelButton.setX(buttonsX);
        this.cancelButton.setY(buttonsY);
        this.doneButton.setX(buttonsX + BUTTON_WIDTH + BUTTON_GAP);
        this.doneButton.setY(buttonsY);

        // Preview scroll area
        this.previewScrollArea.setX(20.0F, true);
        this.previewScrollArea.setY(this.previewTop, true);
        this.previewScrollArea.setWidth(areaWidth, true);
        // The preview ends 10 px above the buttons but is never shorter than 30 px, even when the
        // window is too small for that.
        this.previewScrollArea.setHeight(Math.max(30, buttonsY - 10 - this.previewTop), true);

    }

    @Override
    public void renderBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {

        this.performInitialWidgetFocusActionInRender();
        // Layout is recomputed every frame, so size changes apply without rerunning the setup
        // method.
        this.updateLayout();

        float entryWidth = this.previewScrollArea.getInnerWidth();
        // Rebuilds only when the inner width changed or onOptionsChanged() reset the stored width.
        if (entryWidth != this.previewBuiltForWidth) {
            this.previewBuiltForWidth = entryWidth;
            this.rebuildPreview(entryWidth);
        }

        boolean blur = UIBase.shouldBlur();
        int textColor = blur ? UIBase.getUITheme().ui_blur_interface_generic_text_color.getColorInt() : UIBase.getUITheme().ui_interface_generic_text_color.getColorInt();

        // Separator label, drawn above the separator row (which carries no label of its own).
        UIBase.renderText(graphics, Component.translatable("fancymenu.overlay.menu_bar.variables.manage.convert.separator"), 20.0F, this.getLabeledContentTop() - UIBase.getUITextHeightNormal() - UIBase.getAreaLabelVerticalPadding(), textColor);

        // The header sits one label line above previewTop, mirroring the spacing reserved in
        // updateLayout().
        float previewHeaderY = this.previewTop - UIBase.getUITextHeightNormal() - UIBase.getAreaLabelVerticalPadding();

        UIBase.renderText(graphics, Component.translatable("fancymenu.overlay.menu_bar.variables.manage.convert.preview"), 20.0F, previewHeaderY, textColor);

        String info = this.getPreviewInfo();
        if (info != null) {
            // The info label is right-aligned to the same 20 px margin.
            UIBase.renderText(graphics, info, this.width - 20 - UIBase.getUITextWidth(info), previewHeaderY, VariableRowEntry.TextStyle.MUTED.getColor());
        }

    }

    @Override
    public void renderLateBody(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {

        boolean empty = true;
        // The top spacer is always present, so only non-spacer entries count as content.
        for (ScrollAreaEntry entry : this.previewScrollArea.getEntries()) {
            if (!(entry instanceof CellScreen.SpacerScrollAreaEntry)) {
                empty = false;
                break;
            }
        }
        if (empty) {
            ScrollArea area = this.previewScrollArea;
            Component text = this.getEmptyPreviewHint();
            // Centers the hint inside the inner area of the scroll area.
            float textX = area.getInnerX() + (area.getInnerWidth() / 2.0F) - (UIBase.getUITextWidthNormal(text) / 2.0F);
            float textY = area.getInnerY() + (area.getInnerHeight() / 2.0F) - (UIBase.getUITextHeightNormal() / 2.0F);
            UIBase.renderText(graphics, text, textX, textY, VariableRowEntry.TextStyle.MUTED.getColor());
        }

    }

    @Override
    public void extractBackground(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        //Render no background at all
    }

    private void rebuildPreview(float entryWidth) {

        this.previewScrollArea.clearEntries();

        // The spacer is added first on every rebuild, so subclass entries always start below it.
        CellScreen.SpacerScrollAreaEntry topSpacer = new CellScreen.SpacerScrollAreaEntry(this.previewScrollArea, PREVIEW_TOP_SPACER_HEIGHT);
        topSpacer.setSelectable(false);
        topSpacer.setClickable(false);
        topSpacer.setBackgroundColorNormal(() -> DrawableColor.FULLY_TRANSPARENT);
        topSpacer.setBackgroundColorHover(() -> DrawableColor.FULLY_TRANSPARENT);
        this.previewScrollArea.addEntry(topSpacer);

        this.buildPreview(this.previewScrollArea, entryWidth);

    }

    /**
     * Makes the given entry static (not selectable, not clickable) and returns it.
     */
    @NotNull
    protected static <E extends ScrollAreaEntry> E makeStatic(@NotNull E entry) {
        entry.setSelectable(false);
        entry.setClickable(false);
        entry.setPlayClickSound(false);
        // Hover reuses the normal background, so hovering a static entry does not change how it
        // looks.
        entry.setBackgroundColorHover(entry.getBackgroundColorNormal());
        return entry;
    }

    protected int getPreviewRowHeight() {
        // Preview rows are the normal text height plus 8 px.
        return (int) (UIBase.getUITextHeightNormal() + 8);
    }

    @Override
    public boolean keyPressed(@NotNull KeyEvent event) {
        int keycode = event.key();
        // These key codes finish the dialog the same way Done does. All other keys go to super.
        if ((keycode == 257) || (keycode == 335)) {
            this.closeWithResult(this.buildResult());
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onWindowClosedExternally() {
        // Ignored once a result has been delivered. Otherwise the callback gets null, the same as
        // Cancel.
        if (this.resultHandled) {
            return;
        }
        this.resultHandled = true;
        this.callback.accept(null);
    }

    private void closeWithResult(@Nullable T result) {
        if (this.resultHandled) {
            return;
        }
        // The flag is set before closeWindow(), so a close notification that arrives afterwards
        // finds it set and sends nothing more.
        this.resultHandled = true;
        this.callback.accept(result);
        this.closeWindow();
    }

}
