package de.ixlevia.fancymenu.customization.remote;

/**
 * Connections that layouts keep to remote servers. The first commit opens none, so there is nothing
 * to hold yet.
 */
public class RemoteServerConnectionManager {

    /** Closes every open connection; called before the active profile changes. */
    public static void closeAllConnections() {
    }

}
