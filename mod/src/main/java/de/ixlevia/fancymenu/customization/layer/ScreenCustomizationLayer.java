/*
 * Rebuilds a screen's customization state from its enabled layouts on every init or resize, then
 * drives that state through the screen's life. onInitOrResizeScreen destroys the old elements,
 * resets the layer and records the screen's widgets. It then merges the backgrounds, overlays and
 * built elements of every active layout, links container children and registers each element's
 * widgets on the screen. The render, scroll, click, tick and close methods all work on the lists
 * built there. lastScreen is the only state kept across rebuilds, and it is what separates a real
 * opening from a resize.
 */
package de.ixlevia.fancymenu.customization.layer;

import de.ixlevia.fancymenu.customization.action.blocks.GenericExecutableBlock;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlay;
import de.ixlevia.fancymenu.customization.decorationoverlay.AbstractDecorationOverlayBuilder;
import de.ixlevia.fancymenu.customization.decorationoverlay.DecorationOverlayPass;
import de.ixlevia.fancymenu.util.Pair;
import java.util.function.Consumer;
import de.ixlevia.fancymenu.customization.background.MenuBackground;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.container.ElementContainer;
import de.ixlevia.fancymenu.customization.element.container.ElementContainerLink;
import de.ixlevia.fancymenu.customization.element.elements.text.v2.TextElement;
import de.ixlevia.fancymenu.customization.element.scrolling.ScrollableElement;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.LayoutHandler;
import de.ixlevia.fancymenu.customization.widget.WidgetMeta;
import de.ixlevia.fancymenu.mixin.mixins.common.client.IMixinScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The customizations of one screen: the elements and backgrounds of the layouts that apply to it,
 * built anew each time the screen gets initialized, rendered around the screen's own content and
 * given input through the widgets they add to the screen.
 */
public class ScreenCustomizationLayer {

    @NotNull
    public final String screenIdentifier;
    /** Holds what the active layouts set for the whole screen: the menu backgrounds. */
    @NotNull
    public Layout layoutBase = new Layout();
    public final List<Layout> activeLayouts = new ArrayList<>();
    /** Every element of the layer, the children of containers included, in render order. */
    public final List<AbstractElement> allElements = new ArrayList<>();
    /** The elements the layer renders itself (not the ones that live in a container). */
    @NotNull
    public Layout.OrderedElementCollection normalElements = new Layout.OrderedElementCollection();
    /** The screen's own widgets, as the screen made them at its last init. */
    public final List<WidgetMeta> cachedScreenWidgetMetas = new ArrayList<>();
    /**
     * Holds the screen of the last init. It is compared by identity to tell an opening from a
     * resize, and cleared on close.
     */
    @Nullable
    private Screen lastScreen = null;

    public ScreenCustomizationLayer(@NotNull String screenIdentifier) {
        this.screenIdentifier = screenIdentifier;
    }

