/*
 * Base of every layout element: it holds the placement settings that builders save and load, and
 * it works out the element's screen box from them. Position and size follow one chain: a box
 * arranged by the parent container wins, then stretching to the area, then an advanced offset,
 * then the anchor point plus the offset. The area is the parent container's content, or the whole
 * GUI-scaled window. Each frame renderInternal checks container visibility and the loading
 * requirements, then either draws the element or calls the skipped hook.
 */
package de.ixlevia.fancymenu.customization.element;

import de.ixlevia.fancymenu.customization.element.anchor.ElementAnchorPoint;
import de.ixlevia.fancymenu.customization.element.anchor.ElementAnchorPoints;
import de.ixlevia.fancymenu.customization.element.container.ElementContainer;
import de.ixlevia.fancymenu.customization.element.container.ElementContainerLink;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayer;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayerHandler;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;
import de.ixlevia.fancymenu.util.MathUtils;
import de.ixlevia.fancymenu.util.properties.Property;
import de.ixlevia.fancymenu.util.properties.PropertyHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An element of a layout: something placed on a screen, positioned by its anchor point and
 * offset, or by the container it lives in. Elements are built by their {@link ElementBuilder}.
 */
public abstract class AbstractElement implements Renderable, PropertyHolder {

    public final ElementBuilder<?, ?> builder;
    /**
     * Each element starts with a random UUID; loading replaces it with the saved one, and anchors
     * and containers refer to elements by this id.
     */
    @NotNull
    private String instanceIdentifier = UUID.randomUUID().toString();
    @Nullable
    public String customElementLayerName;
    @NotNull
    public ElementAnchorPoint anchorPoint = ElementAnchorPoints.TOP_LEFT;
    /** The instance identifier of the element this one is anchored to, for {@link ElementAnchorPoints#ELEMENT}. */
    @Nullable
    public String anchorPointElementIdentifier;
    /**
     * Offsets from the anchor point's origin; they are ignored while a managed box, stretching or
     * an advanced position applies.
     */
    public int posOffsetX = 0;
    public int posOffsetY = 0;
    /**
     * The element's own size, used when neither a container box nor stretching sets it.
     */
    public int baseWidth = 0;
    public int baseHeight = 0;
    /** Whether the element takes the full width of its area. */
    public boolean stretchX = false;
    public boolean stretchY = false;
    /** The instance identifier of the container the element lives in. */
    @Nullable
    public String parentContainerIdentifier;
    public float opacity = 1.0F;
    /** Hidden in the editor through the layer list; has no effect outside the editor. */
    public boolean layerHiddenInEditor = false;
    /** The element only renders while these are met. */
    @NotNull
    public RequirementContainer requirementContainer = new RequirementContainer();
    /** Whether the element rendered in the last frame. */
    public boolean lastTickShouldRender = false;
    @Nullable
    protected Layout parentLayout;
    /** Whether the element may unlock the depth test while it renders. */
    public boolean allowDepthTestManipulation = false;
    @Nullable
    protected ElementContainerLink containerLink;
    /**
     * Insertion ordered, so properties keep the order they were registered in.
     */
    private final Map<String, Property<?>> propertyMap = new LinkedHashMap<>();

    /** A custom x, measured from the start of the element's area; unset by default. */
    public final Property<Integer> advancedX = this.putProperty(new Property<>("advanced_posx", null, "fancymenu.elements.advanced_positioning.x", String::valueOf, AbstractElement::parseInteger));
    /** A custom y, measured from the start of the element's area; unset by default. */
    public final Property<Integer> advancedY = this.putProperty(new Property<>("advanced_posy", null, "fancymenu.elements.advanced_positioning.y", String::valueOf, AbstractElement::parseInteger));

    /**
     * The builder is kept so the display name can fall back to the type's name.
     */
    public AbstractElement(@NotNull ElementBuilder<?, ?> builder) {
        this.builder = builder;
    }

    @NotNull
    public ElementBuilder<?, ?> getBuilder() {
        return this.builder;
    }

    @NotNull
    public String getInstanceIdentifier() {
        return this.instanceIdentifier;
    }

    public void setInstanceIdentifier(@NotNull String instanceIdentifier) {
        // Elements anchored to the old id stop finding this element and fall back to the start of
        // their own area.
        this.instanceIdentifier = instanceIdentifier;
    }

