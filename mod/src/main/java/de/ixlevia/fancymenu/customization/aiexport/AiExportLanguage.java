package de.ixlevia.fancymenu.customization.aiexport;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.locale.Language;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forces the English locale for one synchronous unit of work on the render thread.
 *
 * <p>Only ever calls {@link Language#inject} on the render thread, and always restores the previous
 * language afterwards. The injected "en_us" language instance is cached and reloaded only when the
 * current language instance changes.</p>
 */
public final class AiExportLanguage {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ENGLISH = "en_us";

    /**
     * Only touched on the render thread, so no synchronization is needed.
     */
    @Nullable
    private static Language cachedEnglish;
    @NotNull
    private static WeakReference<Language> cachedEnglishSource = new WeakReference<>(null);

    private AiExportLanguage() {}

    /**
     * Runs {@code task} with English forced, then restores the previous locale. Always runs
     * {@code task} exactly once - falls back to the current language if the English resources
     * cannot be loaded.
     */
    public static <T> T supplyInEnglish(@NotNull Supplier<T> task) {
        Minecraft mc = Minecraft.getInstance();
        // Off the render thread, or when English is already active, the task runs in the current language.
        if (!mc.isSameThread() || ENGLISH.equals(mc.options.languageCode)) {
            return task.get();
        }
        Language current = Language.getInstance();
        Language english = getEnglish(current);
        if (english == null) {
            return task.get();
        }
        Language.inject(english);
        try {
            return task.get();
        } finally {
            // Restored in finally so an exception from the task cannot leave English injected as
            // the global language.
            Language.inject(current);
        }
    }

    /** @return the English language instance, loading (and caching) it whenever {@code current} changes */
    @Nullable
    private static Language getEnglish(@NotNull Language current) {
        // Compared by identity: the cache holds only while the same language instance stays
        // current, so any change to the current instance triggers a reload.
        if (cachedEnglish != null && cachedEnglishSource.get() == current) {
            return cachedEnglish;
        }
        try {
            cachedEnglish = ClientLanguage.loadFrom(Minecraft.getInstance().getResourceManager(), List.of(ENGLISH), false);
            // Set only after a successful load; on failure the old pair stays and the next call
            // retries.
            cachedEnglishSource = new WeakReference<>(current);
            return cachedEnglish;
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to load the English localization for an AI export!", ex);
            return null;
        }
    }

}
