/*
 * Stand-in for the game's sound manager. There is no audio device, so a sound that is played
 * makes no noise.
 */
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {

    public void play(SimpleSoundInstance sound) {
    }

}
