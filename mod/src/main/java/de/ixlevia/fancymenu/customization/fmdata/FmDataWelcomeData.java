/*
 * Plain data holder for one welcome entry read from JSON; fields missing in the file keep the
 * defaults set here.
 */
package de.ixlevia.fancymenu.customization.fmdata;

import org.jetbrains.annotations.Nullable;

/**
 * Data the server sends to FancyMenu clients when they join. Saved as JSON under these field names.
 */
public class FmDataWelcomeData {

    public String welcome_data_name = "";
    /** A player selector, or null for every player. */
    @Nullable
    public String target_player;
    public String data_identifier = "";
    public String data = "";

}
