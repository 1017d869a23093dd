/*
 * Plays the mod's UI sounds through the game's sound manager.
 */
package de.ixlevia.fancymenu.util.rendering.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Sounds of the mod's UI.
 */
public class UISounds {

    /**
     * Built once from the game's own note-block sound identifier; forUI plays it without a
     * position in the world.
     */
    private static final SoundEvent BEEP = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block.note_block.bit"));

    /** A short beep, e.g. when an action is refused. */
    public static void playDefaultBeep() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(BEEP, 1.0F));
    }

}
