/*
 * Stand-in for the game's focus path: from a container down to the listener that gets the
 * focus, ending in a leaf.
 */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ComponentPath {

    static ComponentPath leaf(GuiEventListener component) {
        return new Leaf(component);
    }

    record Leaf(GuiEventListener component) implements ComponentPath {
    }

}
