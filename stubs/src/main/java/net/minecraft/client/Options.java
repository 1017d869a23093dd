/*
 * Stand-in for the game's options: the GUI scale (0, the default, picks the largest that fits;
 * the window keeps scale 1 until it is first resized) and the language.
 */
package net.minecraft.client;

public class Options {

    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    public String languageCode = "en_us";

    public OptionInstance<Integer> guiScale() {
        return this.guiScale;
    }

}
