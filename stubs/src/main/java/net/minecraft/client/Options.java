/*
 * Stand-in for the game's options: the GUI scale (0 picks the largest that fits; 1 at the start,
 * like the window) and the language.
 */
package net.minecraft.client;

public class Options {

    private final OptionInstance<Integer> guiScale = new OptionInstance<>(1);
    public String languageCode = "en_us";

    public OptionInstance<Integer> guiScale() {
        return this.guiScale;
    }

}
