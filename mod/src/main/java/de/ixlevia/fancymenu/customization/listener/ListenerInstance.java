/*
 * Binds a listener type to the user's action script. Whenever a script is set, each of the type's
 * custom variables is put into the script's value placeholders under its name, with its supplier.
 * deserialize rebuilds an instance from its saved container. It looks up the type in
 * ListenerRegistry and picks, among the container's executable blocks, the generic one whose
 * identifier equals action_script.
 */
package de.ixlevia.fancymenu.customization.listener;

import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.ExecutableBlockDeserializer;
import de.ixlevia.fancymenu.customization.action.blocks.GenericExecutableBlock;
import de.ixlevia.fancymenu.util.properties.PropertyContainer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A listener the user added: a listener type with an action script, which gets the type's custom
 * variables as value placeholders.
 */
public class ListenerInstance {

    public static final String CONTAINER_TYPE = "listener";

    @NotNull
    public final AbstractListener parent;
    @NotNull
    public final String instanceIdentifier;
    @Nullable
    private String displayName;
    @NotNull
    private GenericExecutableBlock actionScript = new GenericExecutableBlock();

    public ListenerInstance(@NotNull AbstractListener parent, @NotNull String instanceIdentifier) {
        this.parent = parent;
        this.instanceIdentifier = instanceIdentifier;
        // Registers the custom variables on the default empty script, so a new instance's script
        // already sees them even if no other script is ever set.
        this.setActionScript(this.actionScript);
    }

    /** The name the user gave the listener, or null. */
    @Nullable
    public String getDisplayName() {
        return this.displayName;
    }

    @NotNull
    public GenericExecutableBlock getActionScript() {
        return this.actionScript;
    }

    public void setActionScript(@NotNull GenericExecutableBlock actionScript) {
        this.actionScript = actionScript;
        // getCustomVariables is called again on every set, and put replaces any placeholder of the
        // same name already in the script.
        this.parent.getCustomVariables().forEach(variable -> actionScript.getValuePlaceholders().put(variable.name(), variable.valueSupplier()));
    }

    /** Reads a listener from its saved form, or null if its type is not registered. */
    @Nullable
    public static ListenerInstance deserialize(@NotNull PropertyContainer container) {
        String type = container.getValue("listener_type");
        String identifier = container.getValue("instance_identifier");
        AbstractListener parent = (type != null) ? ListenerRegistry.getListener(type) : null;
        // Both a registered type and an identifier are required; if either is missing, the result
        // is null.
        if ((parent == null) || (identifier == null)) return null;
        ListenerInstance instance = new ListenerInstance(parent, identifier);
        instance.displayName = container.getValue("display_name");
        String scriptIdentifier = container.getValue("action_script");
        for (AbstractExecutableBlock block : ExecutableBlockDeserializer.deserializeAll(container)) {
            // If no block matches, the default script from the constructor stays. If several
            // match, the last one in iteration order wins.
            if ((block instanceof GenericExecutableBlock generic) && block.getIdentifier().equals(scriptIdentifier)) instance.setActionScript(generic);
        }
        return instance;
    }

}
