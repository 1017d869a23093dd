/*
 * Puts the mod's actions into the action registry.
 */
package de.ixlevia.fancymenu.customization.action.actions;

import de.ixlevia.fancymenu.customization.action.ActionRegistry;
import de.ixlevia.fancymenu.customization.action.actions.variables.SetListAction;
import de.ixlevia.fancymenu.customization.action.actions.variables.SetListEntryAction;

/**
 * Registers the mod's actions; called from the mod's start.
 */
public class Actions {

    /**
     * Called once during the mod's start, before any action script is loaded.
     */
    public static void registerAll() {
        ActionRegistry.register(new SetListAction());
        ActionRegistry.register(new SetListEntryAction());
    }

}