    /** Builds the layer for the screen anew; on the first init of a screen, its elements and backgrounds get told it opened and the open-screen scripts run. */
    public void onInitOrResizeScreen(@NotNull Screen screen) {
        // A repeat call with the same Screen object counts as a resize, so the open-screen work
        // below does not run again.
        boolean opened = (screen != this.lastScreen);
        this.lastScreen = screen;
        // The old elements are destroyed before resetLayer drops them, because the reset clears
        // allElements.
        this.allElements.forEach(AbstractElement::onDestroyElement);
        this.resetLayer();
        for (GuiEventListener child : screen.children()) {
            // Only AbstractWidget children are recorded; the screen's other listeners are skipped.
            if (child instanceof AbstractWidget widget) this.cachedScreenWidgetMetas.add(new WidgetMeta(widget, this.screenIdentifier));
        }
        this.activeLayouts.addAll(LayoutHandler.getEnabledLayoutsForScreenIdentifier(this.screenIdentifier, true));
        for (Layout layout : this.activeLayouts) {
            // Backgrounds and overlays of all active layouts are gathered into layoutBase in
            // layout order, so a later layout's backgrounds render on top.
            this.layoutBase.menuBackgrounds.addAll(layout.menuBackgrounds);
            this.layoutBase.decorationOverlays.addAll(layout.decorationOverlays);
            Layout.OrderedElementCollection built = layout.buildElementInstances();
            this.normalElements.backgroundElements.addAll(built.backgroundElements);
            this.normalElements.foregroundElements.addAll(built.foregroundElements);
        }
        this.allElements.addAll(this.normalElements.backgroundElements);
        this.allElements.addAll(this.normalElements.foregroundElements);
        // Linking must come after allElements is filled, because it looks up parents there. It
        // must also come before widget registration, so widgets are added in the final element
        // order.
        this.linkContainerChildren();
        for (AbstractElement element : this.allElements) {
            List<GuiEventListener> widgets = element.getWidgetsToRegister();
            // A null list means the element adds no widgets.
            if (widgets != null) widgets.forEach(((IMixinScreen) screen)::invoke_addWidget_FancyMenu);
        }
        this.forEachDecorationOverlay(overlay -> overlay.onScreenInitializedOrResized(screen, this.allElements));
        // Open notifications and scripts run only on an opening, after every element exists and is
        // linked.
        if (opened) {
            this.layoutBase.menuBackgrounds.forEach(MenuBackground::onOpenScreen);
            this.allElements.forEach(AbstractElement::onOpenScreen);
            this.activeLayouts.forEach(layout -> layout.openScreenExecutableBlocks.forEach(GenericExecutableBlock::execute));
        }
    }

    /**
     * Puts each element that names a parent container into that container and takes it out of
     * the layer's own render lists. Children keep their order; in {@link #allElements} they
     * follow their container.
     */
    protected void linkContainerChildren() {
        // The LinkedHashMap keeps insertion order; when two elements share an identifier, the
        // later one wins the lookup.
        Map<String, AbstractElement> byIdentifier = new LinkedHashMap<>();
        this.allElements.forEach(element -> byIdentifier.put(element.getInstanceIdentifier(), element));
        Map<ElementContainer, List<AbstractElement>> children = new LinkedHashMap<>();
        for (AbstractElement element : this.allElements) {
            AbstractElement parent = (element.parentContainerIdentifier != null) ? byIdentifier.get(element.parentContainerIdentifier) : null;
            // An element can't be its own parent. A parent that is missing or isn't a container
            // leaves the element in the layer's own lists.
            if ((parent instanceof ElementContainer container) && (parent != element)) {
                element.setContainerLink(new ElementContainerLink(container));
                children.computeIfAbsent(container, c -> new ArrayList<>()).add(element);
            }
        }
        // Without any links, the lists and allElements stay exactly as built.
        if (children.isEmpty()) return;
        children.forEach(ElementContainer::setContainerChildren);
        // Elements given a container link are dropped from both render lists; only their container
        // reaches them from now on.
        this.normalElements.backgroundElements.removeIf(element -> element.getContainerLink() != null);
        this.normalElements.foregroundElements.removeIf(element -> element.getContainerLink() != null);
        List<AbstractElement> ordered = new ArrayList<>();
        // Example: background A, then container C with children X and Y, gives the new order A, C,
        // X, Y.
        this.normalElements.backgroundElements.forEach(element -> addWithChildren(element, children, ordered));
        this.normalElements.foregroundElements.forEach(element -> addWithChildren(element, children, ordered));
        this.allElements.clear();
        this.allElements.addAll(ordered);
    }

    private static void addWithChildren(@NotNull AbstractElement element, @NotNull Map<ElementContainer, List<AbstractElement>> children, @NotNull List<AbstractElement> addTo) {
        addTo.add(element);
        if (element instanceof ElementContainer container) {
            // A child that is itself a container expands in turn, so nesting is walked depth
            // first.
            children.getOrDefault(container, List.of()).forEach(child -> addWithChildren(child, children, addTo));
        }
    }

