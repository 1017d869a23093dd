package de.ixlevia.fancymenu.customization.element.scrolling;

import de.ixlevia.fancymenu.customization.element.AbstractElement;
import de.ixlevia.fancymenu.customization.element.ElementSpaceInputListener;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayer;
import de.ixlevia.fancymenu.customization.layer.ScreenCustomizationLayerHandler;
import de.ixlevia.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.ixlevia.fancymenu.events.screen.ScreenKeyPressedEvent;
import de.ixlevia.fancymenu.util.event.acara.EventListener;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/**
 * Keyboard scrolling for {@link ScrollableElement}s: the topmost element with keyboard scrolling
 * enabled whose content is under the pointer scrolls by the keys:
 *
 * <ul>
 *   <li>Two keys scroll one page back / forward ({@link ElementScrolling#scrollByPage}).</li>
 *   <li>Two keys scroll to the start / end, but only when {@link ScrollSettings#userScrolling}
 *       is on ({@link ElementScrolling#scrollToEdge}).</li>
 * </ul>
 *
 * <p>Nothing happens in the layout editor or while an {@link EditBox} is focused.</p>
 */
public final class ElementScrollKeyboard {

    @EventListener
    public void onKeyPressed(ScreenKeyPressedEvent event) {
        int key = event.getKeycode();
        // Other keys return before any screen or layer lookup.
        if ((key != 266) && (key != 267) && (key != 268) && (key != 269)) return;
        if (LayoutEditorScreen.getCurrentInstance() != null) return;
        Screen screen = event.getScreen();
        if (screen == null) return;
        //A focused text box keeps the keys for itself
        GuiEventListener focused = screen.getFocused();
        if ((focused != null) && (ElementSpaceInputListener.unwrap(focused) instanceof EditBox)) return;
        ScreenCustomizationLayer layer = ScreenCustomizationLayerHandler.getLayerOfScreen(screen);
        if (layer == null) return;
        List<AbstractElement> elements = layer.allElements;
        // Walks from last to first, so the topmost element gets the key first. An element that
        // does not scroll lets the one below try.
        for (int i = elements.size() - 1; i >= 0; i--) {
            if (!(elements.get(i) instanceof ScrollableElement scrollable)) continue;
            ScrollSettings settings = scrollable.getScrollSettings();
            if (!settings.keyboardScrolling.getBoolean() || !scrollable.takesScrollKeys()) continue;
            if (!scrollable.isShowingScrollContent() || !scrollable.isPointerOverContent()) continue;
            ElementScrolling scrolling = scrollable.getScrolling();
            boolean scrolled = switch (key) {
                case 266/*Page back*/ -> scrolling.scrollByPage(false);
                case 267/*Page forward*/ -> scrolling.scrollByPage(true);
                // The to-start and to-end keys need userScrolling, while the page keys do not.
                case 268/*To start*/ -> settings.userScrolling.getBoolean() && scrolling.scrollToEdge(false, true);
                default/*To end*/ -> settings.userScrolling.getBoolean() && scrolling.scrollToEdge(true, true);
            };
            // Only a real scroll consumes the key. Otherwise the search goes on to the next
            // element below.
            if (scrolled) return;
        }
    }

}