    @Override
    @NotNull
    public Map<String, Property<?>> getPropertyMap() {
        return this.propertyMap;
    }

    /** Called once the element is fully built, its saved values included. */
    public void afterConstruction() {
    }

    /** Called when the screen the element is on got opened (not on resizes). */
    public void onOpenScreen() {
    }

    /** Called before the element is thrown away, e.g. when its screen closes or reloads. */
    public void onDestroyElement() {
    }

    /** Called instead of {@link #renderInternal} in frames the element is not rendered in. */
    public void onRenderInternalSkipped() {
    }

    /** Renders the element, or skips it when it should not render this frame. */
    public void renderInternal(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Stored before the check, so the flag always reflects this frame, skipped frames
        // included.
        this.lastTickShouldRender = this.shouldRender();
        if (!this.lastTickShouldRender) {
            this.onRenderInternalSkipped();
            return;
        }
        // The actual drawing, reached only when shouldRender held.
        this.extractRenderState(graphics, mouseX, mouseY, partial);
    }

    /** Whether the element renders: not while its container hides its children or its loading requirements are not met. */
    public boolean shouldRender() {
        // In the editor the loading requirements are ignored, but a container that hides its
        // children still hides the element.
        return this.isShownByContainer() && (this.isEditor() || this.requirementContainer.requirementsMet());
    }

    /** The layout the element is from, or null. */
    @Nullable
    public Layout getParentLayout() {
        return this.parentLayout;
    }

    public void setParentLayout(@Nullable Layout parentLayout) {
        this.parentLayout = parentLayout;
    }

    /** The name the user gave the element, or the name of its type. */
    @NotNull
    public Component getDisplayName() {
        return (this.customElementLayerName != null) ? Component.literal(this.customElementLayerName) : this.builder.getDisplayName(this);
    }

    /** Whether the element lives in the layout editor. */
    public boolean isEditor() {
        // Depends only on whether a layout editor is open, so while one is open it is true for
        // every element.
        return LayoutEditorScreen.getCurrentInstance() != null;
    }

    /** The widgets the element adds to the screen, or null. */
    @Nullable
    public List<GuiEventListener> getWidgetsToRegister() {
        return null;
    }

    /** Whether the element takes a mouse press at the screen point. */
    public boolean takesMousePressAt(double screenX, double screenY) {
        // By default only the container's visible part counts; subclasses can narrow this to their
        // own box.
        return this.isScreenPointVisibleInContainer(screenX, screenY);
    }

    /** Elements here are never rotated or tilted, so these settings are not kept. */
    public void setSupportsRotation(boolean supportsRotation) {
    }

    public void setSupportsTilting(boolean supportsTilting) {
    }

    /** Maps a screen point into the element's untransformed space (elements here are not rotated). */
    public double untransformMouseX(double mouseX, double mouseY) {
        return mouseX;
    }

    public double untransformMouseY(double mouseX, double mouseY) {
        return mouseY;
    }

    @Nullable
    public ElementContainerLink getContainerLink() {
        return this.containerLink;
    }

    public void setContainerLink(@Nullable ElementContainerLink containerLink) {
        this.containerLink = containerLink;
    }

    @Nullable
    public ElementContainer getParentContainer() {
        // Null for elements that are not in any container.
        return (this.containerLink != null) ? this.containerLink.getContainer() : null;
    }

    /** Whether the screen point is in the part of the parent containers that shows children. */
    public boolean isScreenPointVisibleInContainer(double screenX, double screenY) {
        ElementContainer parent = this.getParentContainer();
        // Only the direct parent is asked; with no container the whole screen counts.
        return (parent == null) || parent.isScreenPointVisible(screenX, screenY);
    }

    /** Whether every container the element lives in shows its children. */
    public boolean isShownByContainer() {
        ElementContainer parent = this.getParentContainer();
        // Walks up through each container's own element until one has no container, so a hidden
        // grandparent also hides this element.
        return (parent == null) || (parent.isShowingChildren() && parent.getContainerElement().isShownByContainer());
    }

    /** The element this one is anchored to, or null. */
    @Nullable
    public AbstractElement getElementAnchorPointParent() {
        // Looked up anew on each call, so the result is null when the anchor element is in neither
        // the open editor nor the active layer.
        return (this.anchorPointElementIdentifier != null) ? getElementByInstanceIdentifier(this.anchorPointElementIdentifier) : null;
    }

