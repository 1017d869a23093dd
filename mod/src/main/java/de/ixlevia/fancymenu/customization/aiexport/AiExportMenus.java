package de.ixlevia.fancymenu.customization.aiexport;

import de.ixlevia.fancymenu.util.LocalizationUtils;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;
import de.ixlevia.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenuHandler;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.rendering.ui.tooltip.UITooltip;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Shared context-menu builders for the AI context exports.
 * <br><br>
 * The menu buttons call {@link AiExportActions} and, on success, briefly show a "copied"/"saved"
 * label right on the clicked entry, so every export through this class behaves the same.
 */
public final class AiExportMenus {

    /**
     * The time, in milliseconds, for which the "copied"/"saved" label replaces the normal label
     * after a successful click (2.5 seconds).
     */
    private static final long DONE_LABEL_DURATION_MS = 2500;

    private AiExportMenus() {
    }

    /**
     * Adds the AI export sub menu to the given menu.
     *
     * @param menu          The menu to add the sub menu to.
     * @param identifier    The identifier of the sub menu entry.
     * @param label         The label of the sub menu entry itself.
     * @param exportBuilder Builds the export document at click time.
     * @return The created sub menu entry.
     */
    public static @NotNull ContextMenu.SubMenuContextMenuEntry addExportSubMenu(@NotNull ContextMenu menu, @NotNull String identifier,
                                                                                @NotNull Component label,
                                                                                @NotNull Supplier<AiExportDocument> exportBuilder) {
        return menu.addSubMenuEntry(identifier, label, buildExportMenu(exportBuilder))
                .setTooltipSupplier((ignoredMenu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines("fancymenu.ai_export.desc")))
                .setIcon(MaterialIcons.ROBOT_2);
    }

    /**
     * Every call gets its own timestamps, so separate menus never share the done-label state. The
     * supplier is only handed on when an entry is clicked.
     */
    public static @NotNull ContextMenu buildExportMenu(@NotNull Supplier<AiExportDocument> exportBuilder) {
        ContextMenu menu = new ContextMenu();
        // -1 means "never succeeded", and isRecent never treats it as recent. AtomicLong works as
        // a mutable holder that the click and label lambdas can both capture.
        AtomicLong copiedAt = new AtomicLong(-1);
        AtomicLong savedAt = new AtomicLong(-1);
        menu.addClickableEntry("copy_to_clipboard", Component.translatable("fancymenu.ai_export.copy"),
                        (ignoredMenu, entry) -> {
                            // The time is set only on success, so a failed copy keeps the normal
                            // label.
                            if (AiExportActions.copyToClipboard(exportBuilder)) copiedAt.set(System.currentTimeMillis());
                        })
                .setLabelSupplier((ignoredMenu, entry) -> Component.translatable(isRecent(copiedAt)
                        ? "fancymenu.ai_export.copied"
                        : "fancymenu.ai_export.copy"))
                .setIcon(MaterialIcons.CONTENT_COPY);
        menu.addClickableEntry("save_as_file", Component.translatable("fancymenu.ai_export.save"),
                        (ignoredMenu, entry) -> {
                            // The time is set only on success, so a failed save keeps the normal
                            // label.
                            if (AiExportActions.saveToFile(exportBuilder)) savedAt.set(System.currentTimeMillis());
                        })
                .setLabelSupplier((ignoredMenu, entry) -> Component.translatable(isRecent(savedAt)
                        ? "fancymenu.ai_export.saved"
                        : "fancymenu.ai_export.save"))
                .setTooltipSupplier((ignoredMenu, entry) -> UITooltip.of(LocalizationUtils.splitLocalizedLines("fancymenu.ai_export.save.desc")))
                .setIcon(MaterialIcons.FILE_SAVE);
        return menu;
    }

    /**
     * The label suppliers ask this on every query, so the label changes back by itself without a
     * timer. If the time was set at 10000, the label is still the done label at 12499 and is
     * normal again at 12500.
     */
    private static boolean isRecent(@NotNull AtomicLong time) {
        return (time.get() >= 0) && ((System.currentTimeMillis() - time.get()) < DONE_LABEL_DURATION_MS);
    }

    /**
     * Opens the given menu at the current mouse position.
     */
    public static void openMenuAtMouse(@NotNull ContextMenu menu) {
        ContextMenuHandler.INSTANCE.setAndOpenAtMouse(menu);
    }

}
