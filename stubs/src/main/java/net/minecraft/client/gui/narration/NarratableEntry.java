/*
 * Stand-in for the game's interface of things the narrator can read out. There is no narrator:
 * entries only say how urgent they are and fill in an output when asked.
 */
package net.minecraft.client.gui.narration;

public interface NarratableEntry {

    NarrationPriority narrationPriority();

    default boolean isActive() {
        return true;
    }

    void updateNarration(NarrationElementOutput output);

    enum NarrationPriority {
        NONE, HOVERED, FOCUSED
    }

}