    /** Clears the layer: its layouts, backgrounds and elements. */
    public void resetLayer() {
        // A fresh Layout and a fresh collection replace the old objects rather than clearing them.
        this.layoutBase = new Layout();
        this.activeLayouts.clear();
        this.cachedScreenWidgetMetas.clear();
        this.allElements.clear();
        this.normalElements = new Layout.OrderedElementCollection();
    }

    /** Renders the menu backgrounds and the elements behind the screen's own content. */
    public void renderBehindScreen(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        for (MenuBackground<?> background : this.layoutBase.menuBackgrounds) {
            // Backgrounds with showBackground off are not drawn, but they still get the open
            // notification in onInitOrResizeScreen.
            if (background.showBackground.getBoolean()) background.extractRenderState(graphics, mouseX, mouseY, partial);
        }
        // Drawing order behind the screen: menu backgrounds, then the overlays' BACKGROUND pass,
        // then the background elements.
        this.forEachDecorationOverlay(overlay -> overlay._renderPass(DecorationOverlayPass.BACKGROUND, graphics, mouseX, mouseY, partial));
        for (AbstractElement element : this.normalElements.backgroundElements) {
            element.renderInternal(graphics, mouseX, mouseY, partial);
        }
    }

    /** Renders the elements above the screen's own content. */
    public void renderAboveScreen(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Foreground elements draw first, and the overlays' FOREGROUND pass comes last, on top of
        // them.
        for (AbstractElement element : this.normalElements.foregroundElements) {
            element.renderInternal(graphics, mouseX, mouseY, partial);
        }
        this.forEachDecorationOverlay(overlay -> overlay._renderPass(DecorationOverlayPass.FOREGROUND, graphics, mouseX, mouseY, partial));
    }

    /**
     * Offers the mouse wheel to the scroll input of the scrollable elements, topmost first: their
     * input does not depend on the pointer being over a widget.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Walks from the end of allElements, so the last rendered element is asked first, and
        // stops at the first input that consumes the wheel.
        for (int i = this.allElements.size() - 1; i >= 0; i--) {
            if ((this.allElements.get(i) instanceof ScrollableElement scrollable) && scrollable.getScrollInput().mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Ticks the decoration overlays, which pick up the element boxes anew. */
    public void tick(@NotNull Screen screen) {
        // The current allElements list is passed on every tick, so the overlays see the boxes of
        // the current build.
        this.forEachDecorationOverlay(overlay -> overlay.tick(screen, this.allElements));
    }

    /** Passes a click on the screen to the decoration overlays (they never consume it) and to the links of the shown text elements, topmost first. */
    public void mouseClicked(double mouseX, double mouseY, int button) {
        // Overlays get every click first. Text elements are then tried from the top, but only
        // those that rendered in the last tick and show the point inside their container.
        this.forEachDecorationOverlay(overlay -> overlay._mouseClicked(mouseX, mouseY, button));
        for (int i = this.allElements.size() - 1; i >= 0; i--) {
            // The first markdown renderer that handles the click ends the walk.
            if ((this.allElements.get(i) instanceof TextElement text) && text.lastTickShouldRender && text.isScreenPointVisibleInContainer(mouseX, mouseY)
                    && text.markdownRenderer.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), false)) return;
        }
    }

    /** Runs the close-screen scripts of the active layouts and tells the decoration overlays that the screen got closed. */
    public void onCloseScreen(@Nullable Screen closedScreen, @Nullable Screen newScreen) {
        // Clearing lastScreen makes the next init count as an opening, even for the same screen
        // object.
        this.lastScreen = null;
        this.activeLayouts.forEach(layout -> layout.closeScreenExecutableBlocks.forEach(GenericExecutableBlock::execute));
        this.forEachDecorationOverlay(overlay -> overlay.onCloseScreen(closedScreen, newScreen));
    }

    protected void forEachDecorationOverlay(@NotNull Consumer<AbstractDecorationOverlay<?>> action) {
        // Each overlay comes from the pair's second value; the builder in the first value is not
        // used here.
        for (Pair<AbstractDecorationOverlayBuilder<?>, AbstractDecorationOverlay<?>> pair : this.layoutBase.decorationOverlays) {
            action.accept(pair.getSecond());
        }
    }

}