    public void setAnchorPointElementIdentifier(@Nullable String anchorPointElementIdentifier) {
        this.anchorPointElementIdentifier = anchorPointElementIdentifier;
    }

    /** The left edge of the area the element lives in: its container's content or the screen. */
    public int getAreaX() {
        ElementContainer parent = this.getParentContainer();
        // Content coordinates of the container, or 0 for the screen.
        return (parent != null) ? parent.getContentScreenX() : 0;
    }

    public int getAreaY() {
        ElementContainer parent = this.getParentContainer();
        return (parent != null) ? parent.getContentScreenY() : 0;
    }

    public int getAreaWidth() {
        ElementContainer parent = this.getParentContainer();
        // Without a container the area is the GUI-scaled window; a window 1920 wide at GUI scale 4
        // gives 480.
        return (parent != null) ? parent.getContentWidth() : Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    public int getAreaHeight() {
        ElementContainer parent = this.getParentContainer();
        return (parent != null) ? parent.getContentHeight() : Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    public boolean isStretchedX() {
        return this.stretchX;
    }

    public boolean isStretchedY() {
        return this.stretchY;
    }

    /** Whether a container arranged a box for the element. */
    protected boolean hasManagedBox() {
        // A box needs both a link and the link reporting one, so elements outside containers never
        // have one.
        return (this.containerLink != null) && this.containerLink.hasManagedBox();
    }

    public int getAbsoluteX() {
        // With an advanced x of 10 in a container whose content starts at 50, the result is 60 and
        // posOffsetX is ignored.
        if (this.hasManagedBox()) return this.containerLink.getManagedScreenX();
        if (this.stretchX) return this.getAreaX();
        Integer advanced = this.advancedX.get();
        return (advanced != null) ? (this.getAreaX() + advanced) : this.anchorPoint.getElementPositionX(this);
    }

    public int getAbsoluteY() {
        // Same order of precedence as getAbsoluteX, on the y axis.
        if (this.hasManagedBox()) return this.containerLink.getManagedScreenY();
        if (this.stretchY) return this.getAreaY();
        Integer advanced = this.advancedY.get();
        return (advanced != null) ? (this.getAreaY() + advanced) : this.anchorPoint.getElementPositionY(this);
    }

    public int getAbsoluteWidth() {
        // A managed box overrides both baseWidth and stretching.
        return this.hasManagedBox() ? this.containerLink.getManagedWidth() : this.getNaturalWidth();
    }

    public int getAbsoluteHeight() {
        return this.hasManagedBox() ? this.containerLink.getManagedHeight() : this.getNaturalHeight();
    }

    /** The width the element has by itself, before a container arranges it. */
    public int getNaturalWidth() {
        // Stretching takes the whole area width, for example the full content width of the
        // container.
        return this.stretchX ? this.getAreaWidth() : this.baseWidth;
    }

    public int getNaturalHeight() {
        // Same on the y axis, using the area height.
        return this.stretchY ? this.getAreaHeight() : this.baseHeight;
    }

    /** The element with the instance identifier in the open layout editor or the layer of the open screen, or null. */
    @Nullable
    public static AbstractElement getElementByInstanceIdentifier(@NotNull String instanceIdentifier) {
        // The editor is asked first; while it is open, the active screen layer is never searched.
        LayoutEditorScreen editor = LayoutEditorScreen.getCurrentInstance();
        if (editor != null) {
            AbstractEditorElement<?, ?> editorElement = editor.getElementByInstanceIdentifier(instanceIdentifier);
            // Editor elements wrap the real element, and the wrapped element is what is returned.
            return (editorElement != null) ? editorElement.element : null;
        }
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getActiveLayer();
        if (layer == null) return null;
        // A linear scan in which the first element with the id wins.
        for (AbstractElement element : layer.allElements) {
            if (element.getInstanceIdentifier().equals(instanceIdentifier)) return element;
        }
        return null;
    }

    @Nullable
    private static Integer parseInteger(@NotNull String text) {
        // Text that is not an integer yields null, which leaves the position unset so the anchor
        // is used.
        return MathUtils.isInteger(text) ? Integer.valueOf(text.trim()) : null;
    }

}
