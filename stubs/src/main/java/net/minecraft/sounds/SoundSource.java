/*
 * Stand-in for the game's sound categories (the volume sliders sounds play under).
 */
package net.minecraft.sounds;

public enum SoundSource {

    MASTER("master"),
    MUSIC("music"),
    RECORDS("record"),
    WEATHER("weather"),
    BLOCKS("block"),
    HOSTILE("hostile"),
    NEUTRAL("neutral"),
    PLAYERS("player"),
    AMBIENT("ambient"),
    VOICE("voice"),
    UI("ui");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /** The category of the given name; MASTER for null or an unknown name. */
    public static SoundSource byName(String name) {
        for (SoundSource source : values()) {
            if (source.name.equals(name)) return source;
        }
        return MASTER;
    }

}
