/*
 * Stand-in for the game's sound instance: which sound to play, at which pitch and volume.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent sound, float pitch, float volume) {

    /** A sound of the user interface (not placed in the world). */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound, pitch, 0.25F);
    }

}
