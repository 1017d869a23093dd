/*
 * Gives every decoration overlay its shared settings, its context menu in the layout editor and
 * the frame loop that subclasses plug into. Settings are properties in an insertion-ordered map
 * filled through putProperty, with show and layers registered before any subclass field. Each
 * frame, the screen calls _renderPass once per DecorationOverlayPass. A frame tracker lets each
 * pass run once a frame and hands the first pass of a frame a delta for updateFrame; the layers
 * setting then picks which back, element and front parts that pass draws. The screen size is read
 * from the graphics on every pass, so the update and the parts always see the current size.
 */
package de.ixlevia.fancymenu.customization.decorationoverlay;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.aiexport.AiExportMenus;
import de.ixlevia.fancymenu.customization.aiexport.exporters.LayoutAiExporter;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.util.input.CharacterFilter;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import de.ixlevia.fancymenu.util.rendering.overlay.CollisionAreaBounds;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuBuilder;
import de.ixlevia.fancymenu.util.rendering.ui.dialog.Dialogs;
import de.ixlevia.fancymenu.util.rendering.ui.screen.texteditor.TextEditorWindowBody;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class of the decoration overlays that a layout puts over a screen.<p>
 *
 * The screen customization calls {@link #_renderPass} twice a frame (behind and in front of the screen's
 * content); the first pass of a frame updates the overlay once, then each pass draws the parts its
 * {@link DecorationOverlayLayers} give it. Settings are {@link Property properties} registered with
 * {@link #putProperty}, which the builder serializes.
 */
public abstract class AbstractDecorationOverlay<O extends AbstractDecorationOverlay<?>> implements PropertyHolder, ContextMenuBuilder<O> {

    /**
     * Insertion-ordered: superclass field initializers run before subclass ones, so iterating the
     * map gives show, then layers, then the subclass properties in declaration order.
     */
    private final Map<String, Property<?>> propertyMap = new LinkedHashMap<>();
    /**
     * Decides per call of _renderPass whether the pass runs and whether the frame's update is
     * still due, and keeps the counts that _getPassCount and _getUpdateCount return.
     */
    private final DecorationOverlayFrameTracker frameTracker = new DecorationOverlayFrameTracker();

    /**
     * A new random UUID per instance; the builder's _deserialize replaces it with the stored
     * value, so a loaded overlay keeps the identifier it was saved with.
     */
    @NotNull
    public String instanceIdentifier = UUID.randomUUID().toString();
    /**
     * Off by default, so a new overlay draws nothing, takes no frame updates and gets no clicks
     * until it is turned on.
     */
    public final Property.BooleanProperty showOverlay = this.putProperty(Property.booleanProperty("show_decoration_overlay", false, "fancymenu.decoration_overlay.show"));
    /**
     * Which parts each pass draws; read through getLayers, which falls back to DEFAULT when the
     * value is missing.
     */
    public final Property<DecorationOverlayLayers> overlayLayers = this.putProperty(Property.enumProperty("decoration_overlay_layers", DecorationOverlayLayers.DEFAULT, "fancymenu.decoration_overlay.layers", DecorationOverlayLayers::getLocalizationKey));

    /**
     * Zero until the first pass that is not skipped; each such pass overwrites both values.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    @Override
    public @NotNull Map<String, Property<?>> getPropertyMap() {
        return this.propertyMap;
    }

    @Override
    @SuppressWarnings("unchecked")
    public @NotNull O self() {
        // Unchecked cast that holds as long as each subclass names itself as O, as
        // BrowserDecorationOverlay and BuddyDecorationOverlay do.
        return (O) this;
    }

    /**
     * An overlay's menu is built for the overlay alone, so its stack is the overlay (when the filter lets it through).
     */
    @Override
    public @NotNull ContextMenuBuilder.StackContext<O> stack(@NotNull ContextMenu.ContextMenuEntry<?> entry, @NotNull Predicate<O> filter) {
        // For example, a filter that rejects this overlay gives an empty stack, so the entry has
        // no object to act on.
        return new ContextMenuBuilder.StackContext<>(filter.test(this.self()) ? List.of(this.self()) : List.of(), true);
    }

    /**
     * Overlay changes are kept in the layout the editor saves; there is no undo history to save a snapshot to.
     */
    @Override
    public void saveSnapshot() {
    }

    /**
     * An entry labelled with the current value; a click opens a text input, whose text is set when the validator accepts it.
     */
    @Override
    public @NotNull ContextMenu.ClickableContextMenuEntry<?> addGenericStringInputContextMenuEntryTo(@NotNull ContextMenu addTo, @NotNull String entryIdentifier, @NotNull Predicate<O> selectedObjectsFilter,
                                                                                                  @NotNull Function<O, String> defaultValueGetter, @NotNull BiConsumer<O, String> targetFieldSetter,
                                                                                                  @Nullable CharacterFilter inputCharacterFilter, boolean multiLineInput, boolean allowPlaceholders,
                                                                                                  @NotNull Component label, boolean addResetOption, @Nullable String defaultValue,
                                                                                                  @Nullable Predicate<String> textValidator, @Nullable Function<String, UITooltip> textValidatorUserFeedback) {
        ContextMenu.ClickableContextMenuEntry<?> entry = addTo.addClickableEntry(entryIdentifier, label, (menu, clicked) -> {
            // A click opens a text input with the current value.
            TextEditorWindowBody body = new TextEditorWindowBody(label, inputCharacterFilter, text -> {
                // The field stays unchanged on a null text, on a text the validator rejects, or
                // when the filter no longer accepts this overlay; the filter is checked again at
                // submit time, not only when the menu was built.
                if ((text != null) && selectedObjectsFilter.test(this.self()) && ((textValidator == null) || textValidator.test(text))) targetFieldSetter.accept(this.self(), text);
            });
            body.setMultilineMode(multiLineInput);
            // The dialog starts from the current value, and a null value shows as an empty input.
            String current = defaultValueGetter.apply(this.self());
            body.setText((current != null) ? current : "");
            Dialogs.openGeneric(body, label, null, TextEditorWindowBody.PIP_WINDOW_WIDTH, TextEditorWindowBody.PIP_WINDOW_HEIGHT);
            menu.closeMenuChain();
        });
        // The label is rebuilt on demand as the label plus ": " plus the value; for a value of
        // abc, a label Name reads "Name: abc". When the filter rejects this overlay, the value
        // part is empty.
        entry.setLabelSupplier((menu, labelled) -> {
            String current = selectedObjectsFilter.test(this.self()) ? defaultValueGetter.apply(this.self()) : null;
            return label.copy().append(": ").append((current != null) ? current : "");
        });
        return entry;
    }

    @NotNull
    public DecorationOverlayLayers getLayers() {
        return this.overlayLayers.tryGetNonNullElse(DecorationOverlayLayers.DEFAULT);
    }

    /**
     * Adds the overlay's own entries to its context menu in the layout editor.
     */
    protected void initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
    }

    /**
     * Fills the overlay's context menu in the layout editor: the layers entry, then the overlay's own entries.
     */
    public void _initConfigMenu(@NotNull ContextMenu menu, @NotNull LayoutEditorScreen editor) {
        // The entries are built top to bottom: layers, a separator, the subclass entries, a
        // separator, then the AI export submenu. The export lambda only runs when that submenu
        // entry is used, not while the menu is built.
        this.overlayLayers.buildContextMenuEntryAndAddTo(menu, this);
        menu.addSeparatorEntry("separator_after_layers");
        this.initConfigMenu(menu, editor);
        menu.addSeparatorEntry("separator_before_ai_export");
        AiExportMenus.addExportSubMenu(menu, "ai_export", Component.translatable("fancymenu.ai_export.decoration_overlay"), () -> LayoutAiExporter.exportDecorationOverlay(editor, this));
    }

    /**
     * Called once a frame, before the first part of that frame is drawn.
     */
    protected abstract void updateFrame(float deltaSeconds, int mouseX, int mouseY);

    /**
     * Each part method is called only from _renderPass, in the pass or passes the layers give that
     * part, and always after that frame's updateFrame.
     */
    protected abstract void renderBackPart(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    protected abstract void renderElementPart(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    protected abstract void renderFrontPart(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /**
     * Called when the pointer clicks while the overlay is shown. Does nothing by default.
     */
    protected void onPointerClicked(double mouseX, double mouseY, int button) {
    }

    /**
     * This hook and the two below do nothing here; subclasses override them to react to screen
     * setup, ticks and closing.
     */
    public void onScreenInitializedOrResized(@NotNull Screen screen, @NotNull List<AbstractElement> elements) {
    }

    public void tick(@NotNull Screen screen, @NotNull List<AbstractElement> elements) {
    }

    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
    }

    /**
     * Draws one pass of the frame. Nothing is drawn while the overlay is hidden, and a pass that already ran in the
     * current frame is skipped.
     */
    public void _renderPass(@NotNull DecorationOverlayPass pass, @NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A hidden overlay returns before the tracker is touched, so no pass or update is counted
        // and updateFrame is not called while it is hidden.
        if (!this.showOverlay.getBoolean()) return;
        if (!this.frameTracker.beginPass(pass)) return;
        // The size is stored before updateFrame, so both the update and the parts use this pass's
        // GUI size, for example right after a resize.
        this.screenWidth = graphics.guiWidth();
        this.screenHeight = graphics.guiHeight();
        // Only the first pass of a frame finds an update pending; consumeUpdate yields the delta
        // in seconds for updateFrame, so the update runs once a frame even though two passes draw.
        if (this.frameTracker.isUpdatePending()) {
            this.updateFrame(this.frameTracker.consumeUpdate(), mouseX, mouseY);
        }
        // Parts are drawn in the order getParts returns them; a pass with no parts still counts as
        // run and can still trigger the frame's update.
        for (DecorationOverlayPart part : this.getLayers().getParts(pass)) {
            switch (part) {
                case BACK -> this.renderBackPart(graphics, mouseX, mouseY, partialTick);
                case ELEMENT -> this.renderElementPart(graphics, mouseX, mouseY, partialTick);
                case FRONT -> this.renderFrontPart(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /**
     * Passes a click on the screen to the overlay while it is shown. Never consumes the click.
     */
    public void _mouseClicked(double mouseX, double mouseY, int button) {
        if (this.showOverlay.getBoolean()) this.onPointerClicked(mouseX, mouseY, button);
    }

    /**
     * Both counts come straight from the tracker; frames in which the overlay was hidden add
     * nothing to them.
     */
    @ApiStatus.Internal
    public long _getPassCount(@NotNull DecorationOverlayPass pass) {
        return this.frameTracker.getPassCount(pass);
    }

    @ApiStatus.Internal
    public long _getUpdateCount() {
        return this.frameTracker.getUpdateCount();
    }

    /**
     * The GUI width of the screen the overlay is drawn on (set by each pass before the frame's update).
     */
    protected int getScreenWidth() {
        return this.screenWidth;
    }

    /**
     * Like the width, zero until the first pass that is drawn.
     */
    protected int getScreenHeight() {
        return this.screenHeight;
    }

    /**
     * The screen areas of the visible elements, which the overlays collide with.
     */
    @NotNull
    protected List<CollisionAreaBounds> collectCollisionBoxes(@NotNull Screen screen, @NotNull List<AbstractElement> elements) {
        List<CollisionAreaBounds> boxes = new ArrayList<>();
        for (AbstractElement element : elements) {
            // Elements that won't render add no box, so hidden elements don't block the overlay;
            // an empty element list gives an empty list.
            if (!element.shouldRender()) continue;
            // Each box uses the element's absolute position and size, and the boxes keep the
            // elements' order.
            boxes.add(new CollisionAreaBounds(element.getAbsoluteX(), element.getAbsoluteY(), element.getAbsoluteWidth(), element.getAbsoluteHeight()));
        }
        return boxes;
    }

}
