package de.ixlevia.fancymenu.customization.remote;

/**
 * Connections that layouts keep to remote servers. None are opened yet, so there is nothing
 * to hold.
 */
public class RemoteServerConnectionManager {

    /** Closes every open connection; called before the active profile changes. */
    public static void closeAllConnections() {
    }

}
