/*
 * Holds the one platform helper, created when the class loads.
 */
package de.ixlevia.fancymenu.platform;

import de.ixlevia.fancymenu.platform.services.IPlatformHelper;

/** The platform services of the loader the mod runs on. */
public class Services {

    public static final IPlatformHelper PLATFORM = new ModLoaderPlatformHelper();

}
