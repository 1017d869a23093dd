/*
 * Stand-in for the game's mouse button event: where the mouse is (GUI-scaled) and which button.
 */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {

    public int button() {
        return this.buttonInfo.button();
    }

    public int modifiers() {
        return this.buttonInfo.modifiers();
    }

}
