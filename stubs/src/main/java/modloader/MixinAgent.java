/*
 * Stand-in for the mod loader's class-loading part: a Java agent that starts the Mixin library,
 * adds the mixin configs of the mods on the class path and passes every class that the JVM loads
 * (but the JDK's and the libraries') through the Mixin transformer, as a mod loader does.
 * Start the JVM with -javaagent:stubs.jar.
 */
package modloader;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent implements ClassFileTransformer {

    private static final String[] PASSED_BY = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/asm/", "modloader/", "com/google/", "org/apache/", "org/junit/", "org/opentest4j/",
            "org/apiguardian/", "org/jetbrains/", "org/lwjgl/", "org/joml/", "it/unimi/", "org/intellij/"};

    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) {
        System.setProperty("mixin.service", LoaderMixinService.class.getName());
        MixinBootstrap.init();
        for (ModLoader.ModInfo mod : ModLoader.getMods()) {
            if (mod.mixins() != null) mod.mixins().forEach(Mixins::addConfiguration);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        LoaderMixinService.gotoDefaultPhase();
        instrumentation.addTransformer(new MixinAgent(LoaderMixinService.createTransformer()));
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if ((loader == null) || (className == null) || (redefined != null)) return null;
        for (String prefix : PASSED_BY) {
            if (className.startsWith(prefix)) return null;
        }
        String name = className.replace('/', '.');
        try {
            byte[] transformed = this.transformer.transformClassBytes(name, name, bytes);
            return (transformed == bytes) ? null : transformed;
        } catch (Throwable t) {
            // The JVM drops exceptions of a transformer silently, so they are printed here.
            System.err.println("[modloader] Failed to apply mixins to " + name);
            t.printStackTrace();
            throw t;
        }
    }

}
