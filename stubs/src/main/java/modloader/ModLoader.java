/*
 * Stand-in for the mod loader (outside code that no registry serves). It does only the loader's
 * plain part: it reads each mod's metadata file "mod.json" from the class path, hands the mods'
 * mixin configs to the mixin agent, tells the mod list and runs each mod's entry point.
 */
package modloader;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class ModLoader {

    /** One mod's metadata: "entrypoint" names a public static method as "some.Class::method". */
    public record ModInfo(String id, String name, String version, List<String> mixins, String entrypoint) {
    }

    private static List<ModInfo> mods;

    private ModLoader() {
    }

    public static synchronized List<ModInfo> getMods() {
        if (mods == null) {
            List<ModInfo> found = new ArrayList<>();
            try {
                Enumeration<URL> files = ModLoader.class.getClassLoader().getResources("mod.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        found.add(new Gson().fromJson(reader, ModInfo.class));
                    }
                }
            } catch (IOException ex) {
                throw new IllegalStateException("Failed to read the mods' metadata", ex);
            }
            mods = List.copyOf(found);
        }
        return mods;
    }

    /** Development runs are marked with the system property "modloader.development=true". */
    public static boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("modloader.development");
    }

    /** Calls the entry point of every mod, as the loader does once the game is set up. */
    public static void runEntrypoints() {
        for (ModInfo mod : getMods()) {
            if (mod.entrypoint() == null) continue;
            String[] target = mod.entrypoint().split("::");
            try {
                Method method = Class.forName(target[0]).getMethod(target[1]);
                method.invoke(null);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Failed to run the entry point of mod " + mod.id(), ex);
            }
        }
    }

}
