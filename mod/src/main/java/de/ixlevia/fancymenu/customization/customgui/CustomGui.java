/*
 * Holds the settings of one custom GUI as public fields with defaults, which Gson fills from the
 * custom GUIs file; the handler skips any GUI whose identifier is blank.
 */
package de.ixlevia.fancymenu.customization.customgui;

import org.jetbrains.annotations.NotNull;

/**
 * A custom GUI: an empty screen the user made, which layouts fill. Its identifier works like a
 * screen identifier.
 */
public class CustomGui {

    @NotNull
    public String identifier = "";
    @NotNull
    public String title = "";
    public boolean allowEsc = true;
    public boolean pauseGame = true;
    public boolean worldBackground = true;
    public boolean worldBackgroundOverlay = true;
    /** Shows on top of the screen it got opened from. */
    public boolean popupMode = false;
    public boolean popupModeBackgroundOverlay = true;

}
