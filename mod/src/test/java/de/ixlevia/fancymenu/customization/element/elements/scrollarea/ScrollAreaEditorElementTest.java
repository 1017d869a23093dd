/*
 * Drives LayoutEditorScreen with scroll area elements through the game's real mouse handler.
 * Layouts are built from serialized elements and the editor is set as the current screen. Helpers
 * move, press, release and drag the pointer one tick at a time, converting GUI units to window
 * pixels by the GUI scale. The tests cover the content-end grabber, drop index and marker
 * placement in stack and grid arrangements, reparenting on drop, undo through the editor history,
 * and the Keep/Delete Contents dialog shown as a PiP window. The static helpers orderByPosition
 * and getDragScrollSpeed are checked with plain numbers. After each test, open PiP windows are
 * closed and the title screen is set again.
 */
package de.ixlevia.fancymenu.customization.element.elements.scrollarea;

import de.ixlevia.fancymenu.TestGame;
import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementBuilder;
import de.ixlevia.fancymenu.customization.element.ElementRegistry;
import de.ixlevia.fancymenu.customization.element.SerializedElement;
import de.ixlevia.fancymenu.customization.element.editor.AbstractEditorElement;
import de.ixlevia.fancymenu.customization.element.elements.scrollarea.layout.ScrollAreaLayoutMode;
import de.ixlevia.fancymenu.customization.layout.Layout;
import de.ixlevia.fancymenu.customization.layout.editor.ContainerElementOperations;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.mixin.mixins.common.client.AccessorMixinMouseHandler;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindow;
import de.ixlevia.fancymenu.util.rendering.ui.pipwindow.PiPWindowHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class ScrollAreaEditorElementTest {

    @AfterEach
    void closeEditor() {
        // A copy of the list is iterated, so closing windows does not disturb the iteration over
        // the handler's own list.
        List.copyOf(PiPWindowHandler.INSTANCE.getOpenWindows()).forEach(PiPWindowHandler.INSTANCE::closeWindow);
        TestGame.start().setScreen(new TitleScreen());
    }

    @Test
    void scrollAreaInTheLayoutEditor() {
        Minecraft minecraft = TestGame.start();
        Layout layout = Layout.buildForScreen(minecraft.screen);
        // The area is the first element saved, so it sits at index 0. element() stored its state
        // before contentHeight changed, so it is serialized again over that slot.
        ScrollAreaElement saved = (ScrollAreaElement) element(layout, "scroll_area", "area", 20, 20, 200, 120, null);
        saved.contentHeight.set(100);
        layout.serializedElements.set(0, saved.builder.serializeElementInternal(saved));
        element(layout, "text_v2", "a", 300, 30, 60, 20, null);
        element(layout, "text_v2", "b", 300, 80, 60, 20, null);
        LayoutEditorScreen editor = new LayoutEditorScreen(layout);
        minecraft.setScreen(editor);
        move(60, 60);
        ScrollAreaEditorElement area = (ScrollAreaEditorElement) editor.getElementByInstanceIdentifier("area");
        // The viewport is the area's drop area, which the drawing check and the grabber position
        // below are based on.
        ScreenRectangle viewport = new ScreenRectangle(area.getDropAreaX(), area.getDropAreaY(), area.getDropAreaWidth(), area.getDropAreaHeight());
        // Counted while nothing is selected, after the pointer has rested on the area for one
        // tick.
        assertTrue(drawnIn(editor, viewport) > 0, "the empty area shows its guide");

        // Selected, the area shows the grabber of its content end at the bottom of the viewport
        click(60, 60);
        assertTrue(area.isSelected());
        // The grabber is pressed at the middle of the viewport, at y 132, just above the bottom of
        // the area, which spans y 20 to 140, and is dragged down in two steps.
        int grabberX = viewport.left() + (viewport.width() / 2);
        move(grabberX, 132);
        press();
        move(grabberX, 136);
        move(grabberX, 138);
        release();
        assertFalse(editor.isUserMovingElements(), "the press went to the grabber, not to the element");
        assertTrue(area.element.contentHeight.getInteger() > 120, "dragged past the viewport end, the content grows");
        // The area is looked up again by identifier after undo, instead of the old reference being
        // reused.
        editor.history.stepBack();
        area = (ScrollAreaEditorElement) editor.getElementByInstanceIdentifier("area");
        assertEquals(100, area.element.contentHeight.getInteger(), "one undo step for the whole drag");

        // Stacked, a dragged element shows its slot and lands in it
        area.changeLayoutMode(ScrollAreaLayoutMode.STACK);
        // Element a (at 300, 30, 60x20) is dragged from inside its box to (60, 40), inside the
        // area.
        drag(310, 35, 60, 40);
        AbstractEditorElement<?, ?> a = editor.getElementByInstanceIdentifier("a");
        assertSame(area.element, a.element.getParentContainer());
        move(310, 85);
        press();
        // b is moved in two steps and stays pressed, so the drop index and marker are checked
        // while the drag is still in progress.
        move(200, 90);
        move(60, 28);
        List<AbstractEditorElement<?, ?>> dragged = editor.getCurrentlyDraggedElements();
        assertEquals(0, area.getDropIndex(60, 28, dragged), "in front of a");
        int[] marker = new int[4];
        assertTrue(area.getDropMarker(0, dragged, marker));
        // marker[1] is the bar's y, 3 pixels above a's top edge.
        assertEquals(a.getY() - 3, marker[1], "the marker sits in the spacing above a");
        release();
        assertEquals(List.of("b", "a"), area.getChildEditorElements().stream().map(e -> e.element.getInstanceIdentifier()).toList());

        // Deleting the area asks what happens to its contents; kept, they move out of it
        click(60, 130);
        minecraft.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_DELETE, 0, 0));
        assertNotNull(editor.getElementByInstanceIdentifier("area"), "nothing is deleted before the answer");
        answer("Keep Contents");
        assertNull(editor.getElementByInstanceIdentifier("area"));
        assertNull(editor.getElementByInstanceIdentifier("b").element.getParentContainer());
        // Only a and b remain as top-level editor elements.
        assertEquals(2, editor.normalEditorElements.size());
    }


    @Test
    void aDraggedArrangedChildFollowsThePointerAndLandsWhereItIsDropped() {
        Minecraft minecraft = TestGame.start();
        Layout layout = Layout.buildForScreen(minecraft.screen);
        for (String name : List.of("area", "other")) {
            // area lies at x 20 and other at x 300, both 200x160; each is switched to stack layout
            // and serialized again over its own slot, the last one at that moment.
            ScrollAreaElement area = (ScrollAreaElement) element(layout, "scroll_area", name, name.equals("area") ? 20 : 300, 20, 200, 160, null);
            area.layoutMode.set(ScrollAreaLayoutMode.STACK);
            layout.serializedElements.set(layout.serializedElements.size() - 1, area.builder.serializeElementInternal(area));
            // Each area gets a first child named after it, with the area's identifier as its
            // parent container.
            element(layout, "text_v2", name + "0", 0, 0, 60, 20, name);
        }
        element(layout, "text_v2", "area1", 0, 0, 60, 20, "area");
        LayoutEditorScreen editor = new LayoutEditorScreen(layout);
        minecraft.setScreen(editor);
        // One tick lets the editor arrange the children before their positions are read.
        TestGame.runTicks(1);
        AbstractEditorElement<?, ?> child = editor.getElementByInstanceIdentifier("area1");
        int x = child.getX();
        int y = child.getY();
        // A drag of only 3 and 2 pixels keeps the pointer over the child's own slot.
        drag(x + 5, y + 5, x + 8, y + 7);
        assertEquals(List.of(x, y), List.of(child.getX(), child.getY()), "dropped on its own slot, it is arranged there again");
        move(x + 5, y + 5);
        press();
        // Moved by (100, 200); while pressed, the box keeps the same offset to the pointer.
        move(x + 105, y + 205);
        assertEquals(List.of(x + 100, y + 200), List.of(child.getX(), child.getY()), "the box follows the pointer");
        release();
        assertNull(child.element.getParentContainer(), "dropped on empty space, top-level");
        assertEquals(List.of(x + 100, y + 200), List.of(child.getX(), child.getY()));

        AbstractEditorElement<?, ?> first = editor.getElementByInstanceIdentifier("area0");
        AbstractEditorElement<?, ?> other0 = editor.getElementByInstanceIdentifier("other0");
        // The drop point lies 25 below other0's top, past its 20-pixel height, so area0 is placed
        // after other0.
        drag(first.getX() + 5, first.getY() + 5, other0.getX() + 5, other0.getY() + 25);
        ScrollAreaEditorElement other = (ScrollAreaEditorElement) editor.getElementByInstanceIdentifier("other");
        assertSame(other.element, first.element.getParentContainer(), "dropped on another container, it joins it");
        assertEquals(List.of("other0", "area0"), other.getChildEditorElements().stream().map(e -> e.element.getInstanceIdentifier()).toList());
        // For example, with other0 at y 40 and a spacing of 3, area0 must be at 40 + 20 + 3 = 63.
        assertEquals(other0.getY() + other0.getHeight() + other.element.childSpacing.getInteger(), first.getY(), "arranged in its slot");
    }

    @Test
    void dropIndexAndMarkerFollowTheLinesOfTheArrangement() {
        // Four 60x20 children stacked in the area, already arranged by the tick in openEditor.
        LayoutEditorScreen editor = openEditor(ScrollAreaLayoutMode.STACK, 4);
        ScrollAreaEditorElement area = (ScrollAreaEditorElement) editor.getElementByInstanceIdentifier("area");
        List<AbstractEditorElement<?, ?>> children = area.getChildEditorElements();
        AbstractEditorElement<?, ?> first = children.get(0);
        AbstractEditorElement<?, ?> second = children.get(1);
        int x = first.getX() + 5;
        // The children are 20 high, so the middle is at y + 10: y + 9 falls in front of the first
        // child (slot 0), and y + 11 falls behind it (slot 1).
        assertEquals(0, area.getDropIndex(x, first.getY() + 9, List.of()), "in front of the first one's middle");
        assertEquals(1, area.getDropIndex(x, first.getY() + 11, List.of()));
        assertEquals(4, area.getDropIndex(x, 500, List.of()), "behind all of them");
        // With the first child dragged, only second, third and fourth count. second.getY() + 15 is
        // past the second child's middle, so the slot is 1.
        assertEquals(1, area.getDropIndex(x, second.getY() + 15, List.of(first)), "dragged children take no slot");
        first.element.layerHiddenInEditor = true;
        // The pointer is at the hidden first child's top, which would give 0 if the child took
        // drops.
        assertEquals(1, area.getDropIndex(x, first.getY(), List.of()), "a hidden child keeps its slot but takes no drop");
        first.element.layerHiddenInEditor = false;

        int[] marker = new int[4];
        assertTrue(area.getDropMarker(1, List.of(), marker));
        // The bar is inset 2 pixels from each side of the drop area, is 2 high, and its top sits 3
        // above the second child.
        assertArrayEquals(new int[]{area.getDropAreaX() + 2, second.getY() - 3, area.getDropAreaWidth() - 4, 2}, marker, "a bar across the viewport above the second one");
        AbstractEditorElement<?, ?> last = children.get(3);
        assertTrue(area.getDropMarker(4, List.of(), marker));
        // The bar's y is the last child's bottom plus 3 minus the bar's height of 2, one pixel
        // below the child.
        assertEquals(last.getY() + last.getHeight() + 3 - 2, marker[1], "behind the last one");
        // With every child being dragged, none is left to place the marker at.
        assertFalse(area.getDropMarker(0, children, marker), "no marker without a child to place it at");

        // In a grid of three columns the slots follow the rows, then the columns
        area.changeLayoutMode(ScrollAreaLayoutMode.GRID);
        AbstractEditorElement<?, ?> fourth = children.get(3);
        assertEquals(second.getY(), first.getY());
        // Two pixels from the first child's right edge is past its middle, so the slot is the one
        // after it in the same row.
        assertEquals(1, area.getDropIndex(first.getX() + first.getWidth() - 2, first.getY() + 2, List.of()), "behind the first one's middle, in its row");
        // One pixel above the fourth child, in the left column, falls in the second row, which
        // starts at slot 3 with three columns.
        assertEquals(3, area.getDropIndex(first.getX(), fourth.getY() - 1, List.of()), "below the first row: the second row");
        assertTrue(area.getDropMarker(1, List.of(), marker));
        // The bar is upright: 2 wide, starting 3 left of the second child, and as tall as that
        // child.
        assertArrayEquals(new int[]{second.getX() - 3, second.getY(), 2, second.getHeight()}, marker, "an upright bar left of the second one");
        area.changeLayoutMode(ScrollAreaLayoutMode.ANCHORS);
        assertEquals(-1, area.getDropIndex(x, first.getY(), List.of()), "no slots where children are placed freely");
    }

    @Test
    void orderByPositionGroupsLinesThenTheCrossAxis() {
        // y 0 and y 5 (centers 10 and 15) share the line ending at 20; y 30 opens the next one
        int[] boxes = {50, 0, 10, 20, 10, 5, 10, 20, 0, 30, 10, 20, 99};
        // Each box is four ints, x, y, width and height. Box 0 (x 50) and box 1 (x 10) share the
        // first line, so the one further left comes first, then box 2 on the next line: {1, 0, 2}.
        assertArrayEquals(new int[]{1, 0, 2}, ScrollAreaEditorElement.orderByPosition(boxes, false));
        // The same three boxes with x and y, and width and height, swapped; with true, lines
        // follow x and the order within a line follows y, giving the same result.
        int[] sideways = {0, 50, 20, 10, 5, 10, 20, 10, 30, 0, 20, 10};
        assertArrayEquals(new int[]{1, 0, 2}, ScrollAreaEditorElement.orderByPosition(sideways, true));
        // Two identical boxes keep their input order.
        assertArrayEquals(new int[]{0, 1}, ScrollAreaEditorElement.orderByPosition(new int[]{0, 0, 10, 10, 0, 0, 10, 10}, false), "ties keep their order");
    }

    @Test
    void dragScrollSpeedGrowsTowardTheEdges() {
        // The arguments are the pointer, the viewport start and its size. The values asserted here
        // fit a linear ramp of up to 600 over a zone of 16 pixels at each end of a 200-pixel
        // viewport: 100 gives -600, 108 is halfway and gives -300, 299 gives +600, 284 gives 600 /
        // 16 = 37.5, and 283 gives 0.
        assertEquals(-600.0D, ScrollAreaEditorElement.getDragScrollSpeed(100, 100, 200));
        assertEquals(-300.0D, ScrollAreaEditorElement.getDragScrollSpeed(108, 100, 200));
        assertEquals(600.0D, ScrollAreaEditorElement.getDragScrollSpeed(299, 100, 200));
        assertEquals(37.5D, ScrollAreaEditorElement.getDragScrollSpeed(284, 100, 200));
        assertEquals(0.0D, ScrollAreaEditorElement.getDragScrollSpeed(283, 100, 200));
        assertEquals(0.0D, ScrollAreaEditorElement.getDragScrollSpeed(300, 100, 200), "outside the viewport");
        // For a size of 8 the zone is 2 pixels, so pointer 1 is halfway in and gives -300.
        assertEquals(-300.0D, ScrollAreaEditorElement.getDragScrollSpeed(1, 0, 8), "the zone is a quarter of a small viewport");
        assertEquals(0.0D, ScrollAreaEditorElement.getDragScrollSpeed(0, 0, 3), "too small to scroll");
    }

    @Test
    void containerOperationsKeepTheHierarchyWhole() {
        Minecraft minecraft = TestGame.start();
        Layout layout = Layout.buildForScreen(minecraft.screen);
        // outer holds inner, which holds content; other is a top-level sibling of outer at x 400.
        element(layout, "scroll_area", "outer", 10, 10, 300, 200, null);
        element(layout, "scroll_area", "inner", 10, 10, 200, 120, "outer");
        element(layout, "text_v2", "content", 10, 10, 60, 20, "inner");
        element(layout, "text_v2", "other", 400, 10, 60, 20, null);
        LayoutEditorScreen editor = new LayoutEditorScreen(layout);
        minecraft.setScreen(editor);
        AbstractEditorElement<?, ?> outer = editor.getElementByInstanceIdentifier("outer");
        ScrollAreaEditorElement inner = (ScrollAreaEditorElement) editor.getElementByInstanceIdentifier("inner");
        AbstractEditorElement<?, ?> content = editor.getElementByInstanceIdentifier("content");
        AbstractEditorElement<?, ?> other = editor.getElementByInstanceIdentifier("other");
        // One tick before scrolling, so the nested areas are arranged.
        TestGame.runTicks(1);
        // Scrolled at (30, 30), a point over outer, inner and content alike, down by one notch.
        assertTrue(editor.mouseScrolled(30, 30, 0, -1));
        assertTrue(inner.element.getScroller().y().getTarget() > 0, "the wheel reaches the topmost area");
        assertEquals(0, ((ScrollAreaElement) outer.element).getScroller().y().getTarget());
        ContainerElementOperations operations = editor.containerOperations;
        // The descendants follow their container in depth order: outer, then inner, then content.
        assertEquals(List.of(outer, inner, content), operations.withDescendants(List.of(outer)));
        assertSame(other, operations.getSibling(outer, true));
        // inner is the only child of outer, so it has no sibling to find.
        assertNull(operations.getSibling(inner, true), "the only element of its container");
        assertFalse(inner.canHoldChild(outer), "no container inside its own child");
        assertFalse(inner.canHoldChild(inner));

        // Copies content first and inner second, so the supplier gives content copy1 and inner
        // copy2.
        List<SerializedElement> copies = new ArrayList<>(List.of(content.element.builder.serializeElementInternal(content.element), inner.element.builder.serializeElementInternal(inner.element)));
        AtomicInteger next = new AtomicInteger();
        ContainerElementOperations.assignNewIdentifiers(copies, () -> "copy" + next.incrementAndGet());
        assertEquals("copy2", copies.get(0).getValue("parent_container"), "the copied child follows its copied container");
        assertEquals("outer", copies.get(1).getValue("parent_container"), "references out of the copies stay");

        // content is taken out of inner only, so it lands in outer.
        operations.moveOutOfContainer(content);
        assertSame(outer.element, content.element.getParentContainer(), "out of a container is into the one around it");
        assertTrue(editor.normalEditorElements.indexOf(content) > editor.normalEditorElements.indexOf(inner), "on top of its former container");
        // Undo returns content to inner, and content is looked up again by identifier afterwards.
        editor.history.stepBack();
        content = editor.getElementByInstanceIdentifier("content");
        assertEquals("inner", content.element.getParentContainer().getContainerElement().getInstanceIdentifier());

        // Keeping the contents of two nested containers moves them out of both
        operations.deleteElements(List.of(editor.getElementByInstanceIdentifier("outer"), editor.getElementByInstanceIdentifier("inner")));
        answer("Keep Contents");
        assertEquals(List.of("content", "other"), editor.normalEditorElements.stream().map(e -> e.element.getInstanceIdentifier()).sorted().toList());
        assertNull(editor.getElementByInstanceIdentifier("content").element.getParentContainer());
        // Undo restores both containers. Deleting inner alone with Delete Contents then removes
        // content as well, leaving other and outer.
        editor.history.stepBack();
        operations.deleteElements(List.of(editor.getElementByInstanceIdentifier("inner")));
        answer("Delete Contents");
        assertEquals(List.of("other", "outer"), editor.normalEditorElements.stream().map(e -> e.element.getInstanceIdentifier()).sorted().toList());
    }

    /** An editor on a scroll area at (20, 20), 200 x 160, holding the number of 60 x 20 text elements. */
    @NotNull
    private static LayoutEditorScreen openEditor(@NotNull ScrollAreaLayoutMode mode, int children) {
        Minecraft minecraft = TestGame.start();
        Layout layout = Layout.buildForScreen(minecraft.screen);
        ScrollAreaElement area = (ScrollAreaElement) element(layout, "scroll_area", "area", 20, 20, 200, 160, null);
        area.layoutMode.set(mode);
        layout.serializedElements.set(0, area.builder.serializeElementInternal(area));
        for (int i = 0; i < children; i++) element(layout, "text_v2", "child" + i, 0, 0, 60, 20, "area");
        LayoutEditorScreen editor = new LayoutEditorScreen(layout);
        minecraft.setScreen(editor);
        // One tick lets the area arrange its children before the editor is returned.
        TestGame.runTicks(1);
        return editor;
    }

    @NotNull
    private static AbstractElement element(@NotNull Layout layout, @NotNull String type, @NotNull String identifier, int x, int y, int width, int height, @Nullable String container) {
        ElementBuilder<?, ?> builder = ElementRegistry.getBuilder(type);
        AbstractElement element = builder.buildDefaultInstance();
        element.setInstanceIdentifier(identifier);
        element.posOffsetX = x;
        element.posOffsetY = y;
        element.baseWidth = width;
        element.baseHeight = height;
        element.parentContainerIdentifier = container;
        layout.serializedElements.add(builder.serializeElementInternal(element));
        return element;
    }

    /** The pieces a frame of the editor draws inside the area (fills leave none, texts and images do). */
    private static int drawnIn(@NotNull LayoutEditorScreen editor, @NotNull ScreenRectangle area) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(editor.width, editor.height);
        editor.extractRenderState(graphics, 0, 0, 0.0F);
        AtomicInteger pieces = new AtomicInteger();
        graphics.getRenderState().forEachElement(state -> {
            ScreenRectangle bounds = state.bounds();
            // Pieces without bounds are skipped; a piece counts when its bounds intersect the area
            // at all.
            if ((bounds != null) && (area.intersection(bounds) != null)) pieces.incrementAndGet();
        });
        return pieces.get();
    }

    /**
     * The handler takes window pixels, so the GUI coordinates are multiplied by the GUI scale; at
     * scale 2, (60, 60) becomes (120, 120). Each event is followed by a tick.
     */
    private static void move(int x, int y) {
        Minecraft minecraft = TestGame.start();
        double scale = minecraft.getWindow().getGuiScale();
        ((AccessorMixinMouseHandler) minecraft.mouseHandler).invoke_onMove_FancyMenu(minecraft.getWindow().handle(), x * scale, y * scale);
        TestGame.runTicks(1);
    }

    /**
     * Always the left button, with no modifiers, in the current window; one tick follows.
     */
    private static void button(int action) {
        Minecraft minecraft = TestGame.start();
        ((AccessorMixinMouseHandler) minecraft.mouseHandler).invoke_onButton_FancyMenu(minecraft.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), action);
        TestGame.runTicks(1);
    }

    private static void press() {
        button(GLFW.GLFW_PRESS);
    }

    private static void release() {
        button(GLFW.GLFW_RELEASE);
    }

    private static void click(int x, int y) {
        move(x, y);
        press();
        release();
    }

    /**
     * Only one move happens between press and release, so the pointer jumps straight to the target
     * in a single tick.
     */
    private static void drag(int fromX, int fromY, int toX, int toY) {
        move(fromX, fromY);
        press();
        move(toX, toY);
        release();
    }

    /** Clicks the button of the open dialog. */
    private static void answer(@NotNull String button) {
        // The most recently opened PiP window is taken as the dialog. The first button whose label
        // equals the text is pressed, and orElseThrow fails the test when there is none.
        PiPWindow dialog = PiPWindowHandler.INSTANCE.getOpenWindows().getLast();
        dialog.getScreen().children().stream()
                .filter(child -> (child instanceof Button b) && b.getMessage().getString().equals(button))
                .map(Button.class::cast).findFirst().orElseThrow().onPress();
    }

}
